/*
 * Checks permission queries and that permission requests made before an activity exists are held.
 * Once an activity is set, they are sent together in one request.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.evvirex.sdk.Evvirex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    @Test
    public void requestsWaitForAnActivity() throws Exception {
        Sdk.init("");
        Evvirex sdk = Evvirex.getInstance();
        // INTERNET was granted by prepareDevice inside Sdk.init, while CAMERA was never granted.
        assertTrue(sdk.checkSelfPermission(Manifest.permission.INTERNET));
        assertFalse(sdk.checkSelfPermission(Manifest.permission.CAMERA));

        // The SDK asked for GET_ACCOUNTS at init; with no activity both requests wait.
        sdk.requestPermissions(new String[]{Manifest.permission.CAMERA});
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Setting the activity flushes the queued requests: GET_ACCOUNTS from init first, then
        // CAMERA, in one call.
        sdk.setRecentActivity(activity);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(610304540, request.requestCode);

        // With an activity known, a new request goes out at once on its own, because nothing is
        // left queued.
        sdk.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS});
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
