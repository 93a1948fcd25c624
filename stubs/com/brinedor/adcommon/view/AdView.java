package com.brinedor.adcommon.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.brinedor.adcommon.LogUtils;

/**
 * Stand-in for the ad network's view, which isn't here: it shows no ad and logs the position asked for.
 */
public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void requestAd(boolean preload, String position, boolean fullScreen, Object listener) {
        LogUtils.e("AdView", "ad requested: " + position);
    }
}
