/*
 * Checks that log files are written under the SDK's file name and that their count and paths
 * agree. It also checks that a SendLogs instruction from the gateway makes the SDK upload them
 * zipped.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvirex.gateway.Gateway;
import com.evvirex.sdk.Evvirex;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogFilesTest {
    @Test
    public void logFilesAreKeptAndUploadedOnRequest() throws Exception {
        // A count of 0 can't be applied: the defaults (5 MB over 2 files) take its place.
        assertEquals(Evvirex.InitResult.OK, Sdk.init(",\"MaxLogFilesNum\":0"));
        Sdk.first("KeepAlive");
        Evvirex sdk = Evvirex.getInstance();
        // A zero second argument is passed to setMaxLogFilesSize as well. Debug level is then set
        // so that tagApplication's debug line is written.
        sdk.setMaxLogFilesSize(3000, 0);
        sdk.setLoggingLevel(Evvirex.LogLevel.Debug);
        sdk.tagApplication("Logged", Evvirex.Phase.Start);

        assertEquals(sdk.getLogFiles().length, sdk.getLogFilesCount());
        assertTrue(sdk.getLogFilesCount() >= 1);
        // Indexes run from 0 to count − 1, so asking for the path at index count gives null.
        assertNull(sdk.getLogFilePath(sdk.getLogFilesCount()));
        StringBuilder logs = new StringBuilder();
        for (File file : sdk.getLogFiles()) {
            assertTrue(file.getName().startsWith("EvvirexAgent.log"));
            logs.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }
        assertTrue(logs.toString().contains("DEBUG Evvirex SDK - tagApplication Logged,Start"));

        // requestLogs adds SendLogs to the gateway's next answer only once. from is read before
        // the pass, so await ignores earlier messages.
        Sdk.gateway().requestLogs("upload/logs-1");
        int from = Sdk.gateway().messages().size();
        Sdk.pass("AppEvents");
        Gateway.Message upload = Sdk.gateway().await("Logs", from);
        // The upload path is /Mobile/ followed by the requested URL. The gateway expands the zip
        // body, heading each entry with "== name".
        assertEquals("/Mobile/upload/logs-1", upload.path);
        assertTrue(upload.part("body").contains("== EvvirexLog0.txt"));
        assertTrue(upload.part("body").contains("tagApplication Logged,Start"));
    }
}
