/*
 * Checks that a run of failed sends makes the report worker dormant, and that events queued
 * meanwhile are not sent afterwards.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertNull;

import com.evvirex.gateway.Gateway;
import com.evvirex.sdk.Evvirex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DormancyTest {
    @Test
    public void fourFailedSendsMakeTheWorkerDormant() throws Exception {
        Sdk.init(Sdk.ALL_EVENTS);
        Sdk.first("KeepAlive");
        Gateway gateway = Sdk.gateway();
        // While failing is set, the test gateway rejects what the SDK sends.
        gateway.setFailing(true);
        Evvirex.getInstance().tagApplication("Lost", Evvirex.Phase.Start).reportTag();
        // Three failures keep the worker sending events; the fourth makes it dormant.
        for (int i = 0; i < 4; i++) {
            Sdk.pass("AppEvents");
        }
        gateway.setFailing(false);
        // After the failures, the next message awaited is a KeepAlive rather than AppEvents.
        Sdk.pass("KeepAlive");
        // The Lost tag, reported before the failures, never reaches the gateway.
        assertNull(Sdk.event(Sdk.pass("AppEvents"), "Lost"));
    }
}
