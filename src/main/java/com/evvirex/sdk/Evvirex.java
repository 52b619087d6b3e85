/*
 * Acts as the SDK's single entry point. It loads a JSON configuration on a helper thread from a
 * local file, a raw resource, a given path or passed-in text, or takes explicit settings. It then
 * starts the logger, metrics collector, HTTP gateway client, folder manager and report worker
 * once, under the instance lock. After start-up it turns UI callbacks, WebView loads, JavaScript
 * event arrays, tag calls and HTTP request metrics into contexts on one shared event queue, which
 * the report worker drains. The static initialized flag gates most calls, so init must run before
 * tags, log settings or HTTP reports do anything.
 */
package com.evvirex.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirex.sdk.http.ProcessorProvider;
import com.evvirex.sdk.http.RequestMetrics;
import com.evvirex.sdk.http.UrlFilter;
import com.evvirex.sdk.reporter.SystemMetricsReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the ProcessorProvider, so HTTP clients ask this object, through getProcessor, whether
 * and how a request should be reported.
 */
public class Evvirex implements ProcessorProvider {
    private Context mContext; // used to access to files
    private String mAppName; // Report name
    private String mUserName;
    private String mCompanyName;
    private String mDeviceId;
    private String mServer;
    private String mServerHost;
    private int mServerPort;
    /**
     * Static and shared by every call. It is set true after a full start, and also when the
     * configuration refuses to start, so most public calls test it before touching the logger,
     * collector or worker.
     */
    private static boolean msInitialized;
    /**
     * Volatile so that the double-checked lock in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile Evvirex msInstance = null;
    private EventQueue mEventQueue;
    private DcGatewayClient mHttpHandler;
    /**
     * Stays null until init(Context) gets past the permission, server and device ID checks, so
     * each caller tests it before use.
     */
    private MetricsCollector mMetricsCollector;
    private EvvirexLogger mLogHandler;
    /**
     * Used by getProcessor to classify request URLs; while it is null, no HTTP request is
     * reported.
     */
    private UrlFilter mHttpFilter;
    private Configuration mConfig;
    /**
     * Records where the configuration came from, only for the log line in init(Context). A failed
     * load resets it to UNKNOWN.
     */
    private ConfigOrigin initConfigOrigin;
    /**
     * Created and started only at the end of a successful init(Context); a start refused by the
     * configuration leaves it null.
     */
    private ReportWorker mWorker;
    private AppInfo mAppInfo;
    private boolean mMonitorErrors;
    private boolean mConnectedMessagePrompted;
    private long mLaunchTime;
    private boolean mMonitorWebViewContent;
    private boolean mMonitorJSEvents;
    private boolean mInstrumentWebView;
    /**
     * Written by ParseThread.run and read by the public init and parseAndInit methods after they
     * join that thread.
     */
    private InitResult mInitResult;
    /**
     * Set by setRecentActivity; used for permission requests and for the activity title and class
     * attached to UI events.
     */
    private Activity mRecentActivity = null;
    private static final EvvirexLogger.LoggerClass mLog = EvvirexLogger.getLoggerClass("Evvirex SDK");
    private com.evvirex.sdk.WebView.WebViewMonitor mWebViewMonitor = new com.evvirex.sdk.WebView.WebViewMonitor();
    /**
     * With OFF, UI and HTTP reports are dropped while the worker says the app is in the
     * background; parseAndInit replaces it with the configured mode.
     */
    private Configuration.BackgroundMode mBackgroundReports = Configuration.BackgroundMode.OFF;
    /**
     * Holds permission names requested while no usable activity was recorded; setRecentActivity
     * drains it and requests them again.
     */
    private LinkedBlockingQueue mRequestedPermissions = new LinkedBlockingQueue();
    private static final int REQUEST_PERMISSIONS_CODE = 610304540;
    public static final String TAG = "EvvirexSDK";

    public static final String DEFAULT_CONFIGURATION_NAME = "Evvirex.conf";
    public static final String EVVIREX_FOLDER_BASE = "Evvirex";
    public static final String EVVIREX_FOLDER_PENDING = "Pending";
    public static final String EVVIREX_DUMP_SUFFIX = ".dump";
    public static final String ERROR_SERVER_DISABLED_SDK =
            "DIS-001: Evvirex SDK has been disabled by the server. Make sure a valid AccountKey has been specified in the configuration file.";
    public static final String EVVIREX_MSG_FAILED_TO_START =
            "DIS-002: SDK is disabled.";
    private static final String ERROR_CONFIG_FILE_NOT_FOUND =
            "INI-001: Failed to initialize and activate. Configuration file %s does not exist or is not accessible/readable.";
    private static final String ERROR_CONFIG_RESOURCE_NOT_FOUND =
            "INI-002: Failed to initialize and activate. Resource file %x does not exist. %s";
    private static final String ERROR_CONFIG_INVALID =
            "INI-003: Failed to initialize and activate. Configuration file is using an invalid JSON format. %s";
    private static final String ERROR_MISSING_INTERNET_PERMISSION =
            "INI-005: Not enough permissions to communicate with Evvirex server. "
            + "Please add android.permission.INTERNET to AndroidManifest.xml";

    public static final String EVVIREX_MSG_SUCCESSFULLY_INITIALIZED =
            "INI-006: SDK successfully initialized. Waiting to connect to the Evvirex server.";
    public static final String EVVIREX_MSG_SUCCESSFULLY_CONNECTED =
            "INI-007: SDK successfully connected to the Evvirex server (mode=%s).";

    /**
     * Sentinel user name used when the configuration gives none; genLogHeader compares against it
     * to leave the user out of the log header.
     */
    public static final String USERNAME_IS_NOT_SET = "~{***NOT_SET***}~";

    /**
     * Enum constants are single shared objects, so setIndex and setDetail change global state and
     * the last call before getDescription wins.
     */
    private enum ConfigOrigin
    {
        UNKNOWN("Unknown"),
        API("API"),
        BUNDLED_RESOURCE("Bundled resource"),
        BUNDLED_FILE("Bundled config file"),
        EXTERNAL_FILE("External config file"),
        LOCAL_FILE("Local config file");

        private String label;
        private int index;
        private String detail;

        ConfigOrigin(String label) {
            this.label = label;
        }

        public final void setIndex(int index)
        {
            this.index = index;
        }

        public final void setDetail(String detail)
        {
            this.detail = detail;
        }

        /**
         * Adds the stored index or detail only for the two origins that carry one. For example,
         * resource 5 gives "5 Bundled resource", and path /data/x.conf gives "/data/x.conf
         * External config file"; every other origin returns just its label.
         */
        public final String getDescription()
        {
            if (this == BUNDLED_RESOURCE) {
                return index + " " + label;
            }
            if (this == EXTERNAL_FILE) {
                return detail + " " + label;
            }
            return label;
        }
    }

    public enum InitResult {
        OK,
        CONFIGURATION_LOADED_WITH_WARNINGS,
        CANNOT_LOAD_CONFIGURATION,
        INVALID_CONFIGURATION_CONTENT,
    }

    public enum Phase
    {
        Start,
        End
    }

    public enum LogLevel
    {
        None,
        Info,
        Warn,
        Error,
        Debug,
        Trace
    }

    /**
     * Each field keeps "Unknown" if the package lookup in getApplicationInfo fails before reaching
     * it.
     */
    public final class AppInfo
    {
        public String appName;
        public String packageName;
        public String versionText;

        public AppInfo() {
            appName = "Unknown";
            packageName = "Unknown";
            versionText = "Unknown";
        }
    }

    /**
     * Runs the private parseAndInit off the caller's thread and stores its result in mInitResult.
     * Callers join the thread before reading that field, so the join orders the write before the
     * read.
     */
    public final class ParseThread extends Thread {
        private Context context;
        private int resourceId;
        private String configPath;
        private String configText;

        public ParseThread(Context context, int resourceId, String configPath, String configText) {
            this.context = context;
            this.resourceId = resourceId;
            this.configPath = configPath;
            this.configText = configText;
        }

        @Override
        public final void run() {
            mInitResult = parseAndInit(context, resourceId, configPath, configText);
        }
    }

    /**
     * The constructor copies the explicit settings into the shared configuration on the caller's
     * thread, before start. By the time run calls init(Context), the server, names, key and
     * location flag are already in place.
     */
    public final class ConnectThread extends Thread {
        private Context context;

        /**
         * Stores the given settings in the configuration; the SDK is initialized when the thread runs.
         */
        public ConnectThread(Context context,
                             String server,
                             String userName,
                             String companyName,
                             String applicationName,
                             String accountKey,
                             boolean useLocation) {
            this.context = context;
            mConfig.mServer = server;
            mConfig.mUserName = userName;
            mConfig.mCompanyName = companyName;
            mConfig.mApplicationName = applicationName;
            mConfig.mAccountKey = accountKey;
            mConfig.mUseLocation = useLocation;
        }

        @Override
        public final void run() {
            init(context);
        }
    }

    /**
     * True only for LARGE or XLARGE screen layouts; NORMAL and SMALL give false. The size bits are
     * masked out of screenLayout before each comparison.
     */
    public static boolean isTablet(Context context) {
        return ((context.getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
                == android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE)
                | ((context.getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
                == android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    /**
     * Private, so getInstance is the only way to get an object. mLogHandler is still null here;
     * init(Context) later creates the logger and stores it into the configuration.
     */
    private Evvirex() {
        mContext = null;
        mEventQueue = new EventQueue();
        mHttpHandler = new DcGatewayClient();
        initConfigOrigin = ConfigOrigin.UNKNOWN;
        mConfig = new Configuration(mLogHandler);
    }

    /**
     * Double-checked locking: the unsynchronized first test avoids taking the class lock on every
     * call, and the second test inside the lock stops two threads from each building an instance.
     */
    public static Evvirex getInstance() {
        if (msInstance == null) {
            synchronized (Evvirex.class) {
                if (msInstance == null) {
                    msInstance = new Evvirex();
                }
            }
        }
        return msInstance;
    }

    /**
     * Requires init, because the logger this call reconfigures is only created in init(Context).
     */
    public void setLoggingLevel(LogLevel logLevel) {
        synchronized (this) {
            mLog.debug("setLoggingLevel " + logLevel);
            if (msInitialized == false) {
                mLog.warn("Please initialize first");
                return;
            }
            mLogHandler.setLogLevel(logLevel, true);
        }
    }

    /**
     * The value is pushed to the collector from the configuration after setDeviceName has stored
     * it, not from the raw argument. Before init the collector is null and only the configuration
     * keeps the name, which init(Context) later hands to the new collector.
     */
    public void setDeviceName(String deviceName) {
        mConfig.setDeviceName(deviceName);
        if (mMetricsCollector != null) {
            mMetricsCollector.setDeviceName(mConfig.mDeviceName);
        }
    }

    /**
     * Resolves the Application object used as the SDK context. A proxy application, read through
     * reflection from a static field, wins when present. Otherwise the application's base context
     * is unwrapped once more. Every failure in either step is swallowed and leaves the previous
     * choice in place.
     */
    static Context getApplicationContext(Context aContext) {
        boolean needExtraUnwrap = true;
        Application a = (aContext instanceof Application) ? (Application) aContext : (Application) aContext.getApplicationContext();

        // Use the Citrix MAM proxy application if present
        try {
            String appsFactoryName = "com.citrix.MAM.Android.ManagedApp.CtxProxyApp";
            // When this class is absent, Class.forName throws, the catch below swallows it, and
            // needExtraUnwrap stays true.
            Class appsFactory = Class.forName(appsFactoryName);
            Field f = appsFactory.getDeclaredField("ctxProxyApp");
            f.setAccessible(true);
            Object appsFactoryInstance = f.get(null);
            if (appsFactoryInstance != null && appsFactoryInstance instanceof Application) {
                a = (Application) appsFactoryInstance;
                needExtraUnwrap = false;
            }

        } catch (Exception ex) {
        }

        // Otherwise unwrap the given application context
        try {
            // Skipped when the proxy application was found. If the unwrapped object is not an
            // Application, the cast throws and the catch keeps the earlier value.
            if (needExtraUnwrap) {
                Object app = a.getBaseContext().getApplicationContext();
                if (app != null) {
                    a = (Application) app;
                }
            }
        } catch (Exception ex) {

        }

        return a;
    }

    /**
     * Initialize SDK from a JSON configuration file.
     *
     * @param context    Current context.
     * @param configPath Filename and path of the configuration file.
     * @return Configuration status after initialization.
     */
    public InitResult init(Context context, String configPath) {
        // The origin's detail is set to the given path. parseAndInit changes the origin to
        // LOCAL_FILE if a local Evvirex.conf exists, since that file overrides this path.
        this.initConfigOrigin = ConfigOrigin.EXTERNAL_FILE;
        this.initConfigOrigin.setDetail(configPath);
        // Resource ID 0 with null text sends parseAndInit down the file-loading branch, using
        // configPath.
        ParseThread parseThread = new ParseThread(context, 0, configPath, null);
        parseThread.start();

        try {
            // Blocks the caller until parsing and initialization finish, so mInitResult holds this
            // run's result when it is returned.
            parseThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // When the wait is interrupted, the caller gets this value at once and the parse
            // thread keeps running on its own.
            return InitResult.CONFIGURATION_LOADED_WITH_WARNINGS;
        }
        return mInitResult;
    }

    /**
     * Initialize SDK from raw resource.
     * @param context Current Context.
     * @param resId Raw resource ID.
     * @return Configuration status after initialization.
     */
    public InitResult init(Context context, int resId) {
        this.initConfigOrigin = ConfigOrigin.BUNDLED_RESOURCE;
        this.initConfigOrigin.setIndex(resId);
        // A non-zero resource ID with null text selects the raw-resource branch of parseAndInit.
        ParseThread parseThread = new ParseThread(context, resId, null, null);
        parseThread.start();

        try {
            parseThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return InitResult.CONFIGURATION_LOADED_WITH_WARNINGS;
        }
        return mInitResult;
    }

    /**
     * Initialize SDK from JSON configuration.
     * @param context Current Context.
     * @param configuredJSON JSON object content.
     * @return Configuration status after initialization.
     */
    public InitResult parseAndInit(Context context, String configuredJSON) {
        // Keeps an origin already set by an earlier call and only marks text-based setup as API
        // when nothing else has been recorded.
        if (initConfigOrigin == ConfigOrigin.UNKNOWN) {
            initConfigOrigin = ConfigOrigin.API;
        }
        // Resource 0 with non-null text skips both load branches, so the given JSON is parsed
        // directly unless a local file overrides it.
        ParseThread parseThread = new ParseThread(context, 0, null, configuredJSON);
        parseThread.start();
        try {
            parseThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return InitResult.CONFIGURATION_LOADED_WITH_WARNINGS;
        }
        return mInitResult;
    }


    /**
     * Source priority: a local Evvirex.conf in the app files directory overrides everything, then
     * a raw resource, then a file path or the default file, and finally the JSON text passed in.
     * Every load or parse failure resets the origin to UNKNOWN before returning.
     */
    private InitResult parseAndInit(Context context, int resId, String configPath, String configuredJSON) {
        // Starts as the passed text and is replaced by whatever a load branch reads. When a local
        // file exists, the file contents replace it.
        String configText = configuredJSON;
        File localConfigFile = context.getFileStreamPath(Evvirex.DEFAULT_CONFIGURATION_NAME);
        // A local Evvirex.conf in the app files directory wins over every argument. Clearing resId
        // and configuredJSON forces the file branch below with this file's path.
        if (localConfigFile.exists()) {
            configPath = localConfigFile.getAbsolutePath();
            resId = 0;
            configuredJSON = null;
            this.initConfigOrigin =  ConfigOrigin.LOCAL_FILE;
        }

        // Lines are appended without separators. JSON keeps its meaning, but a line break inside a
        // string literal would be lost.
        if (resId != 0 && configuredJSON == null) { //load from resources
            Resources resources = context.getResources();
            StringBuilder builder = new StringBuilder();
            try {
                InputStream in = resources.openRawResource(resId);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                bufferedReader.close();
                configText = builder.toString();
            } catch (Resources.NotFoundException e) {
                // Both failure paths reset the origin and return CANNOT_LOAD_CONFIGURATION before
                // the context or configuration are touched.
                String message = String.format(ERROR_CONFIG_RESOURCE_NOT_FOUND, resId, e.getMessage());
                mLog.error(message);
                Log.w(TAG, message);
                this.initConfigOrigin = ConfigOrigin.UNKNOWN;
                return InitResult.CANNOT_LOAD_CONFIGURATION;
            } catch (IOException e) {
                String message = String.format(ERROR_CONFIG_INVALID, e.getMessage());
                mLog.error(message);
                Log.w(TAG, message);
                this.initConfigOrigin = ConfigOrigin.UNKNOWN;
                return InitResult.CANNOT_LOAD_CONFIGURATION;
            }
        }

        // Runs when no resource and no text were given, or when the local file took over.
        if (resId == 0 && configuredJSON == null) { //load from previous location or use default configuration
            File file = null;
            // With no path, the default file in the app files directory is read; if it is absent,
            // FileNotFoundException gives CANNOT_LOAD_CONFIGURATION.
            if (configPath == null) {
                file = context.getFileStreamPath(Evvirex.DEFAULT_CONFIGURATION_NAME);
                mLog.debug("Using default configuration location");
            } else {
                file = new File(configPath);
                mLog.debug("Loading " + file.getAbsolutePath());
            }

            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                // The buffer is sized from the file length, and the whole file is decoded as UTF-8
                // in one piece.
                byte[] byteArray = new byte[(int) file.length()];
                fileInputStream.read(byteArray);
                fileInputStream.close();
                configText = new String(byteArray, "UTF-8");
            } catch (FileNotFoundException e) {
                mLog.warn(e.getMessage());
                Log.w(TAG, String.format(ERROR_CONFIG_FILE_NOT_FOUND, file.getAbsolutePath()));
                this.initConfigOrigin = ConfigOrigin.UNKNOWN;
                return InitResult.CANNOT_LOAD_CONFIGURATION;
            } catch (IOException e) {
                String message = String.format(ERROR_CONFIG_INVALID, e.getMessage());
                mLog.warn(message);
                Log.w(TAG, message);
                this.initConfigOrigin = ConfigOrigin.UNKNOWN;
                return InitResult.CANNOT_LOAD_CONFIGURATION;
            }
        }

        // Set here so the context is in place even though init(Context) sets it again.
        this.mContext = getApplicationContext(context);

        ConfigParser parser;
        try {
            // The parser fills the shared configuration from the text. Malformed JSON gives
            // INVALID_CONFIGURATION_CONTENT, and init(Context) is never reached.
            parser = new ConfigParser(mConfig, configText);
        } catch (org.json.JSONException e) {
            String message = String.format(ERROR_CONFIG_INVALID, e.getMessage());
            mLog.warn(message);
            Log.w(TAG, message);
            this.initConfigOrigin = ConfigOrigin.UNKNOWN;
            return InitResult.INVALID_CONFIGURATION_CONTENT;
        }

        // If the SDK is already initialized, init(Context) returns at once. Only the log-size,
        // location, background and error settings below then take effect from the newly parsed
        // configuration.
        init(context); //initialize with updated configuration
        mLog.info("Initialized with configuration");
        ProxySettings.logProxySettings(mConfig);

        // Both calls need msInitialized. If init(Context) stopped early at the permission, server
        // or device ID check, they only log a warning.
        setMaxLogFilesSize(mConfig.mMaxLogSize, mConfig.mMaxLogFilesNum);
        setLocationServices(mConfig.mLocationQueryInterval, mConfig.mLocationAccuracy);

        // These two setters do not check initialization, so the configured background mode and
        // error flag apply even after an early stop.
        setBackgroundReports(mConfig.mBackgroundReports);

        setMonitorErrors(mConfig.mAllowMonitorErrors);

        // Warnings from the parser do not stop start-up; they only change the returned status.
        if (parser.getHadWarnings()) { //parsing produced warnings
            return InitResult.CONFIGURATION_LOADED_WITH_WARNINGS;
        }
        return InitResult.OK; //everything is fine
    }

    /**
     * Initialize SDK with explicit settings. A local configuration file, if present, takes precedence.
     * Commands called before init are ignored.
     *
     * @param context         current context used to access files
     * @param server          The url of the Analytics Server.
     * @param userName        The name of the user.
     * @param companyName     The company name the user belongs to.
     * @param applicationName The name of the application.
     * @param useLocation     If true, location object will be sent if possible using GPS or network data.
     */
    public void init(Context context,
                     String server,
                     String userName,
                     String companyName,
                     String applicationName,
                     boolean useLocation) {
        // When a local file exists, the file path wins and every explicit argument is ignored.
        if (initFromLocalConfig(context)) return;

        this.initConfigOrigin = ConfigOrigin.API;
        // This overload passes no account key.
        ConnectThread connectThread = new ConnectThread(context,
                                                        server,
                                                        userName,
                                                        companyName,
                                                        applicationName,
                                                        null,
                                                        useLocation);
        connectThread.start();
        try {
            // An interruption is only printed, and the method returns without waiting for the
            // thread to finish.
            connectThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialize SDK with explicit settings. A local configuration file, if present, takes precedence.
     * Commands called before init are ignored.
     *
     * @param context         current context used to access files
     * @param server          The url of the Analytics Server.
     * @param userName        The name of the user.
     * @param companyName     The company name the user belongs to.
     * @param applicationName The name of the application.
     * @param accountKey      Account key provided by the server.
     * @param useLocation     If true, location object will be sent if possible using GPS or network data.
     */
    public void init(Context context,
                     String server,
                     String userName,
                     String companyName,
                     String applicationName,
                     String accountKey,
                     boolean useLocation) {
        if (initFromLocalConfig(context)) return;

        this.initConfigOrigin = ConfigOrigin.API;
        String key;
        // An empty key becomes null, so the configuration sees "" and null the same way.
        if ("".equals(accountKey)) {
            key = null;
        } else {
            key = accountKey;
        }
        ConnectThread connectThread = new ConnectThread(context,
                                                        server,
                                                        userName,
                                                        companyName,
                                                        applicationName,
                                                        key,
                                                        useLocation);
        connectThread.start();
        try {
            connectThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when a local Evvirex.conf exists and initialization was routed through it.
     * init(context, path) first marks the origin EXTERNAL_FILE, and parseAndInit then changes it
     * to LOCAL_FILE on finding the same file. False means the caller goes on with its own
     * settings.
     */
    boolean initFromLocalConfig(Context context) {
        String configPath = null;
        File localConfigFile = context.getFileStreamPath(Evvirex.DEFAULT_CONFIGURATION_NAME);
        if (localConfigFile.exists()) {
            configPath = localConfigFile.getAbsolutePath();
        } else {
            return false;
        }

        this.init(context, configPath);

        return true;
    }

    /**
     * Starts every component once, under the instance lock. Checks that fail before the
     * refused-start case return without setting msInitialized, so a later call can try again. When
     * the configuration refuses to start, the flag is set without creating the collector or the
     * worker.
     */
    void init(Context context) {
        synchronized (this) {
            // A second call, including one from parseAndInit after a new configuration, changes
            // nothing here.
            if (msInitialized) {
                mLog.info("Already initialized!");
                return;
            }

            // Process uptime at this moment; exposed through getLaunchTime.
            mLaunchTime = SystemMetricsReporter.getProcessUptime();

            mContext = getApplicationContext(context);
            // The logger is created before any check, so the errors below can be logged; the
            // configuration receives the same logger.
            mLogHandler = new EvvirexLogger(context);

            mLogHandler.setLogLevel(mConfig.mLogLevel, true);
            mConfig.mLogHandler = mLogHandler;

            mLog.debug("Parsed configuration from " + this.initConfigOrigin.getDescription());

            // Validate we have the right permissions to communicate using HTTP
            if (checkInternetPermission() == false) {
                // Returns before msInitialized is set, so tag calls stay disabled until a later
                // init succeeds.
                mLog.error(ERROR_MISSING_INTERNET_PERMISSION);
                return;
            }

            // A configuration without a server stops start-up here, also without marking the SDK
            // initialized.
            if (mConfig.mServer == null) {
                mLog.error("Please provide valid server");
                return;
            }

            // With no configured filters the field stays null; applyHTTPIncludeFilter below still
            // builds one.
            if (mConfig.mHttpFilters != null) {
                mHttpFilter = new UrlFilter(mConfig.mHttpFilters);
            }

            // These may not have been provided; they are set before a refused start returns, so
            // the tag calls still find them.
            mAppName = (mConfig.mApplicationName != null) ? mConfig.mApplicationName : mContext.getPackageName();
            mUserName = (mConfig.mUserName != null) ? mConfig.mUserName : USERNAME_IS_NOT_SET;

            // The last argument tells the configuration whether the settings came from the local
            // file. A false result means the SDK must not run.
            if (mConfig.initialize(mContext,
                    mConfig.mServer,
                    mConfig.mAccountKey,
                    this.initConfigOrigin == ConfigOrigin.LOCAL_FILE)
                    == false) {
                // Marks the SDK initialized so repeated init calls stop here. The collector and
                // worker stay null, so the later null checks keep UI events and breadcrumbs from
                // being reported.
                msInitialized = true;
                return;
            }

            mCompanyName = mConfig.mCompanyName;

            // Device IDs come from getDeviceId, which combines a hash of the serial number with
            // the Android ID.
            mDeviceId = getDeviceId();

            if ((mDeviceId == null) || (mDeviceId.length() == 0)) {
                mLog.error("Device ID is unknown. Cannot report neither events or metrics");
                return;
            }

            mServer = mConfig.mServer;
            mServer = mServer.trim();

            while (mServer.endsWith("/")) {
                int pos = mServer.lastIndexOf('/');
                mServer = mServer.substring(0, pos);
            }

            // The host and port are kept so getProcessor can skip the SDK's own traffic to the
            // server.
            try {
                URL serverUrl = new URL(mServer);
                mServerHost = serverUrl.getHost();
                mServerPort = serverUrl.getPort();
                if (mServerPort == -1) {
                    mServerPort = serverUrl.getDefaultPort();
                }
            } catch (Exception e) {
                mLog.error(e.getMessage());
            }

            // Initialize the metrics collector
            mMetricsCollector = new MetricsCollector(mContext,
                    mConfig.mUseLocation,
                    mConfig.mAllowMonitorErrors,
                    mConfig.mMonitorErrorsMinLevel,
                    mDeviceId,
                    mConfig.mTopProcessesCpuThreshold,
                    mConfig.mTopProcessesMemoryThreshold);

            // A name set earlier through setDeviceName reaches the new collector here.
            if (mConfig.mDeviceName != null) {
                mMetricsCollector.setDeviceName(mConfig.mDeviceName);
            }

            mMetricsCollector.setAccountKey(mConfig.mAccountKey);

            // The gateway gets the untrimmed server string from the configuration, while mServer
            // holds the trimmed copy.
            mHttpHandler.configure(mConfig.mServer, mAppName, mConfig.mAccountKey, mConfig);
            // Runs after configure so that mHttpFilter is never null once init gets this far;
            // before that, getProcessor reports no request.
            applyHTTPIncludeFilter();

            // Logs the SDK version, app, server and configuration flags once per successful start.
            mLog.info("\ninit: " + genLogHeader());

            // Both folders are created under the app files directory before the folder manager
            // starts working on them.
            File base = GetBaseDir();
            File pending = GetPendingDir();
            FolderManager folderManager = new FolderManager(base, pending);

            folderManager.start();

            // Without configured event filters, the queue keeps whatever filter it already had.
            if (mConfig.mEventFilters != null) {
                EventFilter filter = new EventFilter(mConfig.mEventFilters);
                mEventQueue.setFilter(filter);
            }

            mMonitorWebViewContent = mConfig.mAllowMonitorWebViewContent;
            mMonitorJSEvents = mConfig.mAllowJSEvents;
            // WebView instrumentation is on when either content monitoring or JavaScript events
            // are allowed.
            mInstrumentWebView = mMonitorWebViewContent || mMonitorJSEvents;

            // Initialize the report worker thread
            mWorker = new ReportWorker(mContext,
                    mEventQueue,
                    mMetricsCollector,
                    mHttpHandler,
                    mConfig,
                    mDeviceId);

            // The configured site goes to the collector before the worker starts reporting.
            mMetricsCollector.setSite(mConfig.mSite);

            // Initialized successfully - start the reporter
            mWorker.start();
            // Set last, after the worker has started, so tag calls are accepted only once
            // reporting can happen.
            msInitialized = true;
        }
    }

    /**
     * Adds details of args[0], chosen by its type, to the bundle: a button's text or a toast's
     * first TextView text as "label", an animation's duration and state flags, or a CharSequence
     * as "text". A null extras bundle is replaced by a new one, and null or empty args leave the
     * bundle unchanged.
     */
    public Bundle collectExtraAttributes(Bundle extras, Object[] args) {
        String label = null;

        Bundle bundle = extras == null ? new Bundle() : extras;

        // The do-while(false) loop runs once and gives break as a way to skip straight to the
        // label step.
        do {
            if (args == null || args.length == 0) {
                break;
            }

            Object target = args[0];

            // For a Button showing "OK", the label becomes "OK" and is added after the loop.
            if (target instanceof Button) {
                Button button = (Button) target;
                label = button.getText().toString();
            } else if (target instanceof Toast) {
                Toast toast = (Toast)target;

                // Only a toast whose view has a TextView as its first child yields a label; a
                // custom layout without one adds nothing.
                LinearLayout linearLayout = (LinearLayout)toast.getView();
                if (linearLayout != null) {
                    View viewGroup = linearLayout.getChildAt(0);
                    if (viewGroup instanceof TextView) {
                        TextView textView = (TextView)viewGroup;
                        if (textView != null) {
                            label = textView.getText().toString();
                        }
                    }
                }
            } else if (target instanceof Animation) {
                // Animation flags are stored as the strings "true" or "false", not as booleans.
                Animation animation = (Animation)target;

                Boolean startedBool = animation.hasStarted();
                Boolean endedBool = animation.hasEnded();
                long duration = animation.getDuration();
                bundle.putLong("duration", duration);
                bundle.putString("hasStarted", startedBool.toString());
                bundle.putString("hasEnded", endedBool.toString());
            } else if (target instanceof CharSequence) {
                CharSequence cs = (CharSequence)target;
                bundle.putString("text", cs.toString());
            }
        } while (false);

        // One "label" key is written for both the button and toast cases, and only when text was
        // found.
        if (label != null) {
            bundle.putString("label", label);
        }

        return bundle;
    }

    /**
     * Recording an activity also retries every queued permission request. If this activity cannot
     * be used either, requestPermissions queues them again.
     */
    public synchronized void setRecentActivity(Activity activity) {
        mRecentActivity = activity;
        if (!mRequestedPermissions.isEmpty()) {
            String[] permissions = new String[mRequestedPermissions.size()];
            permissions = (String[]) mRequestedPermissions.toArray(permissions);
            // Cleared first: with no usable activity, requestPermissions queues them again.
            mRequestedPermissions.clear();
            requestPermissions(permissions);
        }
    }

    /**
     * Does nothing below API 23. With a live activity, the request is posted to that activity's UI
     * thread; otherwise each permission is queued until setRecentActivity supplies one.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public synchronized void requestPermissions(final String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (mRecentActivity != null && !mRecentActivity.isFinishing() && !mRecentActivity.isDestroyed()) {
            mRecentActivity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // The field is read again when the Runnable runs, so the request goes to
                    // whichever activity is recorded at that moment, and is skipped if none is.
                    if (Evvirex.this.mRecentActivity != null) {
                        Evvirex.this.mRecentActivity.requestPermissions(permissions, Evvirex.REQUEST_PERMISSIONS_CODE);
                    }
                }
            });
        } else {
            for (int i = 0; i < permissions.length; ++i) {
                mRequestedPermissions.offer(permissions[i]);
            }
        }
    }

    /**
     * Below API 23 every permission counts as granted, since runtime checks do not exist there.
     * The check uses the SDK context, which is null before init.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public synchronized boolean checkSelfPermission(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (mContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Writes the object's class name under prefix+"type". For a View it also writes the numeric ID
     * as decimal text under prefix+"id" (for example "-1" for a view without an ID) and the
     * parent's class under prefix+"parentClass".
     */
    public void collectObjectAttributes(Bundle bundle, Object object, String prefix) {
        String resourceName = null;
        ViewParent viewParentObject = null;
        if (object instanceof View) {
            View view = (View)object;
            resourceName = String.valueOf(view.getId());
            viewParentObject = view.getParent();
        }

        if (object != null) {
            bundle.putString(prefix + "type", object.getClass().getName());
        }

        if (resourceName != null) {
            bundle.putString(prefix + "id", resourceName);
        }

        if (viewParentObject != null) {
            bundle.putString(prefix + "parentClass", viewParentObject.getClass().getName());
        }
    }

    /**
     * Builds the attribute bundle for a UI event. The activity title and class come first, then
     * args[0] with no prefix, then the handler with the "handler_" prefix, and last the
     * type-specific extras. A clicked button handled by a listener gives keys such as "type",
     * "id", "parentClass", "handler_type" and "label".
     */
    public Bundle collectGenericAttributes(Object handler, Object[] args) {
        Bundle bundle = new Bundle();

        if (mRecentActivity != null) {
            CharSequence activityTitle = mRecentActivity.getTitle();

            if (activityTitle != null) {
                bundle.putString("activityTitle", activityTitle.toString());
            }

            bundle.putString("activityClass", mRecentActivity.getLocalClassName());
        }

        if (args != null && args.length > 0) {
            Object object = args[0];
            collectObjectAttributes(bundle, object, "");
        }

        if (handler != null) {
            collectObjectAttributes(bundle, handler, "handler_");
        }

        return collectExtraAttributes(bundle, args);
    }

    /**
     * Reports the event without counting it as user interaction.
     */
    public void reportUIEvent(String methodName, Object handler, Object[] args) {
        reportUIEvent(methodName, handler, args, false);
    }

    /**
     * The event is reported only when the SDK is initialized, UI events are allowed and the
     * configuration mode is ACTIVE.
     */
    public void reportUIEvent(String methodName, Object handler, Object[] args, boolean userInteraction) {
        // Only the flag test is synchronized; attribute collection and queueing run outside the
        // lock.
        synchronized (this) {
            if (msInitialized == false) {
                return;
            }
        }
        if (mConfig != null && mConfig.mAllowUIEvents == true &&
                mConfig.getMode() == Configuration.Mode.ACTIVE) {

            mLog.debug("UI event name: " + methodName);
            Bundle bundle = collectGenericAttributes(handler, args);
            mLog.debug(bundle.toString());

            // A null app name or method name becomes an empty string before the context is
            // created.
            if (mAppName == null) {
                mAppName = "";
            }

            if (methodName == null) {
                methodName = "";
            }

            // Creates the context with the bundle as extras, under the app name and the method
            // name as the request name.
            EvvirexContext tag = getInstance().createContext(mAppName, methodName, bundle);
            tag.setAppEvent(true);
            if (mWorker != null) {
                // The event is dropped in the background unless background reporting is on, and
                // user interaction is reported to the worker only for events actually reported.
                if (!mWorker.isInBackground() || mBackgroundReports != Configuration.BackgroundMode.OFF) {
                    tag.reportTag();
                    if (userInteraction) {
                        mWorker.onUserInteraction();
                    }
                }
            }
        }
    }

    /**
     * These calls do nothing before the worker exists.
     */
    public synchronized void reportWebViewStartedWaiting(WebView webview) {
        if (mWorker != null) {
            mWorker.trackWebView(webview);
        }
    }

    public synchronized void reportWebViewStoppedWaiting(WebView webview) {
        if (mWorker != null) {
            mWorker.untrackWebView(webview);
        }
    }

    /**
     * Returns false before the worker exists; otherwise returns the worker's result.
     */
    public boolean leaveBreadcrumb(String content) {
        if (mWorker != null) {
            return mWorker.addBreadcrumb(content);
        }
        return false;
    }

    /**
     * Passes the size and count limits to the logger, which exists only after init.
     */
    public void setMaxLogFilesSize(int maxLogSize, int maxLogNum) {
        synchronized (this) {
            mLog.debug("setMaxLogFilesSize " + maxLogSize + "," + maxLogNum);
            if (msInitialized == false) {
                mLog.warn("Please initialize first");
                return;
            }
            mLogHandler.setMaxLogFilesSize(maxLogSize, maxLogNum);
        }
    }

    /**
     * Returns 0 before init; afterwards the logger gives the count.
     */
    public int getLogFilesCount() {
        mLog.debug("getLogFilesCount");
        if (msInitialized == false) {
            mLog.warn("Please initialize first");
            return 0;
        }
        return (mLogHandler.getLogFilesCount());
    }

    public String getLogFilePath(int index) {
        mLog.debug("getLogFilePath " + index);
        if (msInitialized == false) {
            mLog.warn("Please initialize first");
            return null;
        }
        return (mLogHandler.getLogFilePath(index));
    }

    public File[] getLogFiles() {
        mLog.debug("getLogFiles");
        if (msInitialized == false) {
            mLog.warn("Please initialize first");
            return null;
        }
        return (mLogHandler.getLogFiles());
    }

    /**
     * Creates an "Application" context tagged with the phase. A null phase is recorded as "End",
     * since only Start maps to "Start".
     */
    public EvvirexContext tagApplication(String eventString, Phase phase) {
        mLog.debug("tagApplication " + eventString + "," + phase);
        if (msInitialized == false) {
            mLog.warn("Please initialize first");
            return null;
        }
        EvvirexContext tag = createContext("Application", eventString);
        tag.setAppEvent(true);
        tag = addPhaseToContext(phase, tag);
        return tag;
    }

    /**
     * Returns the context without reporting it.
     */
    public EvvirexContext tagCancelled(String eventString) {
        mLog.debug("tagCancelled " + eventString);
        if (msInitialized == false) {
            mLog.warn("Please initialize first");
            return null;
        }
        EvvirexContext tag = createContext("Cancelled", eventString);
        tag.setAppEvent(true);
        return tag;
    }

    /**
     * Returns null before init and also for a null event string, so callers must handle a null
     * result.
     */
    public EvvirexContext tagError(String eventString) {
        mLog.debug("tagError " + eventString);
        if (msInitialized == false) {
            mLog.warn("Please initialize first");
            return null;
        }
        if (eventString == null) {
            return null;
        }

        EvvirexContext tag = createContext("Error", eventString);
        tag.setAppEvent(true);
        return tag;
    }

    /**
     * The collector updates location using the given minimum time and distance; nothing happens
     * before init or without a collector.
     */
    public void setLocationServices(long locationUpdateMinTime, float locationUpdateMinDistance) {
        mLog.debug("setLocationServices " + locationUpdateMinTime + ", " + locationUpdateMinDistance);
        if (msInitialized == false) {
            mLog.warn("Please initialize first");
            return;
        }
        if (mMetricsCollector != null) {
            mMetricsCollector.updateLocation(locationUpdateMinTime, locationUpdateMinDistance);
        }
    }

    /**
     * A null value stores the text "No Username" rather than clearing the name.
     */
    public synchronized void setUsername(String value) {
        if (value != null) {
            mUserName = new String(value);
        } else {
            mUserName = "No Username";
        }
    }

    /**
     * Returns a copy of the stored name.
     */
    public synchronized String getUsername() {
        return new String(mUserName);
    }

    public synchronized void setCompanyName(String companyName) {
        mCompanyName = new String(companyName);
    }

    /**
     * Returns a copy of the company name, or null when none is set.
     */
    public synchronized String getCompanyName() {
        if (mCompanyName != null) {
            return new String(mCompanyName);
        } else {
            return null;
        }
    }

    public String getAppName() {
        return mAppName;
    }

    /**
     * Reads mAppName and mUserName at call time, so a later setUsername changes only contexts
     * created after it.
     */
    private EvvirexContext createContext(String param, String tagName) {
        return new EvvirexContext(mEventQueue, mAppName, tagName, mUserName, param);
    }

    /**
     * Used for UI and HTTP events, which carry a bundle instead of the user name.
     */
    private EvvirexContext createContext(String appName, String requestName, Bundle extras) {
        return new EvvirexContext(mEventQueue, appName, requestName, extras);
    }

    /**
     * Stores the phase as an internal value under "SDK_EVENT_PHASE".
     */
    private EvvirexContext addPhaseToContext(Phase phase, EvvirexContext tagObject) {
        String phaseValue = (phase == Phase.Start) ? "Start" : "End";
        tagObject.setInternalContext("SDK_EVENT_PHASE", phaseValue, true);
        return tagObject;
    }

    /**
     * Turns each element of the array into a reported app event, in order. A non-object element
     * makes getJSONObject throw, and the events before it have already been reported.
     */
    public void enqueJsSdkEvents(JSONArray eventsJsonArray) throws JSONException {
        int count = eventsJsonArray.length();

        JSONObject jsonEvent;

        EvvirexContext currTag;

        for (int i = 0; i < count; ++i) {
            jsonEvent = eventsJsonArray.getJSONObject(i);
            currTag = new EvvirexContext(mEventQueue, jsonEvent);
            currTag.setAppEvent(true);
            currTag.reportTag();
        }
    }

    /**
     * Builds the ID from a hash of the "ro.serialno" system property followed by the Android ID.
     * When reflection fails or a part is null, an empty string stands in for that part.
     */
    private String getDeviceId() {
        String value = null;
        try {
            // SystemProperties is read through reflection; any failure is only logged as a
            // warning.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            value = (String) (get.invoke(c, "ro.serialno", null));
        } catch (Exception e) {
            mLog.warn("getDeviceId() ro.serialno failed:" + e);
        }

        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceId = CrashHandler.md5(value == null ? "" : value) + (androidId == null ? "" : androidId);

        if (deviceId == null || deviceId.length() == 0) {
            mLog.warn("Device doesn't have device id.");
        }
        return deviceId;
    }

    protected String getServer() {
        return mServer;
    }

    /**
     * Creates a folder under the app files directory and returns it. Returns null while no context
     * is set, so callers before init get null.
     */
    private File CreatePath(String folderName) {
        File dir = null;
        synchronized (this) {
            if (mContext != null) {
                File baseFolder = mContext.getFilesDir();
                String path = baseFolder.getAbsolutePath() + File.separator + folderName;
                dir = new File(path);
                dir.mkdirs();
            }
        }
        return dir;
    }

    /**
     * Gives files/Evvirex; GetPendingDir gives files/Evvirex/Pending beneath it.
     */
    public File GetBaseDir() {
        return CreatePath(EVVIREX_FOLDER_BASE);
    }

    public File GetPendingDir() {
        return CreatePath(EVVIREX_FOLDER_BASE + File.separator + EVVIREX_FOLDER_PENDING);
    }

    /**
     * Looks up the package once and caches the result, even when the lookup failed. Later calls
     * therefore keep any "Unknown" fields instead of retrying.
     */
    public synchronized AppInfo getApplicationInfo() {
        if (mAppInfo == null) {
            mAppInfo = new AppInfo();
            try {
                mAppInfo.packageName = mContext.getPackageName();
                PackageInfo pi = mContext.getPackageManager().getPackageInfo(mAppInfo.packageName, 0);
                ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mAppInfo.packageName, 0);
                mAppInfo.appName = mContext.getPackageManager().getApplicationLabel(ai).toString();
                String packageVersionName = pi.versionName;
                int packageVersionCode = pi.versionCode;
                // For version name "2.1" and code 21 the text is "2.1 (21)"; without a name it is
                // just "21".
                if (packageVersionName != null) {
                    mAppInfo.versionText = packageVersionName + " (" + packageVersionCode + ")";
                } else {
                    mAppInfo.versionText = String.valueOf(packageVersionCode);
                }
            } catch (PackageManager.NameNotFoundException e) {
                mLog.error("Failed to get package info: " + e.getMessage());
            }
        }

        return mAppInfo;
    }

    /*
     * Returns the HTTP metrics listener for a request to the given URL, or null if the
     * request should not be reported. Invoked by the HTTP clients.
     */
    @Override
    public ProcessorProvider.MetricsListener getProcessor(URL url) {
        String urlHost = null;

        // Extracts the host and leaves it null for a null URL or a URL without a host; the port
        // lines in this block do not change any state.
        do {
            if (url == null) {
                break;
            }

            if (url.getHost() == null) {
                break;
            }

            if (url.getHost() != null) {
                urlHost = url.getHost();
            }

            int port = url.getPort();
            if (port == -1) {
                url.getDefaultPort();
            }
        } while (false);

        boolean ignore = false;

        if (urlHost != null) {
            if (urlHost.equals(mServerHost)) {
                int port = url.getPort();
                if (port == -1) {
                    port = url.getDefaultPort();
                }
                if (port == mServerPort) {
                    ignore = true;
                }
            } else if (urlHost.equals("127.0.0.1") || urlHost.equals("localhost")) {
                ignore = true;
            }
        }

        if (ignore) {
            mLog.debug("Ignoring request to " + urlHost);
            return null;
        }

        // Before init has built a filter, no listener is returned.
        if (mHttpFilter == null) {
            return null;
        }

        // The filter's mode decides both whether the request is reported and how its URL is
        // written in the report.
        UrlFilter.ReportMode reportType = mHttpFilter.classify(url);
        if (reportType == UrlFilter.ReportMode.DontReport) {
            return null;
        }

        return new HttpEventListener(reportType);
    }

    /**
     * Receives one request's metrics and queues them as an HTTP event, formatting the URL by the
     * mode chosen in getProcessor.
     */
    final class HttpEventListener implements MetricsListener {
        private UrlFilter.ReportMode filterType;

        public HttpEventListener(UrlFilter.ReportMode type) {
            filterType = type;
        }

        @Override
        public final void report(RequestMetrics metric) {
            mLog.debug("Http event: " + metric);
            // Metrics arriving before init are logged as an error and dropped.
            if (msInitialized == false) {
                mLog.error("Please initialize first");
                return;
            }

            URL requestUrl = metric.getUrl();

            if (requestUrl == null) {
                // Nothing to report without a URL
                return;
            }

            // Each report carries the cached app info, the request start time and the URL
            // formatted by the filter mode.
            AppInfo appInfo = getApplicationInfo();
            Bundle bundle = new Bundle();
            bundle.putString("9.4", appInfo.packageName);
            bundle.putString("9.5", appInfo.appName);
            bundle.putString("9.6", appInfo.versionText);
            bundle.putString("13.6", Long.toString(metric.getRequestStartMillis()));
            bundle.putString("13.5", UrlFilter.toReportedUrl(requestUrl, filterType));
            String method = metric.getMethod();

            if (method != null) {
                bundle.putString("13.4", method);
            }

            int status = metric.getResponseCode();
            // A zero response code is left out, as is a missing error.
            if (status != 0) {
                bundle.putString("13.3",
                    Integer.toString(status));
            }
            if (metric.getError() != null) {
                bundle.putString("11.1", metric.getError().getDescription());
            }

            // The two times are divided by 1000 and stored as text, so 1500 becomes "1.5".
            double duration = metric.getResponseTime() / (1000.0);
            double roundTrip = metric.getTotalTime() / (1000.0);

            bundle.putString("13.1", Double.toString(duration));
            bundle.putString("13.2", Double.toString(roundTrip));

            long sent = metric.getBytesSent();
            long received = metric.getResponseSize();

            // Byte counts are added only when positive.
            if (sent > 0) {
                bundle.putString("Snd", Long.toString(sent));
            }
            if (received > 0) {
                bundle.putString("Rcv", Long.toString(received));
            }
            String connectivity = "Mobile";
            // Connectivity is reported as WiFi only when the device is on Wi-Fi without mobile data,
            // and as Mobile otherwise.
            if (mMetricsCollector.isOnWifiOnly() == true) {
                connectivity = "WiFi";
            }
            bundle.putString("11.4", connectivity);

            // Marked as significant before queueing.
            EvvirexContext tag = createContext("HTTP", "HTTP", bundle);
            tag.setAsSignificant();
            // Same background rule as for UI events: the report is skipped while in the background
            // with background reporting OFF.
            if (!mWorker.isInBackground() || mBackgroundReports != Configuration.BackgroundMode.OFF) {
                tag.reportTag();
            }
        }
    }

    /**
     * Checks the INTERNET permission on the SDK context for this process or its caller.
     */
    private boolean checkInternetPermission() {
        String perm = "android.permission.INTERNET";
        int check = mContext.checkCallingOrSelfPermission(perm);
        if (check == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /***
     * Gather data and log it
     */
    public String genLogHeader() {
        // Builds a multi-line summary of the version, app, server, user, company, collector state,
        // HTTP filter and configuration flags.
        boolean saveUsername = false;
        StringBuilder newText = new StringBuilder();

        newText.append("SDK Version:" + Version.VERSION); // line1
        newText.append("\nAppName:" + mAppName);
        newText.append("\nAppVersion:" + getApplicationInfo().versionText);
        newText.append("\nServer=" + mServer);

        // The user line is left out while the name is still the placeholder.
        saveUsername = !(USERNAME_IS_NOT_SET.equals(mUserName));
        if (saveUsername) {
            newText.append("\nUser:" + mUserName);
        }
        // A missing company shows as "[UNKNOWN]"; the collector lines appear only after the
        // collector exists.
        newText.append("\nCompany:" + ((mCompanyName != null) ? mCompanyName : "[UNKNOWN]"));

        if (mMetricsCollector != null) {
            newText.append("\nUseLocationServices:" + mMetricsCollector.isLocationEnabled());
            newText.append("\nDeviceType:" + mMetricsCollector.getDeviceType());
        }

        newText.append("\nHttpFilters:" + mHttpFilter);

        if (mConfig != null) {
            newText.append("\nSite:" + mConfig.mSite);
            newText.append("\nAllowJSEvents:" + mConfig.mAllowJSEvents);
            newText.append("\nAllowMonitorWebViewContent:" + mConfig.mAllowMonitorWebViewContent);
            newText.append("\nAllowMonitorCrash:" + mConfig.mAllowMonitorCrash);
            newText.append("\nAllowMonitorHttpURLConnection:" + mConfig.mAllowMonitorHttpURLConnection);
            newText.append("\nAllowMonitorApacheHttpClient:" + mConfig.mAllowMonitorApacheHttpClient);
            newText.append("\nAllowMonitorBreadcrumbs:" + mConfig.mAllowMonitorBreadcrumbs);
            newText.append("\nAllowMonitorErrors:" + mConfig.mAllowMonitorErrors);
            newText.append("\nMonitorErrorsMinLevel:" + mConfig.mMonitorErrorsMinLevel);
            newText.append("\nAllowUIEvents:" + mConfig.mAllowUIEvents);
            newText.append("\nMonitorAutomaticUsage:" + mConfig.mMonitorAutomaticUsage);
            newText.append("\nMaxUserIdleTime:" + mConfig.mMaxUserIdleTime);
        }
        return newText.toString();
    }

    public long getLaunchTime() {
        return mLaunchTime;
    }

    /**
     * Called from parseAndInit with the configured background mode; the UI and HTTP reporting
     * paths read the field.
     */
    private void setBackgroundReports(Configuration.BackgroundMode flag) {
        mBackgroundReports = flag;
    }

    public Configuration.BackgroundMode getBackgroundReports() {
        return mBackgroundReports;
    }

    public void setConnectedMessagePrompted(boolean flag) {
        mConnectedMessagePrompted = flag;
    }

    public boolean isConnectedMessagePrompted() {
        return mConnectedMessagePrompted;
    }

    private void setMonitorErrors(boolean flag) {
        mMonitorErrors = flag;
    }

    public boolean isMonitorErrors() {
        return mMonitorErrors;
    }

    /**
     * Ignored until the collector exists; setOffSite sends the fixed value "OFF SITE".
     */
    public void setSite(String site) {
        if (mMetricsCollector != null) {
            mMetricsCollector.setSite(site);
        }
    }

    public void setOffSite() {
        setSite("OFF SITE");
    }

    /*
     * Whether the logger is currently recording.
     */
    public boolean isRecordingMode() {
        return EvvirexLogger.getRecorder().isRecording();
    }

    public boolean isMonitorWebViewContent() {
        return mMonitorWebViewContent;
    }

    public boolean isMonitorJSEvents() {
        return mMonitorJSEvents;
    }

    /**
     * Set in init(Context) from the two WebView flags; before init it is false, so the WebView
     * hooks skip instrumentation.
     */
    public boolean instrumentWebView() {
        return mInstrumentWebView;
    }

    public EventFilter getEventFilter() {
        return mEventQueue.getFilter();
    }

    /**
     * Non-WebView instances are ignored; the monitor creates or reuses a client for the WebView
     * only when instrumentation is on.
     */
    void addWebView(Object instance, WebViewClient client) {
        if (!(instance instanceof WebView)) {
            return;
        }

        if (instrumentWebView()) {
            WebView webView = (WebView) instance;
            mWebViewMonitor.getOrCreateClient(webView, client);
        }
    }

    /**
     * Reports the load as a UI event. The URL goes in as args[0], so the bundle gets "type"
     * java.lang.String and "text" holding the URL. The WebView is prepared only when
     * instrumentation is on.
     */
    public void handleWebViewLoad(Object instance, String url) {
        if (!(instance instanceof WebView)) {
            return;
        }

        Object[] args = null;
        if (url != null) {
            args = new Object[]{url};
        }

        reportUIEvent("webViewLoadUrl", null, args);

        if (instrumentWebView()) {
            WebView webView = (WebView) instance;
            mWebViewMonitor.prepareWebView(webView);
        }
    }

    /**
     * Same flow as handleWebViewLoad, with the loaded data string stored as the "text" attribute.
     */
    public void handleWebViewLoadData(Object instance, String data) {
        if (!(instance instanceof WebView)) {
            return;
        }

        Object[] args = null;
        if (data != null) {
            args = new Object[]{data};
        }

        reportUIEvent("webViewLoadData", null, args);

        if (instrumentWebView()) {
            WebView webView = (WebView) instance;
            mWebViewMonitor.prepareWebView(webView);
        }
    }

    /**
     * Forwards page start and finish to the monitor only when instrumentation is on.
     */
    public void handleWebViewOnPageStarted(Object instance, WebView webView, String url, Bitmap bitmap) {
        if (instrumentWebView()) {
            mWebViewMonitor.reportPageStarted(instance, webView, url);
        }
    }

    public void handleWebViewOnPageFinished(Object instance, WebView webView, String url) {
        if (instrumentWebView()) {
            mWebViewMonitor.reportPageFinished(instance, webView, url);
        }
    }

    /**
     * These accessors delegate to the shared configuration.
     */
    public Configuration.Mode getMode() {
        return mConfig.getMode();
    }

    public Date getLastLog() {
        return mConfig.getLastLog();
    }

    public int getLastPid() {
        return mConfig.getLastPid();
    }

    public void saveLastPid(int pid) {
        mConfig.setLastPid(pid);
    }

    public void saveLastLog(Date timestamp) {
        mConfig.setLastLog(timestamp);
    }

    /**
     * Builds a filter from the configured HTTP filters. If one already exists, the new filters are
     * copied into that object instead of replacing the field.
     */
    void applyHTTPIncludeFilter() {
        UrlFilter urlFilter = new UrlFilter(mConfig.mHttpFilters);
        if (mHttpFilter == null) {
            mHttpFilter = urlFilter;
        } else {
            mHttpFilter.copyFiltersFrom(urlFilter);
        }
    }
}
