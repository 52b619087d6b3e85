/*
 * Reads the battery state during a full prepare and writes the charge percentage, a charging flag
 * and the health to the "Mobile Battery" section on full reports. prepare must run before report.
 * Partial calls return early from both methods, so the fields keep the values from the last full
 * prepare and nothing is written.
 */
package com.evvirex.sdk.reporter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.HashMap;

public class BatteryEpaReporter implements EpaReporter {

    private float level;
    private int plugged;
    private String health;
    private boolean charging;

    private Context context;

    public BatteryEpaReporter(Context context) {
        this.context = context;
    }

    @Override
    public final void prepare(boolean fullReport) {
        if (!fullReport)
            return;

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver subscribes to nothing; it only returns the last sticky
        // ACTION_BATTERY_CHANGED intent.
        Intent intent = context.registerReceiver(null, filter);

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, just like one that is actively charging.
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

        plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC;

        int ll = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int s = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Level is stored as a fraction of the scale, e.g. 50 of 100 gives 0.5, which report
        // multiplies by 100 to write "50.0".
        level = (float) ll / (float) s;

        // Each known health code maps to readable text; report writes health only once it is
        // non-null.
        switch (intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)) {
            case BatteryManager.BATTERY_HEALTH_DEAD:
                health = "Dead";
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                health = "Good";
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                health = "Overheat";
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                health = "Over voltage";
                break;
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                health = "Unknown";
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                health = "Unspecified failure";
                break;
        }
    }

    @Override
    public final void report(final HashMap measurements, boolean fullReport) {
        if (!fullReport) {
            return;
        }

        String title = "Mobile Battery";
        HashMap attributes = (HashMap) measurements.get(title);

        if (attributes == null) {
            attributes = new HashMap();
            measurements.put(title, attributes);
        }

        attributes.put("2.3", Double.toString(level * 100));
        attributes.put("2.1", charging ? "true" : "false");

        if (health != null) {
            attributes.put("2.4", health);
        }
    }

}
