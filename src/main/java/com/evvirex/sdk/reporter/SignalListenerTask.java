/*
 * Registers a signal strength listener with the telephony service when run, so the Wi-Fi reporter
 * gets signal updates; the constructor only stores the reporter and context. Any failure, such as
 * an unavailable telephony service, is logged and dropped.
 */
package com.evvirex.sdk.reporter;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * 
 * Task to listen for signal strength change.
 * 
 *
 */
final class SignalListenerTask implements Runnable {
	
	private Context context;
	final WifiReporter reporter;


	SignalListenerTask(WifiReporter wifiEpaReporter, Context context) {
		this.reporter = wifiEpaReporter;
		this.context = context;
    }

	@Override
	public final void run() {
		try {
	        SignalStrengthListener listener = new SignalStrengthListener(this);	       
	        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	        telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		} catch (Exception error) {
			WifiReporter.logger.debug("monitorSignalStrengh: " + error);
		}
    }

}
