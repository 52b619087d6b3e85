/*
 * Tracks Wi-Fi state and writes it into the shared measurements map. prepare polls WifiManager for
 * enabled and connected state, IP, SSID and an RSSI-based signal level. The constructor also posts
 * a SignalListenerTask to the main looper, whose listener later overwrites signalLevel through
 * setSignalLevel with a cellular value. report only reads the cached fields, so prepare must run
 * first to refresh them; the constructor calls it once. prepare, setSignalLevel and isConnected
 * synchronize on the instance.
 */
package com.evvirex.sdk.reporter;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.evvirex.sdk.EvvirexLogger;

import java.util.HashMap;

/**
 * 
 * This reporter collects information about the wifi connection.
 * 
 *
 */

public class WifiReporter implements EpaReporter {
	
	private WifiManager wifiManager;
	
	private int ipAddress;
	private int signalLevel;

	private String ssid;

	private boolean wifiEnabled;
	private boolean connected;	
	
	final static EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass("WifiEpaReported");


	public WifiReporter(Context context) {
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		new Handler(context.getMainLooper()).post(
                new SignalListenerTask(this, context));
		prepare(false);
	}
	
	@Override
	public final void report(HashMap measurements, boolean sendReport) {
		
		HashMap<String, String> epa = null;
		if (sendReport) {
			epa = (HashMap<String, String>) measurements.get("Mobile Wi-Fi Network");
			if (epa == null) {
				epa = new HashMap<String, String>();
				measurements.put("Mobile Wi-Fi Network", epa);
			}
		}
		
		HashMap<String, String> generic = (HashMap<String, String>) measurements.get("Mobile Generic Attributes");

		if (generic == null) {
			generic = new HashMap<String, String>();
			measurements.put("Mobile Generic Attributes", generic);
		}
		if (this.wifiEnabled && this.connected) {
			generic.put("3.1", "WiFi");
			
			if (sendReport) {
				epa.put("4.3", this.ssid);
				epa.put("4.4", Integer.toString(this.signalLevel));
				
				int ipAddr = this.ipAddress;
				
				// The int holds the address lowest byte first, so bytes are taken from the low
				// end; the final >>> keeps the top byte unsigned.
				String ip = (ipAddr & 0xFF) + "." + ((ipAddr >> 8) & 0xff) + "." + ((ipAddr >> 16) & 0xff) + "." + (ipAddr >>> 24);
				
				generic.put("0.7", ip);
			}
		} else if (sendReport) {
			//If we don't have connection info clean to not let old ones go interrupt
			generic.put("4.3", "");
			// Only the send path without a connection writes these placeholders, so an earlier
			// report's SSID and IP are overwritten.
			generic.put("0.7", "UNKNOWN");
		}

	}

	
	@Override
	public final synchronized void prepare(boolean sendReport) {
		try {
			WifiInfo info;
			synchronized (this) {
				// Initialize the results
				this.wifiEnabled = false;
				this.connected = false;
	
				info = wifiManager.getConnectionInfo();
				this.wifiEnabled = wifiManager.isWifiEnabled();
	
				SupplicantState state = info.getSupplicantState();
				// Any supplicant state outside this list, including association and handshake
				// states, counts as connected.
				if ( state == SupplicantState.DISCONNECTED
	              || state == SupplicantState.DORMANT
	              || state == SupplicantState.INACTIVE
	              || state == SupplicantState.INVALID
	              || state == SupplicantState.SCANNING
	              || state == SupplicantState.UNINITIALIZED ) {
					this.connected = false;
				} else {
					this.connected = true;
				}
			}
			
			// With Wi-Fi disabled, IP and signal level drop to 0; otherwise the RSSI maps to level
			// 0 to 40, and times 5/2 gives 0 to 100, e.g. level 20 gives 50.
			if (this.wifiEnabled) {
				//prepare info for 4.x offset
				this.ipAddress = info.getIpAddress();
				int linkSpeed = info.getLinkSpeed(); //units Mbps
				int rssi = info.getRssi(); //units in dBm - used to get offset 4.4
				//Conversion from 802.11 Level to percentage.
				this.signalLevel = ((WifiManager.calculateSignalLevel(rssi, 41) * 5) / 2);
			} else {
				this.ipAddress = 0;
				this.signalLevel = 0;
			}

			this.ssid = info.getSSID();
		} catch (Exception error) {
			logger.debug("getWifiInfo: " + error);
		}
		
   }
	
	final synchronized void setSignalLevel(int signalStrength) {
		this.signalLevel = signalStrength;
	}

	/**
	 * Is Wifi connected
	 * @return the connected
	 */
	public final boolean isConnected() {
		synchronized (this) {
			return this.connected && this.wifiEnabled;
		}
	}
}
