/*
 * Checks that ConfigParser, which parses its JSON in the constructor and writes into the given
 * Configuration, keeps valid values, replaces invalid ones with defaults while flagging a warning,
 * and derives the account key and server from the keys present.
 */
package com.evvirex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {
    /**
     * The cast selects the constructor that takes an EvvirexLogger while passing no logger.
     */
    private static Configuration config() {
        return new Configuration((EvvirexLogger) null);
    }

    @Test
    public void badValuesFallBackToTheirDefaultsWithAWarning() throws Exception {
        Configuration config = config();
        ConfigParser parser = new ConfigParser(config, "{\"Server\":\"http://gw\",\"MaxLogSize\":-1,"
                + "\"LocationQueryInterval\":\"soon\",\"UseLocation\":\"yes\",\"LogLevel\":9,\"Background\":\"ALL\"}");
        assertTrue(parser.getHadWarnings());
        // Each field below gets its default: -1 as MaxLogSize becomes 2097152 (2 × 1024 × 1024), a
        // non-number interval becomes 900, "yes" is not taken as true, 9 names no log level, and
        // "ALL" names no background mode.
        assertEquals(2097152, config.mMaxLogSize);
        assertEquals(900, config.mLocationQueryInterval);
        assertFalse(config.mUseLocation);
        assertEquals(Evvirex.LogLevel.Info, config.mLogLevel);
        assertEquals(Configuration.BackgroundMode.OFF, config.mBackgroundReports);
    }

    @Test
    public void goodValuesAreTakenWithoutWarning() throws Exception {
        Configuration config = config();
        // Zero is a valid log size, and "TRUE", "minimal" and "warning" are accepted regardless of
        // case, the last being stored as "Warning"; log level 4 maps to Debug.
        ConfigParser parser = new ConfigParser(config, "{\"Server\":\"http://gw\",\"MaxLogSize\":0,"
                + "\"UseLocation\":\"TRUE\",\"LogLevel\":4,\"Background\":\"minimal\",\"MonitorErrorsMinLevel\":\"warning\"}");
        assertFalse(parser.getHadWarnings());
        assertEquals(0, config.mMaxLogSize);
        assertTrue(config.mUseLocation);
        assertEquals(Evvirex.LogLevel.Debug, config.mLogLevel);
        assertEquals(Configuration.BackgroundMode.MINIMAL, config.mBackgroundReports);
        assertEquals("Warning", config.mMonitorErrorsMinLevel);
    }

    @Test
    public void theKeyDecidesTheDefaultServer() throws Exception {
        Configuration withAppKey = config();
        new ConfigParser(withAppKey, "{\"ApplicationKey\":\"k1\"}");
        // An ApplicationKey alone becomes the account key with an "AppKey:" prefix, while an
        // AccountKey wins over it and selects a different default server.
        assertEquals("AppKey:k1", withAppKey.mAccountKey);
        assertEquals("https://mobileapm-epmlb.evvirex.com", withAppKey.mServer);

        Configuration withAccount = config();
        new ConfigParser(withAccount, "{\"AccountKey\":\"acme\",\"ApplicationKey\":\"k1\"}");
        assertEquals("acme", withAccount.mAccountKey);
        assertEquals("https://my-epmlb.evvirex.com", withAccount.mServer);

        Configuration withNone = config();
        new ConfigParser(withNone, "{}");
        assertNull(withNone.mAccountKey);
    }
}
