/*
 * Writes an app-usage record to the "App Usage" section on every report, partial or full. The
 * record holds an event type, a duration in seconds, the app's name, package and version from the
 * shared application info, and the SDK version. prepare and report are final, so subclasses can
 * change only the type and duration, through the two protected hooks.
 */
package com.evvirex.sdk.reporter;

import com.evvirex.sdk.Evvirex;
import com.evvirex.sdk.EvvirexLogger;
import com.evvirex.sdk.Version;

import java.util.HashMap;

public class LaunchEpaReporter implements EpaReporter {
    private static final EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass(LaunchEpaReporter.class.getSimpleName());

    public LaunchEpaReporter() {
    }

    @Override
    public final void prepare(boolean fullReport) {
        //nothing to add to common info
    }

    @Override
    public final void report(final HashMap measurements, boolean fullReport) {
        HashMap attributes = (HashMap) measurements.get("App Usage");

        if (attributes == null) {
            attributes = new HashMap();
            measurements.put("App Usage", attributes);
        }

        Evvirex instance = Evvirex.getInstance();
        Evvirex.AppInfo lastAppInfo = instance.getApplicationInfo();
        attributes.put("11.4", getType());
        attributes.put("13.7", getDuration());
        attributes.put("9.5", lastAppInfo.appName);
        attributes.put("9.4", lastAppInfo.packageName);
        attributes.put("9.6", lastAppInfo.versionText);
        attributes.put("9.7", "version=" + Version.VERSION);
    }

    protected String getType() {
        return "Launch";
    }

    protected String getDuration() {
        // Launch time in milliseconds becomes seconds as a float, e.g. 1250 gives "1.25".
        return Float.toString(Evvirex.getInstance().getLaunchTime() / 1000.f);
    }
}
