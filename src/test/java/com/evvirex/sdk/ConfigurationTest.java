/*
 * Checks how Configuration persists the gateway's configuration answer between starts. The answer
 * is reused only for the same account key and server, and a stored Disabled mode makes initialize
 * return false for that account. An answer with an unchanged cfg_ver is ignored.
 */
package com.evvirex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    private static final String SERVER = "http://gw.test";

    /** A configuration as a new start of the SDK makes it; the parser sets the key first. */
    private static Configuration start(String accountKey) {
        Context context = RuntimeEnvironment.getApplication();
        Configuration config = new Configuration(new EvvirexLogger(context));
        config.mAccountKey = accountKey;
        config.initialize(context, SERVER, accountKey, false);
        return config;
    }

    /**
     * Builds an answer whose KeepAliveInterval is 2; "more" is spliced in beside Configuration
     * inside instructions, for example a SendLogs block.
     */
    private static String answer(String cfgVer, String mode, String more) {
        return "{\"instructions\":{\"Configuration\":{\"cfg_ver\":\"" + cfgVer + "\",\"Operational\":{\"Mode\":\""
                + mode + "\"},\"General\":{\"KeepAliveInterval\":2}}" + more + "}}";
    }

    @Test
    public void theAnswerIsPersistedForTheSameAccountAndServer() {
        start("acme").parseConfiguration(answer("5", "Stopped", ",\"SendLogs\":{\"sendLogsURL\":\"up\"}"), true);

        Configuration next = start("acme");
        assertEquals(Configuration.Mode.STOPPED, next.getMode());
        assertEquals("5", next.getVersion());
        // A KeepAliveInterval of 2 reads back as 120000, so the stored value is the given one
        // times 60000.
        assertEquals(120000, next.getKeepAliveInterval());
        // One-shot instructions are not replayed at the next start.
        assertNull(next.getSendLogsUrl());

        Configuration otherAccount = start("other");
        // A different account key sees none of the persisted answer: it gets the default ACTIVE
        // mode and an empty version.
        assertEquals(Configuration.Mode.ACTIVE, otherAccount.getMode());
        assertEquals("", otherAccount.getVersion());
    }

    @Test
    public void aPersistedDisabledModeRefusesTheSameAccountOnly() {
        start("acme").parseConfiguration(answer("6", "Disabled", ""), true);
        Context context = RuntimeEnvironment.getApplication();
        // Fresh instances that skip start() show that the refusal comes from the persisted answer,
        // and that it applies only to "acme".
        assertFalse(new Configuration(new EvvirexLogger(context)).initialize(context, SERVER, "acme", false));
        assertTrue(new Configuration(new EvvirexLogger(context)).initialize(context, SERVER, "other", false));
    }

    @Test
    public void theSameVersionChangesNothing() {
        Configuration config = start("acme");
        config.parseConfiguration(answer("7", "Active", ""), true);
        // The second answer repeats cfg_ver 7, so its Stopped mode is never applied.
        config.parseConfiguration(answer("7", "Stopped", ""), true);
        assertEquals(Configuration.Mode.ACTIVE, config.getMode());
    }
}
