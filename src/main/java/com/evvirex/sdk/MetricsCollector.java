package com.evvirex.sdk;

import android.content.Context;
import android.os.Bundle;

import com.evvirex.sdk.reporter.ActivityEpaReporter;
import com.evvirex.sdk.reporter.AppEpaReporter;
import com.evvirex.sdk.reporter.AppUsageTimeEpaReporter;
import com.evvirex.sdk.reporter.BatteryEpaReporter;
import com.evvirex.sdk.reporter.CrashEpaReporter;
import com.evvirex.sdk.reporter.EpaReporter;
import com.evvirex.sdk.reporter.GeneralEpaReporter;
import com.evvirex.sdk.reporter.LaunchEpaReporter;
import com.evvirex.sdk.reporter.LocationEpaReporter;
import com.evvirex.sdk.reporter.LogcatEpaReporter;
import com.evvirex.sdk.reporter.NetworkEpaReporter;
import com.evvirex.sdk.reporter.StorageEpaReporter;
import com.evvirex.sdk.reporter.SystemMetricsReporter;
import com.evvirex.sdk.reporter.WifiReporter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * A dispatcher class for the various reporters. Gathers information from the reporter classes and create
 * bundles for sending.
 * A new reporter extends 'EpaReporter', is created inside the C'tor and is returned by 'getReporter'.
 */
public final class MetricsCollector
{
	private static final EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass("MetricsCollector");
	
	private GeneralEpaReporter genericAttributes;
	private LaunchEpaReporter launch;
	private ActivityEpaReporter activity;
	private BatteryEpaReporter battery;
	private WifiReporter wifi;
	private NetworkEpaReporter network;
	private LocationEpaReporter location;
	private SystemMetricsReporter systemMetrics;
	private StorageEpaReporter storage;
	private AppEpaReporter app;
	private CrashEpaReporter crash;
	private LogcatEpaReporter logcat;
	private AppUsageTimeEpaReporter appUsageTime;
	
	/**
	 * Holds every reporter built in the constructor except the logcat one.
	 */
	private Vector reporters = new Vector();
	private Class[] reporterClasses;

	private boolean locationEnabled;
	private boolean monitorErrors;

	public static final Class[] defaultReporterClasses = {
		GeneralEpaReporter.class, 
		NetworkEpaReporter.class, 
		WifiReporter.class,
		LocationEpaReporter.class, 
		SystemMetricsReporter.class, 
		AppUsageTimeEpaReporter.class
	};
	
	/**
	 * Reaches only the logcat reporter, which exists only when 'monitorErrors' was true. Otherwise
	 * background reports send nothing.
	 */
	private static final Class[] backgroundReporterClasses = {
		LogcatEpaReporter.class
	};
	
	/**
	 * Values last sent through toBundle, keyed by metric key. They are kept for the life of this
	 * collector.
	 */
	private HashMap lastValues;

	/**
	 * Constructs the class instance, including loading all the reporters used.
	 * 
	 * @param context The context passed to the reporters.
	 * @param useLocation True to create the location reporter.
	 * @param monitorErrors True to create the logcat reporter.
	 * @param errorsMinLevel Passed to the logcat reporter.
	 * @param deviceId Passed to the network reporter.
	 * @param cpuThreshold Passed to the system metrics reporter.
	 * @param memoryThreshold Passed to the system metrics reporter.
	 */
	public MetricsCollector(Context context, boolean useLocation, boolean monitorErrors, String errorsMinLevel, String deviceId, int cpuThreshold, int memoryThreshold)
	{
		// The order of addition fixes the order of reporterClasses, and so the order of the
		// prepare and report calls.
		reporters.add(genericAttributes = new GeneralEpaReporter(context));
		reporters.add(launch = new LaunchEpaReporter());
		reporters.add(activity = new ActivityEpaReporter(context));
		reporters.add(battery = new BatteryEpaReporter(context));
		reporters.add(wifi = new WifiReporter(context));
		reporters.add(network = new NetworkEpaReporter(context, deviceId));
		if (useLocation)
		{
			reporters.add(location = new LocationEpaReporter(context));
		}
		reporters.add(systemMetrics = new SystemMetricsReporter(context, cpuThreshold, memoryThreshold));
		reporters.add(storage = new StorageEpaReporter(context));
		reporters.add(app = new AppEpaReporter(context));
		reporters.add(crash = new CrashEpaReporter(context));
		reporters.add(appUsageTime = new AppUsageTimeEpaReporter());
		// Never added to 'reporters', so report() leaves it out and only backgroundReporterClasses
		// reaches it.
		if (monitorErrors)
		{
			logcat = new LogcatEpaReporter(errorsMinLevel);
		}
		lastValues = new HashMap();
		
		locationEnabled = useLocation;
		this.monitorErrors = monitorErrors;
		
		// Sized for every reporter, but the launch reporter is skipped, so the last slot stays
		// null. getReporter(null) returns null, and the loops pass over that slot.
		reporterClasses = new Class[reporters.size()];
		int index = 0;
		for (Iterator it = reporters.iterator(); it.hasNext();)
		{
			EpaReporter er = (EpaReporter)it.next();
			if (!(er instanceof LaunchEpaReporter))
			{
			    reporterClasses[index++] = er.getClass();
			}
		}
	}
	
	/**
	 * Invoke all registered reporters.
	 * 
	 * @param queue The channel to report on.
	 * @param isBackground The current background mode.
	 */
	public final void report(EventQueue queue, boolean isBackground)
	{
		reportWithClasses(queue, null, isBackground);
	}
	
	/**
	 * Invoke the background reporters.
	 * 
	 * @param queue The channel to report on.
	 * @param isBackground The current background mode.
	 */
	public final void reportBackground(EventQueue queue, boolean isBackground)
	{
		reportWithClasses(queue, backgroundReporterClasses, isBackground);
	}
	
	/**
	 * Activate the given classes.
	 * 
	 * @param queue The channel to report on.
	 * @param klasses The classes to load, these are class names of reporters.
	 * @param isBackground The current background mode.
	 */
	public final void reportWithClasses(EventQueue queue, Class[] klasses, boolean isBackground)
	{
		// Any exception is logged at debug level and drops every tag not yet sent in this call.
		// This includes a non-String value failing a cast in the bundle helpers.
		try
		{
			// Refresh all reporters' data.
			if (klasses == null)
			{
				// null means the set built in the constructor, which excludes the launch reporter
				// and the logcat reporter.
				klasses = reporterClasses;
			}
			EpaReporter reporter;
			// Every reporter in the set is prepared before any of them reports. Merging the two
			// loops would change that order.
			for (Class klass : klasses)
			{
				if ((reporter = getReporter(klass)) != null)
				{
					reporter.prepare(isBackground);
				}
			}
			
			// Scatter/gather the refreshed data from the reporters.
			HashMap metrics = new HashMap();
			// Each reporter adds its groups to one shared map, keyed by tag name.
			for (Class klass : klasses)
			{
				if ((reporter = getReporter(klass)) != null)
				{
					reporter.report(metrics, isBackground);
				}
			}
			
			// Build up tags sent to the server.
			HashMap genericReports = (HashMap)metrics.get("Mobile Generic Attributes");
			HashMap usageReports = (HashMap)metrics.get("App Usage");
			HashMap usageTimeReports = (HashMap)metrics.get("App Usage Time");
			HashMap networkReports = (HashMap)metrics.get("Mobile Network");
			HashMap batteryReports = (HashMap)metrics.get("Mobile Battery");
			HashMap cpuReports = (HashMap)metrics.get("Mobile CPU");
			HashMap memoryReports = (HashMap)metrics.get("Mobile Memory");
			HashMap wifiReports = (HashMap)metrics.get("Mobile Wi-Fi Network");
			HashMap storageStatsReports = (HashMap)metrics.get("Mobile Statistics");
			HashMap crashReports = (HashMap)metrics.get("Mobile Crash");
			HashMap errorReports;
			HashMap storageReports;
			HashMap topProcReports;
			
			// *****
			// In order to report only deltas on static values, we use
			// 'toBundle', instead of 'toBundleAll'.
			// *****
			if (genericReports != null && genericReports.size() > 0)
			{
				// Arrays compare by reference, so the full generic set goes out only when the
				// caller passes defaultReporterClasses itself. Any other array, even one with
				// equal contents, sends only changed values.
				boolean allFields = defaultReporterClasses.equals(klasses);
				Bundle genericBundle = allFields ? toBundleAll(genericReports) : toBundle(genericReports);
				logger.debug("genericReports metrics = " + genericReports.toString());
				// In delta mode an unchanged round yields an empty bundle, and no tag is sent.
				if (genericBundle.size() > 0)
				{
					new EvvirexContext(queue, "Mobile Generic Attributes", "Mobile Generic Attributes", genericBundle).reportTag();
				}
			}
			if (usageReports != null && usageReports.size() > 0)
			{
				Bundle usageBundle = toBundleAll(usageReports);
				logger.debug("usageReports metrics = " + usageReports.toString());
				new EvvirexContext(queue, "App Usage", "App Usage", usageBundle).reportTag();
			}
			if (usageTimeReports != null && usageTimeReports.size() > 0)
			{
				Bundle usageTimeBundle = toBundleAll(usageTimeReports);
				logger.debug("usageTimeReports metrics = " + usageTimeReports.toString());
				new EvvirexContext(queue, "App Usage Time", "App Usage Time", usageTimeBundle).reportTag();
			}
			if (batteryReports != null && batteryReports.size() > 0)
			{
				Bundle batteryBundle = toBundleAll(batteryReports);
				logger.debug("batteryReports metrics = " + batteryReports.toString());
				new EvvirexContext(queue, "Mobile Battery", "Mobile Battery", batteryBundle).reportTag();
			}
			if (cpuReports != null && cpuReports.size() > 0)
			{
				Bundle cpuBundle = toBundleAll(cpuReports);
				logger.debug("cpuBundle metrics = " + cpuReports.toString());
				new EvvirexContext(queue, "Mobile CPU", "Mobile CPU", cpuBundle).reportTag();
			}
			if (memoryReports != null && memoryReports.size() > 0)
			{
				Bundle memoryBundle = toBundleAll(memoryReports);
				logger.debug("memoryReports metrics = " + memoryReports.toString());
				new EvvirexContext(queue, "Mobile Memory", "Mobile Memory", memoryBundle).reportTag();
			}
			if (wifiReports != null && wifiReports.size() > 0)
			{
				Bundle wifiBundle = toBundleAll(wifiReports);
				logger.debug("wifiReports metrics = " + wifiReports.toString());
				new EvvirexContext(queue, "Mobile Wi-Fi Network", "Mobile Wi-Fi Network", wifiBundle).reportTag();
			}
			else if (networkReports != null && networkReports.size() > 0)
			{
				Bundle networkBundle = toBundleAll(networkReports);
				logger.debug("networkReports metrics = " + networkReports.toString());
				new EvvirexContext(queue, "Mobile Network", "Mobile Network", networkBundle).reportTag();
			}
			if (storageStatsReports != null && storageStatsReports.size() > 0)
			{
				Bundle storageBundle = toBundleAll(storageStatsReports);
				logger.debug("wifiReports metrics = " + storageStatsReports.toString());
				new EvvirexContext(queue, "Mobile Statistics", "Mobile Statistics", storageBundle).reportTag();
			}
			if (crashReports != null && crashReports.size() > 0)
			{
				Bundle crashBundle = toBundleAll(crashReports);
				logger.debug("crashReports metrics = " + crashReports.toString());
				EvvirexContext tag = new EvvirexContext(queue, "Mobile Crash", "Mobile Crash", crashBundle);
				// Crash and error tags are marked significant; the other tags are not.
				tag.setAsSignificant();
				tag.reportTag();
			}
			// Indexed keys such as "Mobile Error0" and "Mobile Error1" are read until the first
			// missing index, so a gap hides every later entry.
			for (int i = 0; (errorReports = (HashMap)metrics.get(String.format("%s%d", "Mobile Error", i))) != null; ++i)
			{
				Bundle errorBundle = toBundleAll(errorReports);
				logger.debug("errorReports metrics = " + errorReports.toString());
				EvvirexContext tag = new EvvirexContext(queue, "Mobile Error", "Mobile Error", errorBundle);
				tag.setAsSignificant();
				tag.reportTag();
			}
			for (int i = 0; (storageReports = (HashMap)metrics.get(String.format("%s%d", "Mobile Storage", i))) != null; ++i)
			{
				Bundle storageBundle = toBundleAll(storageReports);
				logger.debug("storageReports metrics = " + storageReports.toString());
				new EvvirexContext(queue, "Mobile Storage", "Mobile Storage", storageBundle).reportTag();
			}
			for (int i = 0; (topProcReports = (HashMap)metrics.get(String.format("%s%d", "Top Processes", i))) != null; ++i)
			{
				Bundle topProcBundle = toBundleAll(topProcReports);
				logger.debug("topProcReports metrics = " + topProcReports.toString());
				new EvvirexContext(queue, "Top Processes", "Top Processes", topProcBundle).reportTag();
			}
		}
		catch (Exception ex)
		{
			logger.debug("AddMetricsToQueue had an exception " + ex.getLocalizedMessage() + " with stack trace:\n" + ex.getStackTrace());
		}
	}
	
	/**
	 * Checks if the device is on Wi-Fi without a mobile data connection.
	 * 
	 * @return True if Wi-Fi is connected and the mobile network is not, false otherwise.
	 */
	public final boolean isOnWifiOnly()
	{
		return this.wifi.isConnected() && !this.network.isNetworkReady();
	}
	
	/**
	 * @return The value provided by the network reporter.
	 */
	public final String getDeviceType()
	{
		return network.getDeviceType();
	}

	/**
	 * Does it collect location information or not.
	 */
	public final boolean isLocationEnabled()
	{
		return locationEnabled;
	}
	
	/**
	 * Does it create the logcat reporter?
	 */
	public final boolean isMonitorErrors()
	{
		return monitorErrors;
	}
	
	/**
	 * Passes the location update parameters to the location reporters.
	 */
	protected final void updateLocation(long timeInterval, float milesInterval)
	{
		// A reporter is found only when location was enabled at construction; otherwise this does
		// nothing.
		for (Iterator it = reporters.iterator(); it.hasNext();)
		{
			EpaReporter er = (EpaReporter)it.next();
			if (er instanceof LocationEpaReporter)
			{
				LocationEpaReporter locationER = (LocationEpaReporter)er;
				locationER.setLocationUpdateParams(timeInterval, milesInterval);
			}
		}
	}
	
	/**
	 * Populate the device name.
	 */
	public final void setDeviceName(String deviceName)
	{
		this.genericAttributes.setDeviceName(deviceName);
	}
	
	/**
	 * Populate the account key.
	 */
	public final void setAccountKey(String accountKey)
	{
		genericAttributes.accountName = accountKey;
	}
	
	/**
	 * Converts a hashmap to a bundle. Values unchanged since the previous report are skipped,
	 * except for the keys 1.1, 3.1 and 1.9.
	 */
	private Bundle toBundle(HashMap map)
	{
		Bundle bundle = new Bundle();
		for (Iterator it = map.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry pairs = (Map.Entry)it.next();
			String lastValue = (String)lastValues.get(pairs.getKey());
			if (lastValue != null && lastValue.equals(pairs.getValue()) && !"1.1".equals(pairs.getKey()) && !"3.1".equals(pairs.getKey()) && !"1.9".equals(pairs.getKey()))
			{
				continue;
			}
			bundle.putString((String)pairs.getKey(), (String)pairs.getValue());
			// Only sent values are recorded. toBundleAll never touches lastValues, so deltas
			// compare against the last toBundle call, not the last full send.
			lastValues.put(pairs.getKey(), pairs.getValue());
		}
		return bundle;
	}

	/**
	 * Converts a hashmap to a bundle. All values are put as-is.
	 */
	private static Bundle toBundleAll(HashMap map)
	{
		Bundle bundle = new Bundle();
		for (Iterator it = map.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry pairs = (Map.Entry)it.next();
			// Keys and values must be Strings; anything else throws ClassCastException here.
			bundle.putString((String)pairs.getKey(), (String)pairs.getValue());
		}
		return bundle;
	}
	
	/**
	 * Returns the matching reporter instance for the given class.
	 * New reporters should be added here.
	 */
	private EpaReporter getReporter(Class klass)
	{
		// Returns null for the location reporter when location is off, for the logcat reporter
		// when 'monitorErrors' is off, and for any class not listed here.
		if (GeneralEpaReporter.class.equals(klass))
		{
			return genericAttributes;
		}
		if (LaunchEpaReporter.class.equals(klass))
		{
			return launch;
		}
		if (ActivityEpaReporter.class.equals(klass))
		{
			return activity;
		}
		if (BatteryEpaReporter.class.equals(klass))
		{
			return battery;
		}
		if (WifiReporter.class.equals(klass))
		{
			return wifi;
		}
		if (NetworkEpaReporter.class.equals(klass))
		{
			return network;
		}
		if (LocationEpaReporter.class.equals(klass))
		{
			return location;
		}
		if (SystemMetricsReporter.class.equals(klass))
		{
			return systemMetrics;
		}
		if (StorageEpaReporter.class.equals(klass))
		{
			return storage;
		}
		if (AppEpaReporter.class.equals(klass))
		{
			return app;
		}
		if (CrashEpaReporter.class.equals(klass))
		{
			return crash;
		}
		if (LogcatEpaReporter.class.equals(klass))
		{
			return logcat;
		}
		if (AppUsageTimeEpaReporter.class.equals(klass))
		{
			return appUsageTime;
		}
		return null;
	}

	/**
	 * @see GeneralEpaReporter#setSite
	 */
	public final void setSite(String site)
	{
		if (genericAttributes != null)
		{
			genericAttributes.setSite(site);
		}
	}

	/**
	 * Adds app usage times.
	 */
	public final void addUsageTimes(int visibleMillis, int activeMillis, int sessionMillis)
	{
		if (appUsageTime != null)
		{
			appUsageTime.addTimes(visibleMillis, activeMillis, sessionMillis);
		}
	}
}
