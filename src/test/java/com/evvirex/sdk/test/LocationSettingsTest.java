/*
 * Checks that location settings given after init become the GPS request the SDK registers. It also
 * checks that a simulated fix shows up in the generic attributes.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;

import com.evvirex.sdk.Evvirex;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationSettingsTest {
    @Test
    public void locationSettingsReachTheLocationReporter() throws Exception {
        // Fine location is granted and GPS is enabled before init, which switches location use on
        // through UseLocation.
        shadowOf(Sdk.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) Sdk.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The members text starts with a comma because Sdk.config appends it after the AccountKey
        // member.
        Sdk.init(",\"UseLocation\":true");
        Sdk.first("KeepAlive");

        // The arguments 5000 and 25 must come back as the single GPS request's interval in
        // milliseconds and minimum distance in meters.
        Evvirex.getInstance().setLocationServices(5000, 25f);
        List<LocationRequest> requests = shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(1, requests.size());
        assertEquals(5000, requests.get(0).getIntervalMillis());
        assertEquals(25f, requests.get(0).getMinUpdateDistanceMeters(), 0f);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        // The fix is reported as "latitude,longitude" text under key 1.1 in the next pass's
        // generic attributes.
        assertEquals("52.52,13.405", Sdk.event(Sdk.pass("AppEvents"), "Mobile Generic Attributes").getString("1.1"));
    }
}
