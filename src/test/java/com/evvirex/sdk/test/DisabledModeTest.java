/*
 * Checks that a Disabled mode saved in the SDK's shared preferences stops it from starting. The
 * saved account and server match what Sdk.init configures, and the saved Config wraps a gateway
 * configuration under instructions. After init, the test reads the mode and searches the running
 * threads for a ReportWorker.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.evvirex.sdk.Configuration;
import com.evvirex.sdk.Evvirex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisabledModeTest {
    @Test
    public void aPersistedDisabledModeRefusesTheStart() throws Exception {
        // What an earlier run persisted from the gateway's answer for this account and server.
        Sdk.app().getSharedPreferences("evvirex_sdk.prefs", Context.MODE_PRIVATE).edit()
                .putString("AccountKey", "acme")
                .putString("Server", Sdk.gateway().url())
                .putString("Config", "{\"instructions\":{\"Configuration\":{\"cfg_ver\":\"9\",\"Operational\":{\"Mode\":\"Disabled\"}}}}")
                .commit();
        // Init finds a saved entry for this same account and server and takes its mode before
        // anything is sent.
        Sdk.init("");
        assertEquals(Configuration.Mode.DISABLED, Evvirex.getInstance().getMode());
        // The app's tag calls still return, and nothing is reported.
        Evvirex.getInstance().tagApplication("Checkout", Evvirex.Phase.Start).reportTag();
        Evvirex.getInstance().tagCancelled("Search").reportTag();
        Evvirex.getInstance().tagError("Payment").reportTag();
        // No thread of type ReportWorker may be alive, so nothing is left that could send the tags
        // above.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertEquals(false, thread instanceof com.evvirex.sdk.ReportWorker);
        }
    }
}
