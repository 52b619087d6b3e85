/*
 * Checks that a Trace log level sent by the gateway starts a recording session. A notification is
 * posted and settings and events are written to a recording file. The test then makes the next
 * recording's file impossible to open, and checks that the recording after that writes again from
 * a non-main thread. Each step sets a new configuration and then runs one worker pass, so the SDK
 * picks it up from the gateway's answer.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.evvirex.sdk.Evvirex;
import com.evvirex.sdk.EvvirexLogger;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionRecordingTest {
    @Test
    public void traceFromTheGatewayRecordsTheSession() throws Exception {
        Sdk.init(Sdk.ALL_EVENTS);
        Sdk.first("KeepAlive");
        // cfg_ver rises with every change here: 2, 3, 4, 5.
        Sdk.gateway().setConfiguration("{\"cfg_ver\":\"2\",\"Operational\":{\"Mode\":\"Active\",\"LogLevel\":\"Trace\"}}");
        Sdk.pass("AppEvents");
        Evvirex sdk = Evvirex.getInstance();
        assertTrue(sdk.isRecordingMode());

        NotificationManager manager = (NotificationManager) Sdk.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Evvirex recording session started", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Evvirex SDK is now recording for Evvirex", notification.extras.getString(Notification.EXTRA_TEXT));

        sdk.tagApplication("Recorded", Evvirex.Phase.Start).reportTag();
        // The recording holds a dump of the SDK settings and each reported event as JSON text.
        String recording = new String(Files.readAllBytes(new File(EvvirexLogger.getRecorder().getRecordingPath()).toPath()), "UTF-8");
        assertTrue(recording.contains("SDK settings:"));
        assertTrue(recording.contains("\"APP_EVENT_NAME\": \"Recorded\""));

        // A recording whose file cannot be opened stops; a later one records from any thread.
        File path = new File(EvvirexLogger.getRecorder().getRecordingPath());
        // Level Info ends the recording. The file is then swapped for a directory, so the Trace
        // recording started by cfg_ver 4 cannot open its file.
        Sdk.gateway().setConfiguration("{\"cfg_ver\":\"3\",\"Operational\":{\"Mode\":\"Active\",\"LogLevel\":\"Info\"}}");
        Sdk.pass("AppEvents");
        assertTrue(path.delete() && path.mkdir());
        Sdk.gateway().setConfiguration("{\"cfg_ver\":\"4\",\"Operational\":{\"Mode\":\"Active\",\"LogLevel\":\"Trace\"}}");
        Sdk.pass("AppEvents");
        sdk.tagApplication("Lost", Evvirex.Phase.Start).reportTag();
        // Removing the directory lets the cfg_ver 5 recording create the file again at the same
        // path.
        assertTrue(path.delete());
        Sdk.gateway().setConfiguration("{\"cfg_ver\":\"5\",\"Operational\":{\"Mode\":\"Active\",\"LogLevel\":\"Trace\"}}");
        Sdk.pass("AppEvents");
        // The tag comes from a thread other than the test's own. The join with a timeout and the
        // isAlive check show that reporting returns rather than hanging.
        Thread app = new Thread(() -> sdk.tagApplication("Again", Evvirex.Phase.Start).reportTag());
        app.start();
        app.join(10_000);
        assertFalse(app.isAlive());
        assertTrue(new String(Files.readAllBytes(path.toPath()), "UTF-8").contains("\"APP_EVENT_NAME\": \"Again\""));
    }
}
