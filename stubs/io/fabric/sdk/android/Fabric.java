package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric crash-reporting SDK, which can't be had here: it takes the kits it is given and sends nothing.
 */
public class Fabric {
    public static Fabric with(Fabric fabric) {
        return fabric;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder kits(Object... kits) {
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            return this;
        }

        public Fabric build() {
            return new Fabric();
        }
    }
}
