package com.evvirex.sdk.reporter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.evvirex.sdk.Evvirex;
import com.evvirex.sdk.EvvirexLogger;

import java.util.HashMap;

/**
 * This reporter collects information about the mobile (cellular) connection.
 */
public class NetworkEpaReporter implements EpaReporter {
	private static final EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass(NetworkEpaReporter.class.getSimpleName());

	private Context context;
	private ConnectivityManager connectivityManager;
	private TelephonyManager telephonyManager;

	private String operator;
	private String networkType;
	private boolean connected;
	private boolean roaming;

	/**
	 * The device id is not part of this section.
	 */
	public NetworkEpaReporter(Context context, String deviceId) {
		this.context = context;
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private NetworkInfo getMobileNetworkInfo() {
		return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	}

	@Override
	public final synchronized void prepare(boolean fullReport) {
		// Reset first, so a failure below leaves the mobile network reported as not connected.
		connected = false;
		roaming = false;
		networkType = null;
		operator = null;
		try {
			NetworkInfo info = getMobileNetworkInfo();
			if (info != null) {
				connected = info.isConnected();
				roaming = info.isRoaming();
				networkType = info.getSubtypeName();
			}
			if (telephonyManager != null) {
				operator = telephonyManager.getNetworkOperatorName();
			}
		} catch (Exception error) {
			logger.debug("getMobileNetworkInfo: " + error);
		}
	}

	/**
	 * Like the Wi-Fi section, the "Mobile Network" section is filled only in full reports.
	 */
	@Override
	public final synchronized void report(HashMap measurements, boolean fullReport) {
		if (!fullReport) {
			return;
		}
		HashMap<String, String> epa = (HashMap<String, String>) measurements.get("Mobile Network");
		if (epa == null) {
			epa = new HashMap<String, String>();
			measurements.put("Mobile Network", epa);
		}
		epa.put("3.2", connected ? "true" : "false");
		epa.put("3.3", roaming ? "true" : "false");
		if (operator != null && operator.length() > 0) {
			epa.put("3.4", operator);
		}
		if (networkType != null && networkType.length() > 0) {
			epa.put("3.5", networkType);
		}
	}

	/**
	 * Whether the mobile data network is connected now.
	 */
	public final boolean isNetworkReady() {
		try {
			NetworkInfo info = getMobileNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception error) {
			logger.debug("isNetworkReady: " + error);
			return false;
		}
	}

	public final String getDeviceType() {
		return Evvirex.isTablet(context) ? "Tablet" : "Smartphone";
	}
}
