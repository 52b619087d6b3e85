/*
 * Moves an activity to the background and back under Robolectric and checks what the SDK reports
 * for each switch. setImportance makes the activity manager report this process as cached or
 * foreground, and the controller steps the activity through its lifecycle. The messages the test
 * gateway receives are then searched for SwitchedToBackground and for the App Usage event sent on
 * the return.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.evvirex.gateway.Gateway;
import com.evvirex.sdk.Evvirex;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /** The process's importance, as the system reports it. */
    private static void setImportance(int importance) {
        // Only the current pid is listed, so a lookup of this process's importance finds exactly
        // this entry.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        process.importance = importance;
        ActivityManager manager = (ActivityManager) Sdk.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void goingToTheBackgroundAndBack() throws Exception {
        Sdk.init(Sdk.ALL_EVENTS);
        Sdk.first("KeepAlive");
        // setup takes the activity through to resumed before the first AppEvents pass.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Sdk.pass("AppEvents");

        // The message count is taken first so that await looks only at messages that arrive after
        // the switch, not at the earlier AppEvents.
        int from = Sdk.gateway().messages().size();
        // Importance is set before pause and stop so the process already reads as cached when the
        // lifecycle callbacks run.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        controller.pause().stop();
        // Advancing the main looper half a second lets main-thread work posted with a delay up to
        // that long run before the wait for the message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The SDK wakes its worker itself to send the switch.
        JSONObject switched = Sdk.event(Sdk.gateway().await("AppEvents", from), "SwitchedToBackground");
        // The duration arrives as a string and must parse to a number of zero or more.
        assertTrue(Long.parseLong(switched.getString("Duration")) >= 0);
        Sdk.settle();

        // Background reports are off: UI events in the background are not sent.
        Evvirex.getInstance().reportUIEvent("OnClick", null, null);
        // Ten seconds in the background make the return collect the activity metrics.
        Thread.sleep(10_000);
        // Importance is restored before restart so the return is seen with the process in the
        // foreground.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        controller.restart().resume();
        Gateway.Message back = Sdk.pass("AppEvents");
        // After at least ten seconds away, the return is reported as Act, where the first start in
        // DeviceMetricsTest is reported as Launch.
        assertEquals("Act", Sdk.event(back, "App Usage").getString("11.4"));
        // The click was reported while in the background, so with background reports off it is
        // still missing from the message sent after the return.
        assertNull(Sdk.event(back, "OnClick"));
    }
}
