/*
 * Turns each telephony signal strength callback into a 0 to 100 value and stores it in the Wi-Fi
 * reporter through the task's reporter field.
 */
package com.evvirex.sdk.reporter;

import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * 
 * Signal strength listener.
 * 
 *
 */
final class SignalStrengthListener extends PhoneStateListener {
	
	private SignalListenerTask task;

	SignalStrengthListener(SignalListenerTask task) {
		this.task = task;
	}
	
    public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
    	int strength = 100;
    	if (signalStrength.isGsm()) {
    		strength = signalStrength.getGsmSignalStrength();
    		// GSM levels 0 to 31 scale by 3.22, so 31 gives 99; any other value, such as 99 for
    		// unknown, becomes 100.
    		if (0 <= strength && strength <= 31) { 
    			//Conversion from gsm level to percentage, 0-31 are the valid levels
    			strength = (int)(strength * 3.22d);
    		} else {
    			strength = 100;
    		}
    	} else {

    		int rssi = signalStrength.getCdmaDbm();
    		//Conversion from 802.11 Level to percentage.
			strength = ((((WifiManager.calculateSignalLevel(rssi, 41) * 5) / 2)));
    	}
    	task.reporter.setSignalLevel(strength);
    }
};
