package com.evvirex.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks user-active time, foreground time and main-thread time not covered by ticker runs. All
 * time values are elapsedRealtime milliseconds stored as int.
 */
public class UserActivityTracker {

	private long sessionStartTime;
	private long lastActivityTime;
	private long lastCheckTime;
	private int activeTime;
	/**
	 * A mark counts as activity until 2 minutes later.
	 */
	private int timeoutMs = 2 * 60 * 1000;
	private long foregroundSince;
	private int foregroundTime;

	private WeakHashMap activeObjects = new WeakHashMap();
	private long objectsStartTime;
	private int pendingTime;

	private TickCounter ticker = new TickCounter();

	/**
	 * Posts a tick every 200 ms on the main looper; ticks that fail to arrive measure how long
	 * that looper was busy.
	 */
	final class TickCounter {
		private AtomicInteger tickCount = new AtomicInteger(0);
		private long lastTickTime = 0;
		private boolean paused = false;
		private Handler handler = null;
		private Runnable tickRunnable = new Runnable() {
			@Override
			public void run() {
				tickCount.incrementAndGet();
				if (handler != null) {
					handler.postDelayed(tickRunnable, 200);
				}
			}
		};

		public TickCounter() {
		}

		private void resetTicks() {
			tickCount.set(0);
			lastTickTime = SystemClock.elapsedRealtime();
		}

		public synchronized void start() {
			if (handler != null) {
				return;
			}
			handler = new Handler(Looper.getMainLooper());
			handler.post(tickRunnable);
			resetTicks();
		}

		public synchronized void stop() {
			if (handler != null) {
				handler.removeCallbacks(tickRunnable);
				handler = null;
			}
			resume();
		}

		public synchronized int takeElapsedTicks(boolean pause) {
			int ms = 0;
			if (handler != null && lastTickTime != 0 && !paused) {
				// expected ticks minus counted ticks: time in which the main looper did not run the ticker
				int elapsedMs = (int) (SystemClock.elapsedRealtime() - lastTickTime);
				int elapsedTicks = elapsedMs / 200;
				int newTicks = elapsedTicks - tickCount.get();
				if (newTicks < 0) {
					// shall not happen but just in case - it should be non-negative
					newTicks = 0;
				}
				// e.g. 1000 ms elapsed with 3 ticks counted gives (5 - 3) * 200 = 400 ms.
				ms = newTicks * 200;
			}
			resetTicks();
			if (pause) {
				// Once paused, results stay 0 until resume() clears the flag.
				paused = pause;
			}
			return ms;
		}

		public void resume() {
			paused = false;
			resetTicks();
		}

		@Override
		protected void finalize() throws Throwable {
			stop();
			super.finalize();
		}
	}

	public synchronized final void startTicker() {
		ticker.start();
	}

	public synchronized final void reset() {
		// save all pending time for next transaction
		pendingTime = consumePendingTime();

		activeObjects.clear();
		// stop the tick counter
		ticker.stop();
	}

	public synchronized final void setTimeoutMs(int timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	/**
	 * e.g. timeout 120000, last activity 10000, last check 50000, session start 5000: the idle gap
	 * adds 10000 + 120000 - 50000 = 80000.
	 */
	public synchronized final void markActivity() {
		long now = SystemClock.elapsedRealtime();
		if (lastActivityTime < now - timeoutMs) {
			// activity was idle

			if (lastActivityTime > 0 && lastActivityTime + timeoutMs > lastCheckTime) {
				// previous session was still active after the last check

				if (sessionStartTime < lastCheckTime) {
					// session started before period start
					activeTime += lastActivityTime + timeoutMs - lastCheckTime;
				} else {
					// session started after period start
					activeTime += lastActivityTime + timeoutMs - sessionStartTime;
				}
			}

			// start new session
			sessionStartTime = now;
		}

		lastActivityTime = now;
	}

	/**
	 * Return amount of active time since previous call.
	 * If user is inactive, return only time, when user was active
	 *
	 * @return active time since previous call in ms
	 */
	public synchronized final int consumeActiveTime() {
		long now = SystemClock.elapsedRealtime();

		// Only the span after the later of the last check and session start is added, so no
		// interval is counted twice.
		if (lastActivityTime > now - timeoutMs) {
			// we still have activity
			if (sessionStartTime < lastCheckTime) {
				// session started before last check
				activeTime += now - lastCheckTime;
			} else {
				// session started after last check
				activeTime += now - sessionStartTime;
			}
		} else {
			// we are idle
			if (lastActivityTime != 0 && lastActivityTime + timeoutMs > lastCheckTime) {
				// user was active in the last period of time
				if (sessionStartTime < lastCheckTime) {
					// session started before the last period
					activeTime += lastActivityTime + timeoutMs - lastCheckTime;
				} else {
					// session started in the middle of the last period
					activeTime += lastActivityTime + timeoutMs - sessionStartTime;
				}
			}
		}

		int retVal = activeTime;
		activeTime = 0;

		// Counting starts at the later of foregroundSince and the last check, because earlier time
		// was already added at that check.
		if (foregroundSince > 0) {
			if (foregroundSince > lastCheckTime) {
				foregroundTime += now - foregroundSince;
			} else if (lastCheckTime > 0) {
				foregroundTime += now - lastCheckTime;
			}
		}

		lastCheckTime = now;

		return retVal;
	}

	public synchronized final void setForegroundState(boolean foreground) {
		// Repeated calls with the same state change nothing.
		if (foregroundSince == 0) {
			if (foreground) {
				foregroundSince = SystemClock.elapsedRealtime();
			}
		} else if (!foreground) {
			long now = SystemClock.elapsedRealtime();
			if (foregroundSince > lastCheckTime) {
				foregroundTime += now - foregroundSince;
			} else if (lastCheckTime > 0) {
				foregroundTime += now - lastCheckTime;
			}
			foregroundSince = 0;
		}
	}

	public synchronized final int consumeForegroundTime() {
		int retVal = foregroundTime;
		foregroundTime = 0;

		return retVal;
	}

	public synchronized final void addActiveObject(Object obj, boolean resetTicker) {
		// objectsStartTime is set only by the first object, so overlapping objects share one span.
		if (activeObjects.isEmpty()) {
			objectsStartTime = SystemClock.elapsedRealtime();
		}
		// Each add counts, so an object added twice stays active until it is removed twice.
		Integer count = (Integer) activeObjects.get(obj);
		activeObjects.put(obj, count == null ? 1 : count + 1);

		// Ticker time is banked and then frozen while objects are active, so their span is not
		// counted twice.
		pendingTime += ticker.takeElapsedTicks(true);
	}

	public synchronized final void removeActiveObject(Object obj) {
		Integer counter = (Integer) activeObjects.get(obj);
		if (counter == null) {
			return;
		} else if (counter > 0) {
			counter--;
		}
		// Once the map is empty, the whole object span becomes pending and the ticker resumes.
		if (counter == 0) {
			activeObjects.remove(obj);
		} else {
			activeObjects.put(obj, counter);
		}

		if (activeObjects.isEmpty()) {
			long now = SystemClock.elapsedRealtime();
			int elapsedMs = (int) (now - objectsStartTime);
			// it shall never be < 0, but just in case
			if (elapsedMs > 0) {
				pendingTime += elapsedMs;
			}

			ticker.resume();
		}
	}

	public synchronized final int consumePendingTime() {
		int retVal = pendingTime;
		// The start time moves to now, so the next call counts only the time after this one.
		if (!activeObjects.isEmpty()) {
			long now = SystemClock.elapsedRealtime();
			retVal += now - objectsStartTime;
			objectsStartTime = now;
		} else {
			retVal += ticker.takeElapsedTicks(false);

			ticker.resume();
		}
		pendingTime = 0;

		return retVal;
	}

	/**
	 * The same amount is added to active, pending and foreground totals.
	 */
	public synchronized final void addTime(int time) {
		activeTime += time;
		pendingTime += time;
		foregroundTime += time;
	}
}
