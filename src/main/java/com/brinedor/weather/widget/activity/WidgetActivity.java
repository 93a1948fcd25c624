package com.brinedor.weather.widget.activity;

import android.app.Activity;
import android.os.Bundle;

import com.brinedor.weather.widget.R;

/**
 * How to add this widget to the home screen.
 */
public class WidgetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget);
    }
}
