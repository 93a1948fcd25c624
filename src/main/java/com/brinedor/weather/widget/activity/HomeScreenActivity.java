package com.brinedor.weather.widget.activity;

import android.app.Activity;
import android.os.Bundle;

import com.brinedor.weather.widget.R;

/**
 * The widget's background page, opened by a tap on the widget's skin button.
 */
public class HomeScreenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
    }
}
