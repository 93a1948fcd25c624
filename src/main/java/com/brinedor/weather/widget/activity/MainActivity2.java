/*
 * Full-screen guide screen that logs when it is shown and sends the user to the weather app's
 * store listing when any part of its root view is tapped. Closing it plays the reverse of the
 * shared enter animation.
 */
package com.brinedor.weather.widget.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.utils.AppUtils;
import com.brinedor.weather.widget.utils.EventLogger;

public class MainActivity2 extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main2);

        EventLogger.logEvent("进入天气介绍界面");
        EventLogger.logCategoryEvent("引导", "引导比例", "进入天气介绍界面");
        findViewById(R.id.view_root).setOnClickListener(this::onGuideClick);
    }

    /**
     * Logs the guide-category click and the store jump before opening the store link, so the
     * events are recorded before leaving the screen.
     */
    final void onGuideClick(View view) {
        EventLogger.logCategoryEvent("引导", "引导比例", "1点击天气介绍界面google play");
        EventLogger.logEvent("跳到googleplay");
        AppUtils.openUrl(this, "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DDoll");
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.anim);
    }
}
