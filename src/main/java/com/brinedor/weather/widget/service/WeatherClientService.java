/*
 * Keeps a started, foreground client service that fetches weather data and rebroadcasts it as an
 * update intent. Data arrives two ways: from a remote provider service in another app, bound by
 * explicit component, whose AIDL listener callbacks are posted to ServiceHandler and handled on
 * one looper; and from a local observable request via loadWeatherData. Both end in
 * sendWeatherUpdate, which caches the last model in weatherModel. isBound and remoteService
 * together track the binding, and onServiceDisconnected tears down and rebinds when possible.
 * Intents carrying widget actions arrive through onStartCommand and are routed by handleIntent.
 */
package com.brinedor.weather.widget.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.brinedor.weather.WeatherDataObservable;
import com.brinedor.weather.com.brinedor.rxkit.RxSchedulers;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.WidgetActions;
import com.brinedor.weather.widget.utils.AppUtils;
import com.brinedor.weather.widget.utils.EventLogger;
import com.brinedor.weather.widget.NetworkUtils;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class WeatherClientService extends Service {
    public static final String DOLL_PACKAGE = "com.brinedor.weather.widget.doll";
    public static final String ACTION_REQUEST_WEATHER_DATA = "com.brinedor.weather.widget.dollservice.REQUEST_WEATHER_DAT";
    public static final String ACTION_BIND_REMOTE_SERVICE = "com.brinedor.weather.widget.dollservice.BIND_REMOTE_SERVICE";
    private static final String TAG = "WeatherClientService";

    /**
     * what codes for ServiceHandler; each listener callback sends one of them.
     */
    private static final int MSG_LOAD_DATA = 0;
    private static final int MSG_CONFIG_CHANGED = 1;
    private static final int MSG_REQUEST_ERROR = 2;
    private static final int MSG_LOAD_PAGER = 3;

    private static final int NOTIFICATION_ID = 2;

    /**
     * Token passed on every remote call (join, requestData, leave, listener registration) to
     * identify this client; it is taken from App in onCreate, so those calls come after onCreate.
     */
    private IBinder clientBinder;
    private IWeatherProviderService remoteService;
    private BroadcastReceiver screenReceiver;
    /**
     * Last non-null model broadcast; handleConfigMessage case 0 rebroadcasts it instead of asking
     * the remote service again.
     */
    private WeatherSetModel weatherModel; // 天气数据

    private boolean isBound = false;
    private boolean bindPending = false;

    /**
     * Bound to the looper of the thread constructing the service, so listener callbacks arriving
     * on binder threads are handled there in order.
     */
    private ServiceHandler handler = new ServiceHandler(Looper.myLooper());
    /**
     * Holds local observable subscriptions so onDestroy can cancel any still running.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Starts the service with an action that onStartCommand passes to handleIntent; exceptions
     * from startService are only printed.
     */
    public static void startWithAction(Context context, String action) {
        try {
            Intent intent = new Intent(context, WeatherClientService.class);
            intent.setAction(action);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts the service with no action, so handleIntent returns at once and only onCreate's work
     * runs on a first start.
     */
    public static void start(Context context) {
        try {
            Intent intent = new Intent(context, WeatherClientService.class);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops the service; any exception from stopService is swallowed.
     */
    public static void stop(Context context) {
        try {
            Intent intent = new Intent(context, WeatherClientService.class);
            context.stopService(intent);
        } catch (Exception e) {
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        clientBinder = App.getInstance().getBinder();
        // From API 18 the foreground notification is delegated to ForegroundService; below that,
        // an empty Notification is used directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForegroundService();
        } else {
            startForeground(NOTIFICATION_ID, new Notification());
        }
        // Binding starts immediately. If binding fails, isBound stays false, so ensureBound can
        // try again later.
        bindRemoteService();

        registerScreenReceiver();
    }

    /**
     * Null input is ignored, so neither the cache nor receivers see an empty update. The model
     * rides as extra "INTENT_KEY_DATA" on an ACTION_UPDATE_WEATHER broadcast.
     */
    private void sendWeatherUpdate(WeatherSetModel responseData) {
        if (responseData != null) {
            weatherModel = responseData;
            Intent intent = new Intent();
            intent.setAction(WidgetActions.ACTION_UPDATE_WEATHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("INTENT_KEY_DATA", responseData);
            sendBroadcast(intent);
        }
    }

    private void handlePager(WeatherPager data) {

    }

    private void handleRequestError(int errCode) {

    }

    /**
     * what comes from msg.arg1, copied from the listener's what argument; only 0 and 2 do
     * anything, other values are dropped without saving the config.
     */
    private void handleConfigMessage(WeatherConfig config, int what) throws RemoteException {
        switch (what) {
            case 0:
                App.getInstance().saveWeatherConfig(config);
                // A cached model is rebroadcast directly. Without one, a remote request is needed.
                // While disconnected, the request made on reconnecting brings the data.
                if (weatherModel == null) {
                    if (remoteService != null) {
                        remoteService.requestData(clientBinder);
                    }
                } else {
                    sendWeatherUpdate(weatherModel);
                }
                break;
            // Saves the config, then asks both sources: the remote service if connected (or binds
            // if allowed), and always the local observable, which reads the config just saved.
            case 2:
                App.getInstance().saveWeatherConfig(config);
                if (isBoundAndConnected()) {
                    requestDataFromService();
                } else {
                    if (canBindRemoteService()) {
                        bindRemoteService();
                    }
                }
                loadWeatherData();
                break;
            default:
                break;
        }
    }

    /**
     * 注册屏幕监听器
     */
    private void registerScreenReceiver() {
        // The null check makes registration happen once per service instance, which matters
        // because onDestroy unregisters only this one receiver.
        if (screenReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenListenerReceiver();
            registerReceiver(screenReceiver, intentFilter);
        }
    }


    /**
     * A null intent means the system restarted the sticky service; start(this) then sends a fresh,
     * actionless start intent. A RemoteException from handleIntent is discarded so the command
     * still returns a result.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result;
        if (intent == null) {
            start(this);
            result = super.onStartCommand(intent, START_STICKY, startId);

        } else {
            try {
                handleIntent(intent);
            } catch (RemoteException e) {
            }
            result = super.onStartCommand(intent, START_STICKY, startId);
        }
        return result;
    }


    /**
     * 处理启动服务时传入的action
     */
    private void handleIntent(Intent intent) throws RemoteException {
        // Actionless intents, such as those from start(), do nothing here.
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_BIND_REMOTE_SERVICE:
                ensureBound();
                break;
            // The logged source depends only on whether the weather app is available; the fetch
            // below runs regardless.
            case ACTION_REQUEST_WEATHER_DATA:
                if (AppUtils.isWeatherAppAvailable(this)) {
                    EventLogger.logEventWithParam("请求数据", "请求源", "天气主app");
                } else {
                    EventLogger.logEventWithParam("请求数据", "请求源", "独立数据");
                }
                // When not connected, binding is tried if allowed; onServiceConnected then
                // requests data itself. loadWeatherData runs in every case, so a local result can
                // be broadcast before or without the remote one.
                if (isBoundAndConnected()) {
                    requestDataFromService();
                } else {
                    if (canBindRemoteService()) {
                        ensureBound();
                    }
                }
                loadWeatherData();
                break;
            // Opens this package's HomeScreenActivity in a new task, clearing any activities above
            // an existing instance.
            case WidgetActions.ACTION_SKIN://点击皮肤
                EventLogger.logEvent("打开更换背景页面");
                Intent skinIntent = new Intent();
                skinIntent.setAction(getPackageName());
                skinIntent.setComponent(new ComponentName(getPackageName(), "com.brinedor.weather.widget.activity.HomeScreenActivity"));
                skinIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(skinIntent);
                break;
            // Forwarded as a broadcast of the same action; no data request is made here.
            case WidgetActions.ACTION_REFRESH: // 刷新
                sendBroadcast(new Intent(WidgetActions.ACTION_REFRESH));
                break;
            // If the weather app package is installed, its launch intent is started; any
            // exception, including a null launch intent, is swallowed. Otherwise a market details
            // link is opened.
            case WidgetActions.ACTION_CLICK_WIDGET: // 天气
                if (AppUtils.isAppInstalled(this, "com.brinedor.temperature.weather")) {
                    EventLogger.logEvent("点击widget进入主天气app");
                    try {
                        Intent runIntent = this.getPackageManager().getLaunchIntentForPackage("com.brinedor.temperature.weather");
                        runIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(runIntent);
                        // Opening the app is also used as a chance to bind if not yet connected.
                        if (!isBoundAndConnected() && canBindRemoteService()) {
                            bindRemoteService();
                        }
                    } catch (Exception e) {
                    }
                } else {
                    EventLogger.logEvent("点击widget跳到googleplay");
                    EventLogger.logEvent("跳到googleplay");
                    AppUtils.openUrl(this, "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DDoll");
                }
                break;
            // Does nothing when the weather app is not installed; binding is retried only after a
            // launch attempt, whether or not that attempt threw.
            case WidgetActions.ACTION_CLICK_SETTING: //点击设置按钮

                if (AppUtils.isAppInstalled(this, "com.brinedor.temperature.weather")) {

                    EventLogger.logEvent("点击设置按钮");
                    try {
                        Intent settingIntent = new Intent();
                        settingIntent.setAction("com.brinedor.weather.view.acitivity.OtherSettingActivity");
                        settingIntent.setComponent(new ComponentName("com.brinedor.temperature.weather", "com.brinedor.weather.view.acitivity.OtherSettingActivity"));
                        settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(settingIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!isBoundAndConnected() && canBindRemoteService()) {
                        bindRemoteService();
                    }
                }
                break;
            // Rebroadcasts the periodic alarm action unchanged for a receiver to pick up.
            case "com.brinedor.weather.widget.doll.receiver.action.widget.PERIODIC_ALARM":
                sendBroadcast(new Intent("com.brinedor.weather.widget.doll.receiver.action.widget.PERIODIC_ALARM"));
                break;
            default:
                break;
        }
    }

    /**
     * Asks the remote service for data, or retries later if there is no proxy yet.
     */
    private void requestDataFromService() {

        try {
            if (remoteService == null) {
                // With no proxy yet, a one-shot Handler on this thread's looper runs
                // handleRefreshMessage after 3000 ms; for example, a request at t=0 is rechecked
                // at t=3 s, and if still unbound it binds then.
                new Handler(this::handleRefreshMessage).sendEmptyMessageDelayed(0, 3000);
            } else {
                if (isBoundAndConnected()) {
                    this.remoteService.requestData(this.clientBinder);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理延迟的刷新消息
     */
    private boolean handleRefreshMessage(Message msg) {
        try {
            if (isBoundAndConnected()) { //连接了

                if (remoteService != null) {
                    this.remoteService.requestData(this.clientBinder);
                }

            } else { // 没有绑定
                bindRemoteService();
            }

        } catch (Exception exception) {
            exception.printStackTrace();

        }
        // Returning false lets the Handler also run its own handleMessage, which is empty for this
        // plain Handler.
        return false;
    }

    /**
     * 读取天气数据
     */
    private void loadWeatherData() {
        // Uses the config stored in App at call time; results are delivered on the scheduler
        // applySchedulers chooses, and only successful emissions go to sendWeatherUpdate.
        addSubscription(WeatherDataObservable.getInstance(this)
                .requestWeather(App.getInstance().getWeatherConfig())
                .compose(RxSchedulers.applySchedulers())
                .subscribe(this::sendWeatherUpdate));
    }

    /**
     * Returns null, so other components cannot bind to this service; it is used only through start
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Binds by explicit package and class in the weather app, so the intent's action alone does
     * not select the target.
     */
    private void bindRemoteService() {
        Log.d(TAG, "bindService: ");
        Intent intent = new Intent(IWeatherProviderService.class.getName());
        intent.setClassName("com.brinedor.temperature.weather", "com.brinedor.weather.appwidget.WeatherRemoteService");
        // This is set from bindService's result, before any connection exists.
        // isBoundAndConnected therefore also checks remoteService.
        isBound = bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Skips binding while a bind is outstanding or a proxy exists, so repeated actions do not
     * stack bindService calls; exceptions from binding are printed rather than thrown.
     */
    public void ensureBound() {
        if (!isBound && remoteService == null && canBindRemoteService()) {
            try {
                bindRemoteService();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Guarded by isBound so unbindService runs only after a successful bindService.
     */
    private void unbindRemote() {
        if (isBound) {
            unbindService(this.serviceConnection);
            isBound = false;
        }
    }

    /**
     * 是否可以绑定远程服务
     */
    private boolean canBindRemoteService() {

        // Both the weather app and the network must be available; NetworkUtils is called with no
        // context.
        return AppUtils.isWeatherAppAvailable(this) && NetworkUtils.isAvailable();
    }

    /**
     * 注册数据监听器
     */
    private void registerDataListener() throws RemoteException {

        remoteService.join(clientBinder, getPackageName(), 0);
        remoteService.registerWeatherDataListener(clientBinder, dataListener);
    }


    /**
     * Remote callbacks only post messages to handler; the pager callback only logs, and
     * onLoadedData is empty.
     */
    private IWeatherDataListener dataListener = new IWeatherDataListener.Stub() {
        @Override
        public void onWeatherConfigSettingChanged(WeatherConfig config, int what) throws RemoteException {

            // what goes into arg1 and the config into obj; for example, what=2 becomes arg1=2 and
            // reaches case 2 of handleConfigMessage.
            handler.obtainMessage(MSG_CONFIG_CHANGED, what, 0, config).sendToTarget();
        }

        @Override
        public void onLoadWeatherPager(WeatherPager data) throws RemoteException {
            Log.e(TAG, "onLoadWeatherPager: " + data);
        }

        @Override
        public void onLoadWeatherData(WeatherSetModel data) throws RemoteException {
            Log.e(TAG, "onLoadWeatherData: ");
            handler.obtainMessage(MSG_LOAD_DATA, 0, 0, data).sendToTarget();
        }

        @Override
        public void onLoadedData(int code, String name) throws RemoteException {
        }


        @Override
        public void onRequestError(int errCode) throws RemoteException {
            Log.e(TAG, "onRequestError: " + errCode);
            // Only arg1 carries the error code; obj is left null.
            handler.obtainMessage(MSG_REQUEST_ERROR, errCode, 0).sendToTarget();

        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "onServiceConnected: ");
            // Converts the binder to the provider interface; from here isBoundAndConnected can be
            // true.
            remoteService = IWeatherProviderService.Stub.asInterface(service);
            try {
                // Order matters: config and state are stored, the listener is registered, and only
                // then is data requested, so the reply reaches a registered listener. A
                // RemoteException at any step skips the remaining steps.
                App.getInstance().saveWeatherConfig(remoteService.requestWeatherConfig());
                App.getInstance().setState(remoteService.getSupportMiniVersion());
                registerDataListener();
                remoteService.requestData(clientBinder);

            } catch (RemoteException e) {
                Log.e(TAG, "onServiceConnected: error:" + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected: ");
            if (remoteService != null) {
                try {
                    remoteService.leave(clientBinder);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Clearing the proxy and unbinding reset both flags before rebinding, so
            // isBoundAndConnected is false until the next onServiceConnected.
            remoteService = null;
            unbindRemote();
            // Rebinding is attempted only when canBindRemoteService allows it; otherwise a later
            // ensureBound or action rebinds.
            if (canBindRemoteService()) {
                bindRemoteService();
            }
        }
    };

    /**
     * Both conditions are needed, because isBound turns true as soon as bindService succeeds,
     * before a proxy exists.
     */
    protected boolean isBoundAndConnected() {
        return isBound && remoteService != null;
    }

    protected void addSubscription(Subscription s) {
        subscriptions.add(s);
    }

    /**
     * Runs message handling on the service's looper, keeping weatherModel and config writes on one
     * thread.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONFIG_CHANGED:
                    try {
                        // arg1 carries the listener's what value and obj the WeatherConfig.
                        handleConfigMessage((WeatherConfig) msg.obj, msg.arg1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;

                case MSG_LOAD_DATA:

                    sendWeatherUpdate((WeatherSetModel) msg.obj);
                    break;

                case MSG_LOAD_PAGER:
                    handlePager((WeatherPager) msg.obj);
                    break;
                case MSG_REQUEST_ERROR:
                    handleRequestError(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Hands the foreground notification to ForegroundService via attach, then starts it; failures
     * are only printed, leaving this service in the background.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startForegroundService() {

        try {
            ForegroundService.attach(this);
            startService(new Intent(this, ForegroundService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // The remote calls have their own try block, so a dead remote process does not leave the
        // later steps undone.
        try {
            if (this.remoteService != null) {
                try {
                    this.remoteService.unregisterWeatherDataListener(clientBinder, dataListener);
                    this.remoteService.leave(clientBinder);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            unbindRemote();
            // Fails if the receiver is unregistered twice; the outer catch swallows that, but it
            // would also skip the unsubscribe on the next line.
            unregisterReceiver(screenReceiver);
            subscriptions.unsubscribe();
        } catch (Exception e) {

        }


    }

}
