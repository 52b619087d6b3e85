package com.evvirex.sdk.reporter;

import com.evvirex.sdk.Evvirex;
import com.evvirex.sdk.EvvirexLogger;

import java.util.HashMap;

public class LaunchEpaReporter implements EpaReporter {
    private static final EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass(LaunchEpaReporter.class.getSimpleName());

    public LaunchEpaReporter() {
    }

    @Override
    public final void prepare(boolean fullReport) {
        //nothing to add to common info
    }

    /**
     * Reuses the "App Usage" section if another reporter already created it, so keys from several
     * reporters merge into one map.
     */
    @Override
    public final void report(final HashMap sp, boolean fullReport) {
        HashMap cei = (HashMap) sp.get("App Usage");

        if (cei == null) {
            cei = new HashMap();
            sp.put("App Usage", cei);
        }

        Evvirex instance = Evvirex.getInstance();
        Evvirex.AppInfo lastAppInfo = instance.getApplicationInfo();
        cei.put("11.4", getType());
        cei.put("13.7", getDuration());
        cei.put("9.5", lastAppInfo.appName);
        cei.put("9.4", lastAppInfo.packageName);
        cei.put("9.6", lastAppInfo.versionText);
        cei.put("9.7", "version=Android SDK 9.2.1 Build# 24");
    }

    /**
     * Subclasses override type and duration only; report() writes every other attribute the same
     * way.
     */
    protected String getType() {
        return "Launch";
    }

    /**
     * Divides by 1000, so a launch time of 1500 is reported as "1.5".
     */
    protected String getDuration() {
        return Float.toString(Evvirex.getInstance().getLaunchTime() / 1000.f);
    }
}
