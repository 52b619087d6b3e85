package com.evvirex.sdk.reporter;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.evvirex.sdk.Evvirex;
import com.evvirex.sdk.EvvirexLogger;

import java.util.HashMap;

/**
 * This reporter puts the last known location of the device into the generic attributes.
 */
public class LocationEpaReporter implements EpaReporter {
	private static final EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass(LocationEpaReporter.class.getSimpleName());

	private LocationManager locationManager;
	private volatile Location location;

	private LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location newLocation) {
			location = newLocation;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Requests the location permission if it is not held; without it the lookups below fail and
	 * are only logged.
	 */
	public LocationEpaReporter(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		final Evvirex instance = Evvirex.getInstance();

		if (!instance.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
			instance.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
		}
	}

	/**
	 * (Re)registers for updates from every enabled provider, on the main looper.
	 */
	public final void setLocationUpdateParams(long minTime, float minDistance) {
		try {
			locationManager.removeUpdates(listener);
			for (String provider : locationManager.getProviders(true)) {
				locationManager.requestLocationUpdates(provider, minTime, minDistance, listener, Looper.getMainLooper());
			}
		} catch (Exception error) {
			logger.debug("setLocationUpdateParams: " + error);
		}
	}

	/**
	 * Keeps the newest of the last update and the providers' last known locations.
	 */
	@Override
	public final void prepare(boolean fullReport) {
		try {
			Location newest = location;
			for (String provider : locationManager.getProviders(true)) {
				Location known = locationManager.getLastKnownLocation(provider);
				if (known != null && (newest == null || known.getTime() > newest.getTime())) {
					newest = known;
				}
			}
			location = newest;
		} catch (Exception error) {
			logger.debug("getLastKnownLocation: " + error);
		}
	}

	@Override
	public final void report(final HashMap measurements, boolean fullReport) {
		Location last = location;
		if (last == null) {
			return;
		}
		HashMap attributes = (HashMap) measurements.get("Mobile Generic Attributes");
		if (attributes == null) {
			attributes = new HashMap();
			measurements.put("Mobile Generic Attributes", attributes);
		}
		// "latitude,longitude", for example "52.52,13.405".
		attributes.put("1.1", last.getLatitude() + "," + last.getLongitude());
	}
}
