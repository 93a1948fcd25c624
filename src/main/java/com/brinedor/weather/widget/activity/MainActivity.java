/*
 * Full-screen screen that lists the other available widgets, loaded through an Rx stream, and
 * shows whether the main weather app is installed. It shows either a success message or a download
 * tip and a button that opens the store listing. Broadcasts for install and removal switch between
 * those two states while the screen is open. The "add" view opens WidgetActivity with a custom
 * animation, and an ad is requested for the download position. Subscriptions and the receiver are
 * released in onDestroy.
 */
package com.brinedor.weather.widget.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brinedor.adcommon.view.AdView;
import com.brinedor.weather.WeatherDataObservable;
import com.brinedor.weather.api.model.WidgetsBean;
import com.brinedor.weather.com.brinedor.rxkit.RxSchedulers;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.WidgetActions;
import com.brinedor.weather.widget.utils.AppUtils;
import com.brinedor.weather.widget.utils.EventLogger;
import com.brinedor.weather.widget.views.WidgetAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class MainActivity extends FragmentActivity {
    /**
     * Collects every Rx subscription so that onDestroy can cancel them all at once.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private WidgetAdapter adapter;
    /**
     * Read once in onCreate; the broadcast receiver changes the visible views but not this value,
     * the adapter or the span layout.
     */
    private boolean installed;
    private BroadcastReceiver receiver;
    TextView downloadTipView, successView;
    Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventLogger.logEvent("进入widget主app");
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Called before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        installed = AppUtils.isMainAppInstalled(getApplication());
        ((NestedScrollView) findViewById(R.id.scrollview)).smoothScrollTo(0, 0);
        downloadTipView = findViewById(R.id.tv_down);
        successView = findViewById(R.id.tv_sucess);
        adapter = new WidgetAdapter(this, installed);
        // The adapter must exist before this call, since the async result is passed to
        // adapter.setListData.
        loadWidgets();
        // Must be found before showInstalled or showInstallPrompt, both of which change its
        // visibility.
        button = findViewById(R.id.bt);
        if (installed) {
            showInstalled();
        } else {
            showInstallPrompt();
        }
        registerInstallReceiver();
        findViewById(R.id.tv_add).setOnClickListener(this::onAddWidgetClick);
        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (!installed) {
                    // When the main app is missing, the first item spans both grid columns, e.g.
                    // position 0 takes 2 and position 1 takes 1.
                    return position == 0 ? 2 : 1;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // The list sits inside a NestedScrollView, so turning off its own nested scrolling lets
        // the outer view do all the scrolling.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

        AdView adView = new AdView(this);
        adView.requestAd(false, getString(R.string.ad_position_a_chajian_widget_download), false, null);

    }

    private void onAddWidgetClick(View view) {

        Intent intent = new Intent(this, WidgetActivity.class);
        startActivity(intent);

        // The enter animation here is reversed by the pair used in finish.
        overridePendingTransition(R.anim.anim, R.anim.hold);

    }

    public void showInstalled() {
        successView.setVisibility(View.VISIBLE);
        downloadTipView.setVisibility(View.GONE);
        button.setVisibility(View.GONE);

        successView.setText(Html.fromHtml(getString(R.string.tip_actived_widget)));
    }

    public void showInstallPrompt() {
        successView.setVisibility(View.GONE);
        downloadTipView.setVisibility(View.VISIBLE);
        button.setVisibility(View.VISIBLE);

        // The listener is set again each time the prompt is shown, replacing the earlier one.
        button.setOnClickListener(this::onDownloadClick);
    }

    private void onDownloadClick(View view) {
        try {
            EventLogger.logEvent("点击下载按钮下载天气app");
            EventLogger.logEvent("跳到googleplay");
            // Any failure to open the store link is ignored, so the click does nothing visible.
            AppUtils.openUrl(this, "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DDoll");
        } catch (Exception e) {

        }
    }

    private void registerInstallReceiver() {
        // The null check keeps the receiver from being registered twice.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WidgetActions.ACTION_INSTALLED_MAINAPP);
            filter.addAction(WidgetActions.ACTION_REMOVE_MAINAPP);
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Null intents, empty actions and other actions leave the screen unchanged.
                    if (intent != null) {
                        String action = intent.getAction();
                        if (!TextUtils.isEmpty(action)) {
                            switch (action) {
                                case WidgetActions.ACTION_INSTALLED_MAINAPP:
                                    showInstalled();
                                    break;
                                case WidgetActions.ACTION_REMOVE_MAINAPP:
                                    showInstallPrompt();
                                    break;
                            }
                        }
                    }
                }
            };

            registerReceiver(receiver, filter);
        }
    }

    /**
     * Widgets are loaded on the schedulers from RxSchedulers, this app's own entry is removed, and
     * the result goes to the adapter. Errors are dropped.
     */
    public void loadWidgets() {
        addSubscription(WeatherDataObservable.getInstance(this)
                .getWidgets()
                .compose(RxSchedulers.applySchedulers())
                .map(data -> filterWidgets(data))
                .subscribe(list -> setWidgetData(list), e -> handleError(e))
        );
    }

    /**
     * Removes entries whose package equals this widget's package, e.g. three entries with one
     * matching give a list of two. It expects a non-null list of WidgetsBean.
     */
    static List filterWidgets(List data) {
        List newList = new ArrayList();
        Iterator iterator = data.iterator();
        while (iterator.hasNext()) {
            WidgetsBean widget = (WidgetsBean) iterator.next();
            if (!PACKAGE_NAME.equals(widget.getPackageX())) {
                newList.add(widget);
            }
        }
        return newList;
    }

    private void setWidgetData(List data) {
        adapter.setListData(data);
    }

    private static void handleError(Throwable e) {
        // Loading errors are ignored.
    }

    protected void addSubscription(Subscription subscription) {
        subscriptions.add(subscription);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.anim);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both releases rely on onCreate having run, since the receiver is registered only there.
        subscriptions.unsubscribe();
        unregisterReceiver(receiver);
    }

    /**
     * Must equal the widget's package for filterWidgets to hide this app's own entry.
     */
    private static final String PACKAGE_NAME   = "com.brinedor.weather.widget.doll";
}
