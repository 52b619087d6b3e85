/*
 * Checks the InitResult each way of starting the SDK returns: a missing file, a resource id that
 * can't be loaded, malformed JSON, a valid file, and a value out of range.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;

import com.evvirex.sdk.Evvirex;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigSourcesTest {
    @Test
    public void eachSourceGivesItsResult() throws Exception {
        Sdk.prepareDevice();
        Evvirex sdk = Evvirex.getInstance();
        assertEquals(Evvirex.InitResult.CANNOT_LOAD_CONFIGURATION, sdk.init(Sdk.app(), "/no/such/Evvirex.conf"));
        // A resource id that can't be loaded gives the same result as a missing path.
        assertEquals(Evvirex.InitResult.CANNOT_LOAD_CONFIGURATION, sdk.init(Sdk.app(), 0x7f0b0001));
        // Text cut off in the middle of an object can be read but not parsed, which gives a
        // different result from a missing source.
        assertEquals(Evvirex.InitResult.INVALID_CONFIGURATION_CONTENT, sdk.parseAndInit(Sdk.app(), "{\"Server\":"));

        File file = new File(Sdk.app().getCacheDir(), "shop.conf");
        Files.write(file.toPath(), Sdk.config("").getBytes("UTF-8"));
        // The file holds the configuration Sdk.config builds, and the KeepAlive that follows
        // carries its account.
        assertEquals(Evvirex.InitResult.OK, sdk.init(Sdk.app(), file.getPath()));
        assertEquals("acme", Sdk.first("KeepAlive").param("account"));

        // Bad values fall back to their defaults, with a warning.
        assertEquals(Evvirex.InitResult.CONFIGURATION_LOADED_WITH_WARNINGS,
                sdk.parseAndInit(Sdk.app(), Sdk.config(",\"MaxLogFilesNum\":-1")));
    }
}
