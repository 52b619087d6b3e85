package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;

import com.evvirex.gateway.Gateway;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ErrorMonitoringTest {
    @Test
    public void theProcessErrorsInTheDeviceLogBecomeMobileErrors() throws Exception {
        ShadowProcess.setPid(4321);
        String now = new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date());
        // The stand-in logcat reads the file that EVVIREX_LOGCAT_FILE names (set by the build).
        Files.write(new File(System.getenv("EVVIREX_LOGCAT_FILE")).toPath(), (
                now + "  4321  4330 E Payments: card declined: code 51\n"
                + now + "  4321  4330 W Payments: slow answer\n"
                + now + "  4321  4330 I Payments: started\n"
                + now + "  999  999 E Other: not ours\n").getBytes("UTF-8"));
        Sdk.init("");
        Sdk.first("KeepAlive");

        Gateway.Message message = Sdk.pass("AppEvents");
        List<JSONObject> errors = Sdk.all(message, "Mobile Error");
        // Only the process's own errors; warnings need MonitorErrorsMinLevel Warning.
        assertEquals(1, errors.size());
        assertEquals("card declined: code 51", errors.get(0).getString("12.1"));
        assertEquals("Error", errors.get(0).getString("11.3"));
        assertEquals("Payments", errors.get(0).getString("11.2"));

        // The buffer still holds a line of a later day of the year, which is last year's; the
        // newer error after it is reported.
        String later = new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis() + 86_400_000L));
        Thread.sleep(10);
        String newer = new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date());
        Files.write(new File(System.getenv("EVVIREX_LOGCAT_FILE")).toPath(), (
                later + "  4321  4330 E Payments: from last year\n"
                + newer + "  4321  4330 E Payments: card declined: code 05\n").getBytes("UTF-8"));
        errors = Sdk.all(Sdk.pass("AppEvents"), "Mobile Error");
        assertEquals(1, errors.size());
        assertEquals("card declined: code 05", errors.get(0).getString("12.1"));
    }
}
