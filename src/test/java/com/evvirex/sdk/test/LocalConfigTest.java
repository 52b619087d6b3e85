/*
 * Checks that a configuration file in the app's files folder takes the place of the server and
 * account passed to init.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evvirex.gateway.Gateway;
import com.evvirex.sdk.Evvirex;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalConfigTest {
    @Test
    public void aLocalConfigurationWins() throws Exception {
        Sdk.prepareDevice();
        // The file names the test gateway and an ApplicationKey but no AccountKey. init is then
        // given an unreachable server and an account.
        Files.write(Sdk.app().getFileStreamPath(Evvirex.DEFAULT_CONFIGURATION_NAME).toPath(),
                ("{\"Server\":\"" + Sdk.gateway().url() + "\",\"ApplicationKey\":\"app-7\"}").getBytes("UTF-8"));
        Evvirex.getInstance().init(Sdk.app(), "http://elsewhere.invalid", "u", "c", "Shop", "acct-1", false);
        Gateway.Message keepAlive = Sdk.first("KeepAlive");
        // A KeepAlive arriving here at all shows the file's Server was used. It sends the file's
        // app_key and no account.
        assertEquals("app-7", keepAlive.param("app_key"));
        assertNull(keepAlive.param("account"));
    }
}
