package com.evvirex.sdk.reporter;

import android.content.Context;

import java.util.HashMap;

/**
 * Reports the bytes that the SDK itself sent to the gateway since the previous report.
 */
public class AppEpaReporter implements EpaReporter {
	private static long pendingBytes = 0;

	public AppEpaReporter(Context context) {
		//context is not required
	}

	/**
	 * Called by DcGatewayClient, on whichever thread sends, with each byte count it sends.
	 */
	public static synchronized void addPending(int bytes) {
		pendingBytes += bytes;
	}

	/**
	 * Reads and resets under the lock of addPending, so bytes added meanwhile land in this report
	 * or the next and are never lost.
	 */
	private static synchronized long takePending() {
		long bytes = pendingBytes;
		pendingBytes = 0;
		return bytes;
	}

	@Override
	public final void prepare(boolean fullReport) {
		//nothing to do
	}

	@Override
	public final void report(final HashMap measurements, boolean fullReport) {
		long bytes = takePending();
		// Nothing sent since the last report writes no section.
		if (bytes > 0) {
			HashMap attributes = (HashMap) measurements.get("Mobile Statistics");
			if (attributes == null) {
				attributes = new HashMap();
				measurements.put("Mobile Statistics", attributes);
			}
			// "Snd", as in the HTTP events, holds the bytes sent.
			attributes.put("Snd", Long.toString(bytes));
		}
	}
}
