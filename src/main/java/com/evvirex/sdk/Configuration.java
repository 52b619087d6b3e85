/*
 * Holds the SDK's runtime settings and the server's one-shot commands, and keeps them in the
 * private preferences file "evvirex_sdk.prefs". initialize reads the stored "Config" JSON and
 * parses it only when the stored AccountKey and Server match the ones passed in.
 * parseConfiguration reads the instructions.Configuration sections and writes some values (log
 * level, background mode, log-file and location limits, company name, filters) straight to fields.
 * It collects the rest in locals and copies them over only when cfg_ver differs from the current
 * version. When postPersist is set, it stores the whole received JSON back. The one-shot commands
 * stay in fields until the matching clear method resets them, and the same file also keeps the
 * last log time and the last process id.
 */
package com.evvirex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {

	/**
	 * One logger shared by every instance; it is static, so it can be used before initialize has
	 * run.
	 */
	private final static EvvirexLogger.LoggerClass mLog = EvvirexLogger
			.getLoggerClass("Configuration");

    /**
     * parseConfiguration passes the server's log level name to this handler, and a true result
     * from setLogLevelByName counts as a change to persist.
     */
    public EvvirexLogger mLogHandler;
	/**
	 * Set only by initialize; every method that reads or writes preferences dereferences it, so
	 * they must not run before initialize.
	 */
	private Context mCtx;

	/**
	 * Taken from the initialize argument and written next to the config when it is persisted, so
	 * the match check in initialize can compare against it on the next start.
	 */
	public String mServer;
	private static final Mode defaultMode = Mode.ACTIVE;

	/**
	 * Empty until a config carrying cfg_ver is applied; parseConfiguration stops early when the
	 * incoming version equals this one, and uses the empty case to word its log message.
	 */
	private String mConfigVer = "";
	/**
	 * initialize reports failure when this is still DISABLED after the stored config is parsed and
	 * the keys are identical.
	 */
	private Mode mMode = defaultMode;

	// Proxy server parameters
	public String mHTTPProxyHost;
	public int mHTTPProxyPort;
	public String mHTTPProxyUsername;
	public String mHTTPProxyPassword;

    public Evvirex.LogLevel mLogLevel = Evvirex.LogLevel.Info;

	// Log file management settings
	public int mMaxLogSize;
	/**
	 * Set from General.MaxLogSize and General.MaxLogFilesNum only when server settings are not
	 * ignored; out-of-range values are replaced in parseConfiguration.
	 */
	public int mMaxLogFilesNum;

	/**
	 * Location settings come from the General section; a negative accuracy becomes 0 and a
	 * negative query interval becomes 3000.
	 */
	public boolean mUseLocation;
	public int mLocationAccuracy;
	public int mLocationQueryInterval;

	public String mCompanyName;
	public String mUserName;
	public String mSite;

	/**
	 * Kept in milliseconds; the server sends minutes, which parseConfiguration multiplies by
	 * 60000.
	 */
	private int mKeepAliveInterval;
	/**
	 * Assigned in initialize only when the stored key equals the given one; it stays null
	 * otherwise, which affects the identicalKey test there.
	 */
	String mAccountKey = null;

	private Environment mEnvironment;

	/**
	 * parseConfiguration only ever stores the canonical spellings "Error" or "Warning" here,
	 * whatever case the server used.
	 */
	public String mMonitorErrorsMinLevel = "Error";
	/**
	 * Replaced by the parsed JSON of the General.HttpFilters string whenever a Monitoring section
	 * is present and server settings are not ignored.
	 */
	public JSONObject mHttpFilters;
    /**
     * Holds the Monitoring.EventFilters object wrapped in a one-element array; each new object
     * replaces the previous array instead of being appended to it.
     */
    public JSONArray mEventFilters;

	/**
	 * copyValues returns an array of the constants in declaration order that callers may change
	 * freely.
	 */
	public static enum BackgroundMode { OFF, ALL, MINIMAL;
		public static BackgroundMode[] copyValues() {
			return values().clone();
		}
	};
	/**
	 * Set from General.Background, compared case-insensitively; any value other than all, minimal
	 * or off leaves the current mode as it is.
	 */
	public BackgroundMode mBackgroundReports = BackgroundMode.OFF;

	// Server instructions
	private String mSendLogsUrl = null;
	/**
	 * These hold the server's one-shot commands; each keeps its value until a clear method resets
	 * it or a later parse overwrites it.
	 */
	private boolean mSendHandshake = false;
	private String[] mSendCrashDumps = null;
	private String[] mSendBreadcrumbs = null;

	/**
	 * Cache for getLastLog; setLastLog updates it together with the stored value.
	 */
	private Date mLastLog = null;

	public enum Environment { Enterprise, Developer };

    public boolean mAllowJSEvents;
    public boolean mAllowMonitorWebViewContent;
    public boolean mAllowMonitorCrash;
    public boolean mAllowMonitorHttpURLConnection;
    public boolean mAllowMonitorApacheHttpClient;
    public boolean mAllowMonitorBreadcrumbs;
    public boolean mAllowMonitorErrors;
    public boolean mAllowUIEvents;
    public boolean mMonitorAutomaticUsage;
    public int mMaxUserIdleTime = 120;
	// When set, server-provided settings are ignored
	private boolean ignoreServerSettings = false;
	/**
	 * Null means no custom name; setDeviceName and the server's General.DeviceName both store a
	 * trimmed, non-blank value.
	 */
	public String mDeviceName = null;
	// Constructor
	protected Configuration(EvvirexLogger logHandler) {
		// One minute in milliseconds, the same unit that KeepAliveInterval is converted to when parsed.
		mKeepAliveInterval = 60000;
		// Set before any parsing, because parseConfiguration calls into this handler.
		this.mLogHandler = logHandler;

        // These defaults are also the starting values that parseConfiguration copies into its
        // locals, so a config without a given key keeps them.
        mEnvironment = Environment.Enterprise;
        mAllowJSEvents = true;
        mAllowMonitorWebViewContent = true;
        mAllowMonitorCrash = true;
        mAllowMonitorHttpURLConnection = true;
        mAllowMonitorApacheHttpClient = true;
        mAllowMonitorBreadcrumbs = true;
        mAllowUIEvents = true;
        mAllowMonitorErrors = true;
        mMonitorAutomaticUsage = true;
        mMaxUserIdleTime = 120;
	}

	// Partial copy constructor
	protected Configuration(Configuration cfg) {
		// Copies only the version, mode, keep-alive, key, environment, handler and monitoring
		// flags; the context, server, one-shot commands, filters and log, location and background
		// settings keep their field defaults.
		mConfigVer = cfg.mConfigVer;
		mLogHandler = cfg.mLogHandler;
		mMode = cfg.mMode;
		mKeepAliveInterval = cfg.mKeepAliveInterval;
		mAccountKey = cfg.mAccountKey;
        mEnvironment = cfg.mEnvironment;
        mAllowJSEvents = cfg.mAllowJSEvents;
        mAllowMonitorWebViewContent = cfg.mAllowMonitorWebViewContent;
        mAllowMonitorCrash = cfg.mAllowMonitorCrash;
        mAllowMonitorHttpURLConnection = cfg.mAllowMonitorHttpURLConnection;
        mAllowMonitorApacheHttpClient = cfg.mAllowMonitorApacheHttpClient;
        mAllowMonitorBreadcrumbs = cfg.mAllowMonitorBreadcrumbs;
        mAllowUIEvents = cfg.mAllowUIEvents;
        mAllowMonitorErrors = cfg.mAllowMonitorErrors;
        mMonitorAutomaticUsage = cfg.mMonitorAutomaticUsage;
        mMaxUserIdleTime = cfg.mMaxUserIdleTime;
	}

	/**
	 * Returns false only when the stored configuration disabled the SDK for the same account key;
	 * in every other case it returns true, even if nothing was parsed.
	 */
	protected final boolean initialize(Context ctx, String server, String accountKey, boolean ignoreServerSettings) {

		this.ignoreServerSettings = ignoreServerSettings;
		mCtx = ctx;
		mServer = server;

		// Runs before the stored config is parsed, so values restored from preferences are applied
		// after it.
		SdkBootstrap.configure(this);

		String AccountKey;
		String Server;
		String config = null;
		SharedPreferences prefs = mCtx.getSharedPreferences(
				"evvirex_sdk.prefs", Context.MODE_PRIVATE);
		config = prefs.getString("Config", null);
		// An empty object carries no instructions and no cfg_ver, so parsing it reaches the
		// version check with "" equal to "" and changes nothing.
		if (config == null) {
			config = "{}";
			mLog.debug("No Persisted config found. Will parse default string.");
		} else {
			mLog.debug("Will parse configuration from Persisted config");
		}
		AccountKey = prefs.getString("AccountKey", "");
		Server = prefs.getString("Server", "");
		// A null argument is compared as "", so a first start with no key matches an empty stored
		// key; on a mismatch the stored config is ignored and the defaults stay in force.
		if (AccountKey.equals(accountKey != null ? accountKey : "") && Server.equals(mServer != null ? mServer : "")) {
			mAccountKey = AccountKey; // This must be set to be able to parse configuration
			mServer = Server; // This must be set to be able to save configuration
			// postPersist is false because this text came from preferences and writing it back
			// would only repeat it.
			this.parseConfiguration(config, false); // This is OK, we have AccountKey set properly
		}

		// The non-short-circuit & treats null and empty alike: a null given key with a null
		// mAccountKey gives true, and "abc" against null gives false & true = false; when both are
		// non-null, equals decides.
		boolean identicalKey = (((accountKey == null) ? true : accountKey.isEmpty()) & ((mAccountKey == null) ? true : mAccountKey.isEmpty()));
		if (accountKey != null && mAccountKey != null) {
			identicalKey = mAccountKey.equals(accountKey);
		}

		if (mMode != Mode.DISABLED) {
			mLog.info(Evvirex.EVVIREX_MSG_SUCCESSFULLY_INITIALIZED);

			Log.i(Evvirex.TAG, Evvirex.EVVIREX_MSG_SUCCESSFULLY_INITIALIZED);
		}
		// Example: the stored config has Mode "Disabled" and the same key "k1" is passed again, so
		// the mode is DISABLED, identicalKey is true and the method returns false.
		if (mMode == Mode.DISABLED && identicalKey) {
			mLog.warn(Evvirex.EVVIREX_MSG_FAILED_TO_START);

			Log.w(Evvirex.TAG, Evvirex.EVVIREX_MSG_FAILED_TO_START);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Stores the epoch milliseconds as a decimal string; commit writes synchronously before the
	 * cache is updated.
	 */
	public final void setLastLog(Date last) {
		SharedPreferences prefs = mCtx.getSharedPreferences("evvirex_sdk.prefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("LastLog", Long.toString(last.getTime()));
		editor.commit();
		mLastLog = last;
	}

	/**
	 * Loads lazily and keeps the result; if the stored text is missing or not a number, the cache
	 * stays null and the next call reads the preferences again.
	 */
	public Date getLastLog() {
		SharedPreferences prefs = null;
		if (this.mLastLog == null) {
			prefs = mCtx.getSharedPreferences("evvirex_sdk.prefs", Context.MODE_PRIVATE);
			String lastLogStr = prefs.getString("LastLog", "");
			if (lastLogStr.length() > 0) {
				try {
					this.mLastLog = new Date(Long.parseLong(lastLogStr));
				} catch(NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return this.mLastLog;
	}

	/**
	 * Stored as a decimal string, in the same way as LastLog.
	 */
	public final void setLastPid(int pid) {
		SharedPreferences prefs = mCtx.getSharedPreferences("evvirex_sdk.prefs",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("LastPid", Integer.toString(pid));
		editor.commit();
	}

	/**
	 * Returns 0 both when nothing is stored and when the stored text does not parse, so 0 cannot
	 * be told apart from a real missing value.
	 */
	public int getLastPid() {
		SharedPreferences prefs = mCtx.getSharedPreferences("evvirex_sdk.prefs", Context.MODE_PRIVATE);
		String lastPidStr =  prefs.getString("LastPid", "");
		if (lastPidStr.length() > 0) {
			try {
				return Integer.parseInt(lastPidStr);
			} catch(NumberFormatException e) {
				e.printStackTrace();
				return 0;
			}
		}
		return 0;
	}

	int mTopProcessesCpuThreshold;
	int mTopProcessesMemoryThreshold;
	String mApplicationName;

	/**
	 * Returns null for a null array or one with no entries, which leaves the matching command
	 * unset. Otherwise it returns the entries in order and logs them.
	 */
	private String[] getHashArray(JSONArray jArr, String type) {
		String[] hashArr = null;
		if (jArr != null) {
			mLog.info("received from server " + type + " signatures: " + jArr);
			LinkedList<String> listHashIDs = new LinkedList<String>();
			for (int i = 0, nHashes = jArr.length(); i < nHashes; i++) {
				String hash = jArr.optString(i);
				if (hash != null) {
					listHashIDs.add(hash);
				}
			}
			if (listHashIDs.size() > 0) {
				hashArr = listHashIDs.toArray(new String[listHashIDs.size()]);
				// Example: entries a1 and b2 build "a1,b2,", then the last comma is cut to log
				// "[a1,b2]".
				String hashes = "";
				for (String hash : hashArr) {
					hashes += hash + ",";
				}
				hashes = hashes.length() == 0 ? "[]" : "[" +
						hashes.substring(0, hashes.length() - 1) + "]";
				mLog.info("Will handle " + type + " signatures: " + hashes);
			}
		}
		return hashArr;
	}

	/**
	 * Trims the name and stores null for a null or blank one; it is not persisted until the next
	 * parseConfiguration write.
	 */
	public final void setDeviceName(String deviceName) {
		if (deviceName == null || deviceName.trim().isEmpty()) {
			this.mDeviceName = null;
			mLog.debug("Setting custom device name <null>");
		} else {
			this.mDeviceName = deviceName.trim();
			mLog.debug("Setting custom device name " + this.mDeviceName);
		}
	}

    /**
     * Unless server settings are ignored, values from General and Operational are read into
     * locals, and some fields are assigned on the spot. The one-shot commands are read next and
     * removed from the JSON. If cfg_ver is unchanged, the method returns there. Otherwise the
     * locals replace the fields, and with postPersist the modified JSON is saved.
     */
    public final void parseConfiguration(String config, boolean postPersist) {
		// Work on copies of the current values, so that changes can be detected and persisted
		String newLogLevelStr = "";
		String newModeStr = "";
		String newConfigVer = mConfigVer;
		int newKeepAliveInterval = mKeepAliveInterval;
		Environment newEnvironment = mEnvironment;
        boolean JSEventsEnabled = mAllowJSEvents;
        boolean monitorWebViewContentEnabled = mAllowMonitorWebViewContent;
        boolean crashEventsEnabled = mAllowMonitorCrash;
        boolean httpUrlConnectionEventsEnabled = mAllowMonitorHttpURLConnection;
        boolean apacheHttpClientEventsEnabled = mAllowMonitorApacheHttpClient;
        boolean breadcrumbsEventsEnabled = mAllowMonitorBreadcrumbs;
        boolean errorsEventsEnabled = mAllowMonitorErrors;
        boolean UIEventsEnabled = mAllowUIEvents;
		String newDeviceName = mDeviceName;
		String newMonitorErrorsMinLevel = mMonitorErrorsMinLevel;
		boolean newMonitorAutomaticUsage = mMonitorAutomaticUsage;
		int newMaxUserIdleTime = mMaxUserIdleTime;

		JSONObject newEventFilterCombinationList = null;
		JSONObject newHttpEventsFilterCombinationList = null;

		mLog.debug("Parsing configuration: " + config);

		try {
			// A JSONException here, or from a getString or getInt on a value of the wrong type
			// further on, jumps to the catch; fields already assigned before it keep their new
			// values.
			JSONObject cfgJO = new JSONObject(config);
			JSONObject instructions;
			JSONObject configuration;
			JSONObject operational;
			JSONObject general;
			JSONObject monitoring;
			instructions = cfgJO.optJSONObject("instructions");

			if (instructions != null) {
				configuration = instructions.optJSONObject("Configuration");
				if (configuration != null) {
					if (configuration.has("cfg_ver")) {
						newConfigVer = configuration.getString("cfg_ver");
					}

					operational = configuration.optJSONObject("Operational");
					if (operational != null) {
						// ignoreServerSettings is set by initialize. mLogLevel is set here, before
						// the version check below.
						if (!ignoreServerSettings && operational.has("LogLevel")) { // Ignore LogLevel on server when ignoreServerSettings==true
							newLogLevelStr = operational.getString("LogLevel");
							try {
								// A name that is not a LogLevel constant leaves the current level
								// in place.
								this.mLogLevel = Evvirex.LogLevel.valueOf(newLogLevelStr);
							} catch (IllegalArgumentException e){
								// We ignore that
							}
						}
						if (operational.has("Mode")) {
							newModeStr = operational.getString("Mode");
						}
					}
					general = configuration.optJSONObject("General");
					if (general != null) {
						String environment;
						// A missing Environment reads as Enterprise; an unknown value is only
						// logged and the current environment is kept.
						environment = general.optString("Environment", "Enterprise");
						if (environment != null) {
							if (environment.equals("Enterprise")) {
								newEnvironment = Environment.Enterprise;
							} else {
								if (environment.equals("Developer")) {
									newEnvironment = Environment.Developer;
								} else {
									mLog.info("received unknown Environment value (" + environment + "), ignoring it");
								}
							}
						}

						if (!ignoreServerSettings) {
							if (general.has("Background")) {
								String bgReports = general.getString("Background");
								if (bgReports.equalsIgnoreCase("all")) {
									mBackgroundReports = BackgroundMode.ALL;
								} else if (bgReports.equalsIgnoreCase("minimal")) {
									mBackgroundReports = BackgroundMode.MINIMAL;
								} else if (bgReports.equalsIgnoreCase("off")) {
									mBackgroundReports = BackgroundMode.OFF;
								}
							}

							if (general.has("MaxLogSize")) {
								mMaxLogSize = general.getInt("MaxLogSize");
								// Example: 5000 is below the 10240 floor and becomes 2 * 1024 *
								// 1024 = 2097152.
								if (mMaxLogSize < 10240) { // Fix value to be reasonable
									mMaxLogSize = 2 * 1024 * 1024;
								}
							}
							if (general.has("MaxLogFilesNum")) {
								mMaxLogFilesNum = general.getInt("MaxLogFilesNum");
								// Zero or negative becomes 2.
								if (mMaxLogFilesNum <= 0) { // Fix value to be reasonable
									mMaxLogFilesNum = 2;
								}
							}

							if (general.has("UseLocation")) {
								mUseLocation = general.getBoolean("UseLocation");
							}
							if (general.has("LocationAccuracy")) {
								mLocationAccuracy = general.getInt("LocationAccuracy");
								if (mLocationAccuracy < 0) {
									mLocationAccuracy = 0;
								}
							}
							if (general.has("LocationQueryInterval")) {
								mLocationQueryInterval = general.getInt("LocationQueryInterval");
								if (mLocationQueryInterval < 0) {
									mLocationQueryInterval = 3000;
								}
							}
							if (general.has("CompanyName")) {
								mCompanyName = general.getString("CompanyName");
							}

							if (general.has("KeepAliveInterval")) {
								newKeepAliveInterval = general.getInt("KeepAliveInterval");
								// Example: 5 minutes gives 300000 ms; values above 35791 minutes
								// exceed the int range in this product and wrap around.
								newKeepAliveInterval = newKeepAliveInterval * 60 * 1000; // From minutes to milliseconds
							}

							if (general.has("MonitorErrorsMinLevel")) {
								String minLevel = general.getString("MonitorErrorsMinLevel");
								// Matched case-insensitively and stored with canonical spelling;
								// any other text falls back to "Error" with a warning.
								if (minLevel.equalsIgnoreCase("Error")) {
									newMonitorErrorsMinLevel = "Error";
								}
								else if (minLevel.equalsIgnoreCase("Warning")) {
									newMonitorErrorsMinLevel = "Warning";
								} else {
									newMonitorErrorsMinLevel = "Error";
									mLog.warn("Got invalid value <" + minLevel + "> for: MonitorErrorsMinLevel" +
											"\nMonitorErrorsMinLevel is now set to default <" + "Error" + ">");
								}
							}
							if (general.has("MonitorJSEvents")) {
								// Each Monitor flag changes only when its key is present; a value
								// that is not a boolean reads as true.
								JSEventsEnabled = general.optBoolean("MonitorJSEvents", true);
							}

							if (general.has("MonitorWebViewContent")) {
								monitorWebViewContentEnabled = general.optBoolean("MonitorWebViewContent", true);
							}

							if (general.has("MonitorCrash")) {
								crashEventsEnabled = general.optBoolean("MonitorCrash", true);
							}

							if (general.has("MonitorHttpURLConnection")) {
								httpUrlConnectionEventsEnabled = general.optBoolean("MonitorHttpURLConnection", true);
							}

							if (general.has("MonitorApacheHttpClient")) {
								apacheHttpClientEventsEnabled = general.optBoolean("MonitorApacheHttpClient", true);
							}

							if (general.has("MonitorBreadcrumbs")) {
								breadcrumbsEventsEnabled = general.optBoolean("MonitorBreadcrumbs", true);
							}

							if (general.has("MonitorErrors")) {
								errorsEventsEnabled = general.optBoolean("MonitorErrors", true);
							}

							if (general.has("MonitorUIEvents")) {
								UIEventsEnabled = general.optBoolean("MonitorUIEvents", true);
							}

							if (general.has("MonitorAutomaticUsage")) {
								newMonitorAutomaticUsage = general.optBoolean("MonitorAutomaticUsage", true);
							}

							if (general.has("MaxUserIdleTime")) {
								// A value that is not a number reads as 120.
								newMaxUserIdleTime = general.optInt("MaxUserIdleTime", 120);
							}

							if(general.has("DeviceName")) {
								String deviceName = general.getString("DeviceName").trim();
								// A blank DeviceName from the server keeps the current name
								// instead of clearing it.
								if(!deviceName.isEmpty()) {
									newDeviceName = deviceName;
								}
							}
						}	// End of -- if (!ignoreServerSettings)
					}

					// When server settings are ignored - ignore not only HttpFilters list, but as well as EventFiltersList!
					monitoring = configuration.optJSONObject("Monitoring");
					if (!ignoreServerSettings && monitoring != null) {
						// The filter list is only counted as a change when it is present in this
						// config.
						if ((newEventFilterCombinationList = monitoring.optJSONObject("EventFilters")) != null) {
							mEventFilters = new JSONArray().put(newEventFilterCombinationList);
						}

						// For some reason, this is taken from the general section
						String httpEventFilter = general != null ? general.optString("HttpFilters", null) : null;
						if (httpEventFilter != null) {
							// HttpFilters arrives as a JSON string inside General; if it does not
							// parse, the whole parse ends in the catch.
							newHttpEventsFilterCombinationList = new JSONObject(httpEventFilter);
							mHttpFilters = newHttpEventsFilterCombinationList;
						}
					}
				}
				JSONObject cmds; // Reuse this variable several times in the following code

				// The one-shot commands are handled before the version check, so they take effect
				// even when cfg_ver has not changed.
				if ((cmds = instructions.optJSONObject("SendLogs")) != null) {
					mSendLogsUrl = cmds.optString("sendLogsURL");
					if (mSendLogsUrl != null) {
						mLog.info("received from server logs URL: " + mSendLogsUrl);
					}
					// One-shot commands are removed from the received JSON because that same
					// object is persisted below. Otherwise they would be replayed when the stored
					// config is parsed on the next start.
					instructions.remove("SendLogs");
				}
				if ((cmds = instructions.optJSONObject("SendHandshakeAttributes")) != null) {
					mSendHandshake = true;
					mLog.info("received from server Handshake attribs: " + cmds.toString());
					instructions.remove("SendHandshakeAttributes");
				}
				if ((cmds = instructions.optJSONObject("SendCrash")) != null) {
					// A missing or empty hash list stores null here, so no crash dumps are
					// requested.
					mSendCrashDumps = getHashArray(cmds.optJSONArray("crash-hashes"), "crash");
					instructions.remove("SendCrash");
				}
				if ((cmds = instructions.optJSONObject("SendBreadcrumbs")) != null) {
					mSendBreadcrumbs = getHashArray(cmds.optJSONArray("breadcrumb-hashes"), "breadcrumbs");
					instructions.remove("SendBreadcrumbs");
				}
			}

			// Default configuration may have empty ConfigVer
			if (newConfigVer.equals(mConfigVer)) {
				// Returning here discards the collected local values: for example, MonitorCrash
				// false under an unchanged cfg_ver leaves mAllowMonitorCrash true, while fields
				// already assigned during parsing keep their new values.
				return; // We are currently at same configuration, no changes required
			}
			String msg;

			// An empty current version means this is the first config applied since startup,
			// normally the one restored from preferences.
			if (mConfigVer.isEmpty()) {
				msg = String.format("Persistent config: LogLevel=%s Mode=%s ConfigVer=%s " +
					"Interval=%d Env=%s", newLogLevelStr, newModeStr, newConfigVer,
					newKeepAliveInterval, newEnvironment.name());
			} else {
				msg = String.format("parsed from server: LogLevel=%s Mode=%s ConfigVer=%s " +
						"Interval=%d Env=%s", newLogLevelStr, newModeStr, newConfigVer,
						newKeepAliveInterval, newEnvironment.name());

			}
			mLog.debug(msg);
			// Update the recorder when the mode is Active
			if (newModeStr.equalsIgnoreCase("Active")) {
                    // Recording is switched on only when LogLevel is exactly "Trace"; the last
                    // argument is true only when the recording state actually changes.
                    boolean wasRecording = EvvirexLogger.getRecorder().isRecording();
                    boolean shouldRecord = newLogLevelStr.equals("Trace");
                    EvvirexLogger.getRecorder().updateRecording(shouldRecord, shouldRecord ? "session started" : "session ended",
                            shouldRecord ? "is now recording for Evvirex" : "stopped recording for Evvirex", shouldRecord != wasRecording);
			}

			// Now incrementally update a set of cached global parameters, save only if changed

			boolean needsUpdate = false;
			// "Trace" is never passed to the log handler. It only switches the recorder on above,
			// and only when the mode is Active.
			if (newLogLevelStr.equals("Trace") ?
					false : this.mLogHandler.setLogLevelByName(newLogLevelStr)) {
				// A level change reported by the handler counts as a reason to persist.
				needsUpdate = true;
			}

			// Compared against the capitalized names from Mode.toString, ignoring case; "stopped"
			// selects STOPPED, while an empty or unknown string keeps the current mode and sets no
			// update.
			if (!mMode.toString().equalsIgnoreCase(newModeStr)){
				boolean validMode = true;
				if (newModeStr.equalsIgnoreCase(Configuration.Mode.STOPPED.toString())) {
					mMode = Configuration.Mode.STOPPED;
				} else if (newModeStr.equalsIgnoreCase(Configuration.Mode.ACTIVE.toString())) {
					mMode = Configuration.Mode.ACTIVE;
				} else if (newModeStr.equalsIgnoreCase(Configuration.Mode.DISABLED.toString())) {
					mMode = Configuration.Mode.DISABLED;
				} else {
					validMode = false;
				}
				if (validMode) {
					needsUpdate = true;
				}
			}

			// Reaching this point means the versions differ, so this branch always runs and
			// needsUpdate is true from here on; whether to save then depends only on postPersist.
			if (mConfigVer.compareTo(newConfigVer) != 0) {
				mConfigVer = newConfigVer;
				needsUpdate = true;
			}
			if (mKeepAliveInterval != newKeepAliveInterval) {
				mKeepAliveInterval = newKeepAliveInterval;
				needsUpdate = true;
			}
			if (this.mEnvironment != newEnvironment) {
				this.mEnvironment = newEnvironment;
				needsUpdate = true;
			}

			if (this.mAllowJSEvents != JSEventsEnabled) {
				this.mAllowJSEvents = JSEventsEnabled;
				needsUpdate = true;
			}

			if (this.mAllowMonitorWebViewContent != monitorWebViewContentEnabled) {
				this.mAllowMonitorWebViewContent = monitorWebViewContentEnabled;
				needsUpdate = true;
			}

			if (this.mAllowMonitorCrash != crashEventsEnabled) {
				this.mAllowMonitorCrash = crashEventsEnabled;
				needsUpdate = true;
			}

			if (this.mAllowMonitorHttpURLConnection != httpUrlConnectionEventsEnabled) {
				this.mAllowMonitorHttpURLConnection = httpUrlConnectionEventsEnabled;
				needsUpdate = true;
			}

			if (this.mAllowMonitorApacheHttpClient != apacheHttpClientEventsEnabled) {
				this.mAllowMonitorApacheHttpClient = apacheHttpClientEventsEnabled;
				needsUpdate = true;
			}

			if (this.mAllowMonitorBreadcrumbs != breadcrumbsEventsEnabled) {
				this.mAllowMonitorBreadcrumbs = breadcrumbsEventsEnabled;
				needsUpdate = true;
			}

			if (this.mAllowMonitorErrors != errorsEventsEnabled) {
				this.mAllowMonitorErrors = errorsEventsEnabled;
				needsUpdate = true;
			}

			if (this.mAllowUIEvents != UIEventsEnabled) {
				this.mAllowUIEvents = UIEventsEnabled;
				needsUpdate = true;
			}

			// Compares references rather than contents, so an equal name held in a different
			// String object also counts as a change.
			if (this.mDeviceName != newDeviceName) {
				this.mDeviceName = newDeviceName;
				needsUpdate = true;
			}

			if (this.mMonitorErrorsMinLevel != newMonitorErrorsMinLevel) {
				this.mMonitorErrorsMinLevel = newMonitorErrorsMinLevel;
				needsUpdate = true;
			}

			if (this.mMonitorAutomaticUsage != newMonitorAutomaticUsage) {
				this.mMonitorAutomaticUsage = newMonitorAutomaticUsage;
				needsUpdate = true;
			}

			if (this.mMaxUserIdleTime != newMaxUserIdleTime) {
				this.mMaxUserIdleTime = newMaxUserIdleTime;
				needsUpdate = true;
			}

			// Any filter received in this config marks an update, even if it equals the previous
			// one.
			if (newEventFilterCombinationList != null || newHttpEventsFilterCombinationList != null) {
				needsUpdate = true;
			}
			// Now we need to persist
			if (needsUpdate && postPersist) {
				// The whole received JSON is stored, not only the parsed fields. AccountKey and
				// Server are written with it so that the check in initialize matches on the next
				// start.
				String newConfig = cfgJO.toString(2);
				// toString(2) indents with two spaces; the stored text no longer contains the
				// one-shot commands, which were removed above.
				mLog.info("some parameter was changed, rewriting config file: " + this.toString());
				SharedPreferences prefs = mCtx.getSharedPreferences("evvirex_sdk.prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("AccountKey", (mAccountKey != null ? mAccountKey : ""));
				edit.putString("Server", (mServer != null ? mServer : ""));
				edit.putString("Config", newConfig);
				// commit writes synchronously, so the new config is on disk before the method
				// returns.
				edit.commit();
			}

		} catch (JSONException e) {
			// The raw text is only logged; whatever was applied before the error stays in effect
			// and nothing is saved.
			mLog.info("received invalid json format from server: " + config);
			return;
		}
    }

	public String getVersion() {
		return mConfigVer;
	}

	public String getAccountKey() {
		return mAccountKey;
	}

	public Mode getMode() {
		return mMode;
	}

	public int getKeepAliveInterval() {
		return mKeepAliveInterval;
	}

	/**
	 * Callers read a command with its getter and reset it with the matching clear method once
	 * handled; until then the getter keeps returning the same value.
	 */
	public String getSendLogsUrl() {
		return mSendLogsUrl;
	}

	public final void clearSendLogsUrl() {
		mSendLogsUrl = null;
	}

	public boolean getSendHandshake() {
		return mSendHandshake;
	}

	public final void clearSendHandshake() {
		mSendHandshake = false;
	}

	public String[] getSendCrashDumps() {
		return mSendCrashDumps;
	}

	public final void clearSendCrashDumps() {
		mSendCrashDumps = null;
	}

	public String[] getSendBreadcrumbs() {
		return mSendBreadcrumbs;
	}

	public final void clearSendBreadcrumbs() {
		mSendBreadcrumbs = null;
	}

	/**
	 * Reads the level held by EvvirexLogger, not the mLogLevel field of this object.
	 */
	public Evvirex.LogLevel getLogLevel() {
		return EvvirexLogger.getLogLevel();
	}

	public Environment getEnvironment() {
        return mEnvironment;
    }

	public final boolean isEnterprise() {
		return mEnvironment == Environment.Enterprise;
	}

	/**
	 * Null until a config with Monitoring.EventFilters has been parsed.
	 */
	public JSONArray getEventFilter() {
		return this.mEventFilters;
	}

	/**
	 * Used in the log line written when the config is saved.
	 */
	public String toString() {
		return String.format("Ver=%s Mode=%s KeepAliveInterval=%d Environment=%s",
				this.mConfigVer, this.mMode, this.mKeepAliveInterval, this.mEnvironment);
	}

	/**
	 * Example: "abc" gives "AppKey:abc"; null or "" gives null.
	 */
	public static String buildAppKey(String pAppKey) {
		String tString = null;
		if (pAppKey != null && pAppKey.length() != 0) {
			tString = String.format("%s%s", "AppKey:", pAppKey);
		}
		return tString;
	}

	/**
	 * Always clears the builder first. Example: "AppKey: xyz " yields "xyz" and true; "AppKey:"
	 * alone is only 7 characters, so it goes to the else branch and is copied as is, returning
	 * false; null leaves the builder empty and returns false.
	 */
	public static boolean parseAppKey(String pAppKeyString, StringBuilder pAppKey) {
		pAppKey.delete(0, pAppKey.length());
		if (pAppKeyString == null) {
			return false;
		}
		boolean ret = false;
		if (pAppKeyString.length() > 7 &&
				pAppKeyString.startsWith("AppKey:")) {
			String appKey = pAppKeyString.substring(7);
			appKey = appKey.trim();
			pAppKey.append(appKey);
			ret = true;
		} else { // Not prefixed (or only the prefix): taken as is
			pAppKey.append(pAppKeyString.trim());
		}
		return ret;
	}

	/**
	 * Mode names are matched against server strings through the overridden toString, not through
	 * name().
	 */
	public static enum Mode { ACTIVE, STOPPED, DISABLED;
        /**
         * These capitalized names are what the Mode strings from the server are compared against
         * in parseConfiguration.
         */
        public final String toString() {
            switch (this) {
                case ACTIVE:
                    return "Active";
                case STOPPED:
                    return "Stopped";
                case DISABLED:
                    return "Disabled";
                default:
                    return "Unknown";
            }
        }
		/**
		 * Returns the constants in declaration order as an array that callers may change freely.
		 */
		public static Mode[] copyValues() {
			return values().clone();
		}

	};
}
