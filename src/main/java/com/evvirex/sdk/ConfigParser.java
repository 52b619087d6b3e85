/*
 * Fills a Configuration object from a JSON text by writing straight into its fields, choosing a
 * built-in default for each setting that is missing or invalid. Invalid integers, booleans and
 * enumerated strings are each logged to both Android's log and the SDK logger, and they set a flag
 * that getHadWarnings reports once construction has finished. The server and account key are
 * settled first and handed to SdkBootstrap before the remaining settings are read.
 */
package com.evvirex.sdk;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for the config json data.
 */
public final class ConfigParser
{
	private static final EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass("InitConfigParser");
	
	/**
	 * Set by readInt, readBoolean and the two enumerated-string checks whenever a present value is
	 * rejected; it is never cleared afterwards.
	 */
	private boolean hadWarnings = false;
	
	public ConfigParser(Configuration config, String data) throws JSONException
	{
		String value;
		// Throws JSONException before any field is written if the data is not a JSON object.
		JSONObject jObject = new JSONObject(data);
		
		config.mServer = jObject.optString("Server", null);
		config.mAccountKey = jObject.optString("AccountKey", null);
		// ApplicationKey is only consulted when AccountKey is missing or empty, and in that case a
		// missing Server gets a different default host than in the plain case below.
		if (config.mAccountKey == null || config.mAccountKey.length() == 0)
		{
			value = jObject.optString("ApplicationKey", null);
			if (value != null)
			{
				if (config.mServer == null)
				{
					config.mServer = "https://mobileapm-epmlb.evvirex.com";
				}
				config.mAccountKey = Configuration.buildAppKey(value);
			}
		}
		
		// Reached with Server still null only when no server was given and no ApplicationKey
		// fallback supplied one.
		if (config.mServer == null)
		{
			config.mServer = "https://my-epmlb.evvirex.com";
		}
		// Runs before any later setting is read, so the config it receives has only server and
		// account key resolved.
		SdkBootstrap.applyConfiguration(config);
		
		value = jObject.optString("DeviceName", null);
		if (value != null)
		{
			config.setDeviceName(jObject.optString("DeviceName", null));
			Evvirex.getInstance().setDeviceName(jObject.optString("DeviceName", null));
		}
		
		// The readInt range check rejects values outside the enum's ordinal span, and the switch
		// then maps the integer to a level; for example "LogLevel": 3 selects Error, and a value
		// with no case leaves mLogLevel unchanged.
		int lgLevel = readInt(jObject, "LogLevel", Evvirex.LogLevel.None.ordinal(), Evvirex.LogLevel.Trace.ordinal(), Evvirex.LogLevel.Info.ordinal());
		switch (lgLevel)
		{
			case 2:
				config.mLogLevel = Evvirex.LogLevel.Warn;
				break;
			case 3:
				config.mLogLevel = Evvirex.LogLevel.Error;
				break;
			case 4:
				config.mLogLevel = Evvirex.LogLevel.Debug;
				break;
			case 5:
				config.mLogLevel = Evvirex.LogLevel.Trace;
				break;
			case 1:
				config.mLogLevel = Evvirex.LogLevel.Info;
				break;
			case 0:
				config.mLogLevel = Evvirex.LogLevel.None;
				break;
		}
		// For example "MaxLogSize": -1 fails the range check, logs a warning and yields 2097152.
		config.mMaxLogSize = readInt(jObject, "MaxLogSize", 0, Integer.MAX_VALUE, 2097152);
		config.mMaxLogFilesNum = readInt(jObject, "MaxLogFilesNum", 0, Integer.MAX_VALUE, 2);
		
		config.mUseLocation = readBoolean(jObject, "UseLocation", false);
		config.mLocationAccuracy = readInt(jObject, "LocationAccuracy", 0, Integer.MAX_VALUE, 3000);
		config.mLocationQueryInterval = readInt(jObject, "LocationQueryInterval", 0, Integer.MAX_VALUE, 900);
		
		config.mCompanyName = jObject.optString("CompanyName", null);
		config.mUserName = jObject.optString("UserName", null);

		config.mAllowJSEvents = readBoolean(jObject, "MonitorJSEvents", true);
		config.mAllowMonitorWebViewContent = readBoolean(jObject, "MonitorWebViewContent", true);
		config.mAllowMonitorCrash = readBoolean(jObject, "MonitorCrash", true);
		config.mAllowMonitorHttpURLConnection = readBoolean(jObject, "MonitorHttpURLConnection", true);
		config.mAllowMonitorApacheHttpClient = readBoolean(jObject, "MonitorApacheHttpClient", true);
		config.mAllowMonitorBreadcrumbs = readBoolean(jObject, "MonitorBreadcrumbs", true);
		config.mAllowUIEvents = readBoolean(jObject, "MonitorUIEvents", true);
		config.mMonitorAutomaticUsage = readBoolean(jObject, "MonitorAutomaticUsage", true);
		config.mMaxUserIdleTime = readInt(jObject, "MaxUserIdleTime", 0, Integer.MAX_VALUE, 120);

		config.mAllowMonitorErrors = readBoolean(jObject, "MonitorErrors", true);
		// Matching ignores case, so "warning" is stored as the canonical "Warning".
		if ((value = jObject.optString("MonitorErrorsMinLevel", "Error")).equalsIgnoreCase("Error"))
		{
			config.mMonitorErrorsMinLevel = "Error";
		}
		else if (value.equalsIgnoreCase("Warning"))
		{
			config.mMonitorErrorsMinLevel = "Warning";
		}
		else
		{
			config.mMonitorErrorsMinLevel = "Error";
			value = String.format("ATT-003: %s ('%s') has an invalid value. Using default value: %s.", "MonitorErrorsMinLevel", value, config.mMonitorErrorsMinLevel);
			Log.w(Evvirex.TAG, value);
			logger.warn(value);
			hadWarnings = true;
		}
		
		config.mHttpFilters = jObject.optJSONObject("HttpFilters");
		config.mEventFilters = jObject.optJSONArray("EventFilters");

		config.mSite = jObject.optString("Site", null);
		// Unlike MonitorErrorsMinLevel, this match is case-sensitive, so "ALL" falls through to
		// OFF with a warning.
		if ((value = jObject.optString("Background", "off")).equals("all"))
		{
			config.mBackgroundReports = Configuration.BackgroundMode.ALL;
		}
		else if (value.equals("minimal"))
		{
			config.mBackgroundReports = Configuration.BackgroundMode.MINIMAL;
		}
		else if (value.equals("off"))
		{
			config.mBackgroundReports = Configuration.BackgroundMode.OFF;
		}
		else
		{
			config.mBackgroundReports = Configuration.BackgroundMode.OFF;
			value = String.format("ATT-003: %s ('%s') has an invalid value. Using default value: %s.", "Background", value, "off");
			Log.w(Evvirex.TAG, value);
			logger.warn(value);
			hadWarnings = true;
		}

		config.mTopProcessesCpuThreshold = readInt(jObject, "TopConsumersCpuThreshold", 0, Integer.MAX_VALUE, 0);
		config.mTopProcessesMemoryThreshold = readInt(jObject, "TopConsumersMemoryThreshold", 0, Integer.MAX_VALUE, 0);
	}

	/**
	 * Read an int value from the json object with range validation.
	 */
	private int readInt(JSONObject jObject, String name, int min, int max, int defaultValue)
	{
		// An absent key returns the default silently; only a present but unusable value triggers a
		// warning.
		if (!jObject.has(name))
		{
			return defaultValue;
		}
		try
		{
			// getInt throws for values org.json cannot coerce to an int, and that exception
			// reaches the same catch as an out-of-range value.
			int value = jObject.getInt(name);
			if (value < min || value > max)
			{
				throw new Exception("Invalid range");
			}
			return value;
		}
		catch (Exception ex)
		{
			String value = String.format("ATT-001: %s (%s) is not a valid integer in the [%d,%d] range. Using default value: %d.", name,
				jObject.optString(name), min, max, defaultValue);
			Log.w(Evvirex.TAG, value);
			logger.warn(value);
			hadWarnings = true;
			return defaultValue;
		}
	}
	
	/**
	 * Read a boolean value from the json object.
	 */
	private boolean readBoolean(JSONObject jObject, String name, boolean defaultValue)
	{
		// As in readInt, an absent key is not treated as a warning.
		if (!jObject.has(name))
		{
			return defaultValue;
		}
		try
		{
			String value = jObject.optString(name);
			// Only "true" or "false" in any case pass, so a JSON boolean works through its string
			// form, while "1" or "yes" fall back to the default.
			if (value == null || (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")))
			{
				throw new Exception("Invalid boolean value");
			}
			return Boolean.parseBoolean(value);
		}
		catch (Exception ex)
		{
			String text = String.format("ATT-002: %s (%s) is not a valid boolean. Using default value: %b.", name, jObject.optString(name), defaultValue);
			Log.w(Evvirex.TAG, text);
			logger.warn(text);
			hadWarnings = true;
			return defaultValue;
		}
	}
	
	/**
	 * Returns true if invalid values were found while reading the configuration.
	 */
	public final boolean getHadWarnings()
	{
		return hadWarnings;
	}
}
