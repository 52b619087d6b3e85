/*
 * Reuses the launch report for activity events, fixing the type to "Act" and the duration to zero.
 */
package com.evvirex.sdk.reporter;

import android.content.Context;

public class ActivityEpaReporter extends LaunchEpaReporter {
    public ActivityEpaReporter(Context context) {
        //no context required
    }

    @Override
    protected final String getType() {
        return "Act";
    }

    @Override
    protected final String getDuration() {
        return "0";
    }
}
