#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AARs in target/aar on the class path, makes Java from the
# .aidl files, builds R and the resource apk with aapt, and tells Robolectric where the manifest and the apk are.
set -e
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/generated-sources/aidl" "$T/test-classes/com/android/tools"
res=(); packages=()
for aar in "$T"/aar/*.aar; do
    dir=$T/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$T/classes" && jar xf "$jar")
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
rm -rf "$T/classes/META-INF"
aidl --lang=java -Isrc/main/aidl -o "$T/generated-sources/aidl" $(find src/main/aidl -name '*.aidl')
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    --custom-package com.brinedor.weather.widget --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.brinedor.weather.widget\n' \
    "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
