/*
 * Accumulates visible, active and session time through addTimes and, on each report, takes the
 * totals, resets them, and writes them in seconds to the "App Usage Time" section. Both methods
 * synchronize on the instance. Times added while a report is running therefore land in the next
 * report, so none are lost or counted twice.
 */
package com.evvirex.sdk.reporter;

import com.evvirex.sdk.Evvirex;
import com.evvirex.sdk.EvvirexLogger;

import java.util.HashMap;

public class AppUsageTimeEpaReporter implements EpaReporter {
    private static final EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass(AppUsageTimeEpaReporter.class.getSimpleName());

    private int activeMillis;
    private int visibleMillis;
    private int sessionMillis;

    public AppUsageTimeEpaReporter() {

    }

    @Override
    public final void prepare(boolean fullReport) {
        //nothing to add to common info
    }

    @Override
    public final void report(final HashMap measurements, boolean fullReport) {
        int am, vm, sm;

        synchronized (this) {
            am = activeMillis;
            activeMillis = 0;
            vm = visibleMillis;
            visibleMillis = 0;
            sm = sessionMillis;
            sessionMillis = 0;
        }

        // Nothing is written when all three totals are zero. Otherwise visible is clamped to
        // session and then active to visible, so active 5000, visible 7000 and session 4000 ms
        // become 4000 each.
        if (am > 0 || vm > 0 || sm > 0) {
            if (vm > sm) {
                vm = sm;
            }

            if (am > vm) {
                am = vm;
            }

            HashMap attributes = (HashMap) measurements.get("App Usage Time");

            if (attributes == null) {
                attributes = new HashMap();
                measurements.put("App Usage Time", attributes);
            }

            Evvirex instance = Evvirex.getInstance();
            Evvirex.AppInfo lastAppInfo = instance.getApplicationInfo();

            attributes.put("9.5", lastAppInfo.appName);
            // Millisecond ints become seconds as doubles, e.g. 1500 gives "1.5".
            attributes.put("15.2", Double.toString(am / 1000.0));
            attributes.put("15.1", Double.toString(vm / 1000.0));
            attributes.put("15.3", Double.toString(sm / 1000.0));
        }
    }

    public final synchronized void addTimes(int visibleMillis, int activeMillis, int sessionMillis) {
        this.visibleMillis += visibleMillis;
        this.activeMillis += activeMillis;
        this.sessionMillis += sessionMillis;
    }
}
