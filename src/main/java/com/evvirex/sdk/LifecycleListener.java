/*
 * Follows Activity lifecycle callbacks to tell when the app moves between foreground and
 * background, and keeps the owning ReportWorker up to date. Starting an activity while the worker
 * counts the app as backgrounded records the foreground start time. In ACTIVE mode, after launch
 * metrics exist and a background gap of at least ten seconds, it also gathers activity metrics and
 * crash dumps. Resuming records a navigation breadcrumb and attaches the worker's view-tree
 * listeners. Stopping detaches them, then checks process importance half a second later to confirm
 * a real switch to background. All shared state lives on the worker except the time the app went
 * to background.
 */
package com.evvirex.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.evvirex.sdk.reporter.ActivityEpaReporter;

/**
 * Bound to one ReportWorker, whose fields it reads and writes directly from the main thread while
 * the worker thread also uses them.
 */
final class LifecycleListener implements Application.ActivityLifecycleCallbacks {
	LifecycleListener(ReportWorker worker) {
		owner = worker;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityStarted (Activity activity) {
		ReportWorker.logger.debug("onActivityStarted " + activity.getComponentName() + " mForegroundApp=" + owner.foreground);
		if (!owner.foreground) {
			long systemMs = System.currentTimeMillis();
			owner.foregroundStartTime = systemMs;
			// backgroundSince is set only by the delayed stop check. Example: backgrounded at
			// 100000 ms and started again at 115000 ms gives 15000 ms, which passes the ten-second
			// gate below.
			long backgroundTime = systemMs - backgroundSince;

			// Re-collection needs launchMetricsSent, so nothing is gathered here before the
			// worker's first foreground pass has sent launch metrics. Quick returns under 10000 ms
			// are also skipped.
			if (owner.launchMetricsSent && (backgroundTime >= 1000 * 10)) {
				if (owner.config.getMode() == Configuration.Mode.ACTIVE) {
					ReportWorker.logger.debug("Collecting act metrics");
					owner.reporter.reportWithClasses(owner.eventQueue, new Class[]{ActivityEpaReporter.class}, owner.config.isEnterprise());
					owner.collectCrashDumps();
				}
			}
			if (owner.breadcrumbMonitor != null) {
				owner.breadcrumbMonitor.setForegroundTime(systemMs);
			}
			// Only cleared by the delayed runnable in onActivityStopped, so later starts while
			// already foreground skip this whole block.
			owner.foreground = true;
		}
	}

	@Override
	public void onActivityResumed (final Activity activity) {
		Evvirex.getInstance().setRecentActivity(activity);
		Evvirex.getInstance().reportUIEvent("onActivityResumed", null, new Object[]{activity});
		if (owner.breadcrumbMonitor != null) {
			owner.breadcrumbMonitor.addViewNavigation(activity.getComponentName().getClassName(), System.currentTimeMillis());
		}

		// Listeners are attached only when automatic usage monitoring is on. The same three
		// listener instances from the worker are added to every resumed activity's decor view.
		if (owner.monitorAutomaticUsage) {
			owner.activityTracker.startTicker();
			owner.activityTracker.setForegroundState(true);

			owner.activityTracker.markActivity();
			Window window = activity.getWindow();
			if (window != null) {
				View decorView = window.getDecorView();
				if (decorView != null) {
					ViewTreeObserver observer = decorView.getViewTreeObserver();
					if (observer != null) {
						// Add listeners
						observer.addOnGlobalFocusChangeListener(owner.focusListener);
						observer.addOnScrollChangedListener(owner.scrollListener);
						observer.addOnTouchModeChangeListener(owner.touchModeListener);
					}
				}
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		Evvirex.getInstance().reportUIEvent("onActivityPaused", null, new Object[]{activity});
	}

	@Override
	public void onActivityStopped(final Activity activity) {
		Evvirex.getInstance().reportUIEvent("onActivityStopped", null, new Object[]{activity});

		// A Handler on the main looper makes the delayed check run on the UI thread, in order with
		// the lifecycle callbacks.
		Handler handler = new Handler(owner.appContext.getMainLooper());
		Runnable handleStopWithDelay = new Runnable() {
			@Override
			public void run() {
				ReportWorker.logger.debug("onActivityStopped " + activity.getComponentName() + " mForegroundApp=" + owner.foreground);
				boolean nowForeground = ReportWorker.isAppInForeground();

				// Continues only when the worker still thinks the app is foreground and process
				// importance now says it is not visible. Moving between activities within 500 ms
				// keeps importance visible, so it returns early.
				if (!(owner.foreground && !nowForeground))
					return;

				ReportWorker.logger.debug("onActivityStopped " + activity.getComponentName() + " Detected switch to background");
				owner.foreground = nowForeground;
				// Stored on this listener and read by the next onActivityStarted to measure how
				// long the app stayed in the background.
				backgroundSince = System.currentTimeMillis();
				if (owner.breadcrumbMonitor != null) {
					owner.breadcrumbMonitor.setBackgroundTime(backgroundSince);
				}

				if (owner.config.getMode() == Configuration.Mode.ACTIVE) {
					// Time spent in the foreground, in milliseconds. Example: foreground since
					// 10000 and backgrounded at 70000 gives "60000".
					String duration = String.valueOf(backgroundSince - owner.foregroundStartTime);
					Bundle bundle = new Bundle();
					bundle.putString("Duration", duration);
					EvvirexContext context = new EvvirexContext(owner.eventQueue, Evvirex.getInstance().getAppName(), "SwitchedToBackground", bundle);
					context.setAppEvent(true);
					context.reportTag();
					if (!owner.eventQueue.isEmpty()) {
						// Flags a send only when the tag or other events actually sit in the
						// queue.
						owner.reportPending = true;
					}
					owner.activityTracker.reset();
					owner.activityTracker.setForegroundState(false);
					// Wakes the worker from its sleep. It then sets earlyWake, so its next pass
					// treats the app as foreground and sends the queued tag.
					owner.interrupt();
				}
			}
		};
		handler.postDelayed(handleStopWithDelay, 500);

		// Listeners are removed right away rather than after the delay, so a stopped activity's
		// view tree no longer marks user activity.
		Window window = activity.getWindow();
		if (window != null) {
			View decorView = window.getDecorView();
			if (decorView != null) {
				ViewTreeObserver observer = decorView.getViewTreeObserver();
				if (observer != null) {
					// Remove listeners
					observer.removeOnGlobalFocusChangeListener(owner.focusListener);
					observer.removeOnScrollChangedListener(owner.scrollListener);
					observer.removeOnTouchModeChangeListener(owner.touchModeListener);
				}
			}
		}

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	final ReportWorker owner;
	/**
	 * Wall-clock time of the last detected switch to background. It is zero until the first one.
	 */
	long backgroundSince;
}
