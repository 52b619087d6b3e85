/*
 * Runs the SDK's reporting loop on its own thread as a state machine over DISCONNECTED, ACTIVE,
 * STOPPED, DORMANT and DISABLED. Each pass sends a keep-alive or, when ACTIVE, gathers metrics
 * into the event queue and sends them with crash-dump signatures and breadcrumb references read
 * from dump files. After each pass it backs off on failures and applies the server response to the
 * shared Configuration. Replies can switch modes, toggle crash, breadcrumb and network monitoring,
 * request logs or a handshake, and start a CrashDumpUploader thread. LifecycleListener and the
 * view-tree listeners share its foreground flags and activity tracker, and interrupt it to wake it
 * early.
 */
package com.evvirex.sdk;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.evvirex.sdk.http.NetworkMonitor;
import com.evvirex.sdk.reporter.CrashEpaReporter;
import com.evvirex.sdk.reporter.LaunchEpaReporter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public final class ReportWorker extends Thread {
	EventQueue eventQueue;
	/**
	 * Throwaway queue for error reports taken while backgrounded with background reports OFF; it
	 * is cleared right after, so those reports are never sent.
	 */
	private EventQueue backgroundQueue;
	MetricsCollector reporter;
	Context appContext;
	private DcGatewayClient sender;
	private String deviceId;
	/**
	 * Consecutive failed keep-alives or sends; any success resets it to zero. It drives both the
	 * one-minute-then-doubling backoff and the move to DORMANT.
	 */
	private int failureCount;
	/**
	 * How long the loop sleeps after a pass, minus the time the pass itself took.
	 */
	private long nextWaitMs;
	Configuration config;
	private WorkerState state;
	private String serverResponse;
	/**
	 * Signatures found by collectCrashDumps and sent with the next batch. They are cleared after a
	 * failed send, or after applyServerConfig passes them to an uploader.
	 */
	private String[] crashDumpSignatures;
	private String breadcrumbsJson;
	private CrashHandler crashMonitor;
	BreadcrumbsManager breadcrumbMonitor;
	/**
	 * Holds the running CrashDumpUploader, or null. It is set before the uploader starts and reset
	 * by the uploader when it finishes.
	 */
	private AtomicReference uploaderRef = new AtomicReference();
	/**
	 * Set by the first ACTIVE pass in the foreground; LifecycleListener also checks it before
	 * re-collecting activity metrics.
	 */
	boolean launchMetricsSent;
	boolean foreground = false;
	/**
	 * updateMetricsPending makes a pass gather metrics into the queue; reportPending makes it send
	 * the queue.
	 */
	private boolean updateMetricsPending;
	boolean reportPending;
	long foregroundStartTime = 0L;
	UserActivityTracker activityTracker = new UserActivityTracker();
	boolean monitorAutomaticUsage;
	/**
	 * Guards NetworkMonitor.start; enterState resets it on DISABLED so a later activation starts
	 * monitoring again.
	 */
	private boolean networkMonitorStarted;

	private static enum WorkerState {
		DISCONNECTED, ACTIVE, STOPPED, DORMANT, DISABLED;

		public static ReportWorker.WorkerState[] getAll() {
			return ReportWorker.WorkerState.values().clone();
		}
	}

	static final EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass("Worker");

	/**
	 * Starts DISCONNECTED, so the first pass sends a keep-alive before any metrics. The foreground
	 * flag starts from process importance rather than from lifecycle events.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public ReportWorker(Context appContext, EventQueue queue, MetricsCollector reporter,
			DcGatewayClient sender, Configuration configData, String deviceId) {
		this.appContext = appContext;
		this.reporter = reporter;
		this.eventQueue = queue;
		this.backgroundQueue = new EventQueue();
		this.sender = sender;
		this.deviceId = deviceId;
		failureCount = 0;
		nextWaitMs = 0;
		config = configData;
		state = WorkerState.DISCONNECTED;
		breadcrumbMonitor = new BreadcrumbsManager(this.appContext, false);
		crashMonitor = new CrashHandler(this.appContext, breadcrumbMonitor, false);

		monitorAutomaticUsage = configData.mMonitorAutomaticUsage;
		foreground = isAppInForeground();
		logger.debug("Application is in " + (foreground ? "foreground" : "background"));
		if (foreground) {
			foregroundStartTime = System.currentTimeMillis();
			if (monitorAutomaticUsage) {
				// The configured idle time is multiplied by 1000 to give the tracker a timeout in
				// milliseconds.
				activityTracker.setTimeoutMs(configData.mMaxUserIdleTime * 1000);
				activityTracker.startTicker();
				activityTracker.setForegroundState(true);

				Handler handler = new Handler(this.appContext.getMainLooper());
				Runnable addLaunchTimeToForeground = new Runnable() {
					@Override
					public void run() {
						long launchTime = Evvirex.getInstance().getLaunchTime();
						logger.debug("Process was created " + launchTime + "ms ago");
						activityTracker.addTime((int) launchTime);
					}
				};
				// Posted at the front of the main queue so the process launch time is credited to
				// the tracker before other queued main-thread work.
				handler.postAtFrontOfQueue(addLaunchTimeToForeground);
			}
		}

		// Lifecycle callbacks are available only on an Application. Otherwise the stop check never
		// runs, and foreground stays true for the life of the worker.
		if (this.appContext instanceof Application) {
			((Application) this.appContext).registerActivityLifecycleCallbacks(new LifecycleListener(this));
		} else {
			logger.error("Cannot receive ActivityLifecycleCallbacks, app is considered in the foreground (mAppContext = " + this.appContext + ')');
			foreground = true;
		}
	}

	@Override
	public void run() {
		if (state != WorkerState.DISABLED) {
			// Estimates process start as current wall time minus the CPU time the process has used
			// so far.
			long startTime = (System.currentTimeMillis() - Process.getElapsedCpuTime());
			breadcrumbMonitor.setLaunchTime(startTime);
		}
		// Set when the sleep is interrupted, so the following ACTIVE pass counts as foreground
		// even if importance says background.
		boolean earlyWake = false;
		while (state != WorkerState.DISABLED) {
			// Start of the pass, used at the end to shorten the sleep by the time the pass took.
			long lastTimestamp = SystemClock.elapsedRealtime();
			try {
				switch (state) {
					case DISCONNECTED:
						sendKeepAlive();
						break;
					case ACTIVE:
						Configuration.BackgroundMode backgroundMode = Evvirex.getInstance().getBackgroundReports();
						boolean inBackground = !isAppInForeground() && !earlyWake;
						logger.debug("Application is in " + (inBackground ? "background" : "foreground"));
						if (reporter.isMonitorErrors()) {
							// With background reports OFF, error reports go to the throwaway queue
							// while backgrounded. Otherwise they join the main queue.
							if (inBackground && backgroundMode == Configuration.BackgroundMode.OFF) {
								reporter.reportBackground(backgroundQueue, config.isEnterprise());
								backgroundQueue.clear();
							} else {
								reporter.reportBackground(eventQueue, config.isEnterprise());
							}

						}
						// The first foreground iteration collects the launch metrics
						if (!launchMetricsSent && !inBackground) {
							logger.debug("Collecting launch metrics");
							reporter.reportWithClasses(eventQueue,
									new Class[] { LaunchEpaReporter.class }, config.isEnterprise());
							collectCrashDumps();
							updateMetricsPending = true;
							reportPending = true;

							launchMetricsSent = true;
						} else if (inBackground) {
							// MINIMAL schedules a send only for significant events or pending
							// crashes, and ALL always does. No case matches OFF, so nothing is
							// scheduled.
							switch (backgroundMode) {
								case MINIMAL:
									if (eventQueue.hasSignificant()
											|| CrashEpaReporter.hasPendingCrashes()) {
										updateMetricsPending = true;
										reportPending = true;
									}
									break;

								case ALL:
									updateMetricsPending = true;
									reportPending = true;
									break;
							}
						} else if (config.isEnterprise() || !eventQueue.isEmpty() || CrashEpaReporter.hasPendingCrashes()) {
							updateMetricsPending = true;
							reportPending = true;
						}

						if (updateMetricsPending) {
							logger.debug("Updating metrics");

							if (monitorAutomaticUsage) {
								// Usage totals from the tracker are handed to the collector before
								// the metrics report, so they travel in the same batch.
								reporter.addUsageTimes(
										activityTracker.consumeActiveTime(),
										activityTracker.consumePendingTime(),
										activityTracker.consumeForegroundTime());
							}
							reporter.report(eventQueue, config.isEnterprise());
							// Collected again after reporting so the signatures and breadcrumbs
							// sent reflect dumps present at this moment.
							collectCrashDumps();

							updateMetricsPending = false;
						}

						if (reportPending) {
							try {
								if (crashDumpSignatures != null) {
									logger.debug("Reporting crash dump signatures to server:\n" + crashDumpSignatures);
								}
								serverResponse = eventQueue.send(sender, deviceId, config.getVersion(), crashDumpSignatures, breadcrumbsJson);
								failureCount = 0;
							} catch (Exception e) {
								// On failure, signatures and breadcrumbs are dropped and rebuilt
								// by the next collectCrashDumps. reportPending is cleared either
								// way, so a retry needs a later pass to schedule it again.
								serverResponse = null;
								crashDumpSignatures = null;
								breadcrumbsJson = null;
								++failureCount;
								logger.info("Send failed; failure counter now is " + failureCount);
							}
							reportPending = false;
						}

						break;
					case STOPPED:
						sendKeepAlive();
						break;
					case DORMANT:
						sendKeepAlive();
						break;
					default:
						logger.warn("Unexpected worker state: " + state.ordinal());
						break;
				}

				// Backoff example: failures 1 and 2 wait 60000 ms. Failure 3 doubles to 120000 and
				// failure 4 to 240000, also entering DORMANT. Doubling continues to 1920000 ms (32
				// minutes) and stops there because the value is no longer below the cap.
				if (failureCount > 0) {
						/*
						 * If we have had consecutive connection errors we enter
						 * the dormancy state. This only happens if we have
						 * failed more than three times.
						 */
					if (state == WorkerState.DISCONNECTED || state == WorkerState.ACTIVE) {
						if (failureCount > 3) {
							enterState(WorkerState.DORMANT);
						}
					}
						/*
						 * Select new timeout value: one minute for the first
						 * failures, then doubled up to 32 minutes.
						 */
					if (this.failureCount < 3) {
						nextWaitMs = 1000 * 60;
					} else if (nextWaitMs < 1000 * 60 * 32) {
						nextWaitMs <<= 1;
					}
				} else {
					/*
					 * Upon receiving a server response in a DISCONNECTED or
					 * DORMANT state, we determine the new state based on the
					 * server's mode value.
					 */

					if (config.getMode() == Configuration.Mode.STOPPED) {
						// Success waits the configured keep-alive interval in STOPPED mode and one
						// minute otherwise.
						nextWaitMs = config.getKeepAliveInterval();
					} else {
						nextWaitMs = 1000 * 60;
					}

					// The mode checked here comes from responses applied in earlier passes, since
					// this pass's reply is parsed just below. ACTIVE and STOPPED states change
					// mode through applyServerConfig instead.
					if (state == WorkerState.DISCONNECTED || state == WorkerState.DORMANT) {
						switch (config.getMode()) {
							case ACTIVE:
								if (CrashEpaReporter.hasPendingCrashes()) {
									// Pending crashes make the next pass run without sleeping, so
									// they are sent straight after activation.
									nextWaitMs = 0;
								}

								enterActiveState();
								break;
							case STOPPED:
								enterState(WorkerState.STOPPED);
								break;
							case DISABLED:
								enterState(WorkerState.DISABLED);
								break;
						}
					}
				}
				logger.debug(String.format("selectNewState: state=%s timeout=%d", state, nextWaitMs));

				/*
				 * Apply any server response to the configuration.
				 */
				applyServerConfig();

				/*
				 * Handle "sendhandshake" request from the Configuration
				 * parameters contained in serverResponse.
				 */
				if (config != null && config.getSendHandshake()) {
					logger.debug("Server requested handshake");
					// The handshake reply is parsed straight away by a second applyServerConfig
					// call, before the flag is cleared.
					serverResponse = sendGenericMetrics();
					applyServerConfig();
					config.clearSendHandshake();
				}

				earlyWake = false;

				long currentTimestamp = SystemClock.elapsedRealtime();
				// Example: nextWaitMs 60000 and a pass lasting 2500 ms sleeps 57500. A pass longer
				// than nextWaitMs sleeps 0.
				long deltaMs = (nextWaitMs < (currentTimestamp - lastTimestamp)) ? 0 : nextWaitMs - (currentTimestamp - lastTimestamp);
				logger.debug("Sleeping " + deltaMs);
				sleep(deltaMs);
			} catch (InterruptedException e) {
				// An interrupt, such as LifecycleListener's after a switch to background, skips
				// the rest of the sleep and runs the next pass at once with earlyWake set.
				logger.debug("Sleep was interrupted");
				earlyWake = true;
			} catch (Exception e) {
				// Other exceptions are logged and the loop continues. If thrown before the sleep,
				// the next pass starts without waiting.
				logger.debug("run:" + e);
			}
		}
	}

	public boolean addBreadcrumb(String tag) {
		return breadcrumbMonitor.addBreadcrumb("Tag", tag);
	}

	/**
	 * Builds {"crash": signature, "breadcrumb": "<Hash>-<Timestamp>"} from a dump file, or returns
	 * null when the Breadcrumbs, Hash or Timestamp keys are missing. Example: Hash "ab12" and
	 * Timestamp 12345 give "ab12-12345", which the uploader later splits on '-' to find files by
	 * timestamp.
	 */
	private static JSONObject buildBreadcrumbJson(String signature, String dumpFilePath) {
		JSONObject retObject = null;
		JSONObject dumpFileBody = CrashHandler.readJsonFile(dumpFilePath);
		try {
			JSONObject breadcrumbsJsonObject = dumpFileBody.getJSONObject("Breadcrumbs");
			Long launchTimestamp = dumpFileBody.getLong("Timestamp");
			String hash = breadcrumbsJsonObject.getString("Hash");
			retObject = new JSONObject();
			retObject.put("crash", signature);
			retObject.put("breadcrumb", hash + '-' + launchTimestamp.toString());
		} catch (JSONException e) {
			logger.info("getBreadcrumbsJSON failed; Failed to get Breadcrumbs Hash for <" + dumpFilePath + '>');
		}
		return retObject;
	}

	/**
	 * A signature is the file name up to the first '_'. The TreeSet removes duplicates and sorts,
	 * so "B2_x", "A1_y" and "A1_z" give ["A1", "B2"]. Both results are null when there is nothing
	 * to report.
	 */
	final void collectCrashDumps() {
		File baseDir = Evvirex.getInstance().GetBaseDir();
		File[] dumpFiles = baseDir.listFiles(dumpFileFilter);
		JSONArray breadcrumbJSONArray = new JSONArray();
		Set<String> newSignatures = new TreeSet<String>();
		for (File dumpFile : dumpFiles) {
			String fileName = dumpFile.getName();
			int signatureNameLen = fileName.indexOf('_');
			String signature = fileName.substring(0, signatureNameLen);
			newSignatures.add(signature);
			JSONObject breadcrumbJSON = ReportWorker.buildBreadcrumbJson(
					signature, dumpFile.getAbsolutePath());
			if (breadcrumbJSON != null) {
				breadcrumbJSONArray.put(breadcrumbJSON);
			}
		}
		if (!newSignatures.isEmpty()) {
			crashDumpSignatures = newSignatures.toArray(new String[newSignatures.size()]);
		} else {
			crashDumpSignatures = null;
		}
		if (breadcrumbJSONArray.length() > 0) {
			breadcrumbsJson = breadcrumbJSONArray.toString();
		} else {
			breadcrumbsJson = null;
		}
	}

	/**
	 * Used in every state except ACTIVE. Its outcome alone sets failureCount and the response for
	 * that pass.
	 */
	private void sendKeepAlive() {
		try {
			serverResponse = sender.sendKeepAlive(deviceId, config.getVersion());
			failureCount = 0;
		} catch (Exception e) {
			serverResponse = null;
			++failureCount;
			logger.info("KeepAlive failed; failure counter: " + failureCount);
		}
	}

	/**
	 * Crash and breadcrumb monitors start only if the configuration allows them; the state becomes
	 * ACTIVE either way.
	 */
	private void enterActiveState() {
		logger.info("Entering state " + WorkerState.ACTIVE);
		state = WorkerState.ACTIVE;
		if (config.mAllowMonitorCrash) {
			crashMonitor.install();
		}
		if (config.mAllowMonitorBreadcrumbs) {
			breadcrumbMonitor.start();
		}

		// Started once: a second start would wrap the hooks again and report each request twice.
		if (!networkMonitorStarted) {
			networkMonitorStarted = true;
			NetworkMonitor.start(Evvirex.getInstance(), config.mAllowMonitorApacheHttpClient, config.mAllowMonitorHttpURLConnection);
		}
	}

	/**
	 * Every transition through here drops queued events. DISABLED also tears down the monitors,
	 * which ends the run loop after this pass.
	 */
	private void enterState(WorkerState newState) {
		logger.info("Entering state " + newState);

		if (newState == WorkerState.DISABLED) {
			crashMonitor.uninstall();
			breadcrumbMonitor.stop();

			NetworkMonitor.stop();
			networkMonitorStarted = false;

			Log.w(Evvirex.TAG, Evvirex.ERROR_SERVER_DISABLED_SDK);
		}

		if (!eventQueue.isEmpty()) {
			logger.debug("Dropping events from queue");
			eventQueue.clear();
		}
		state = newState;
	}

	private void applyServerConfig() {
		/*
		 * Take a local snapshot of the config object prior to applying the
		 * server response.
		 */
		Configuration oldConfig = new Configuration(config);
		oldConfig.getLogLevel();

		/* If there is a server response, parse it into the config object. */
		if (serverResponse != null && serverResponse.length() > 0) {
			// The old reference is kept so a replaced filter object can be detected after parsing.
			JSONObject oldHttpFilters = config.mHttpFilters;

			logger.debug("Will parse configuration from Server");
			config.parseConfiguration(serverResponse, true);
			if (config.mDeviceName != null) {
				reporter.setDeviceName(config.mDeviceName);
			}

			if (!Evvirex.getInstance().isConnectedMessagePrompted()) {
				logger.info(String.format(Evvirex.EVVIREX_MSG_SUCCESSFULLY_CONNECTED, config.getMode().toString()));
				Log.i(Evvirex.TAG, String.format(Evvirex.EVVIREX_MSG_SUCCESSFULLY_CONNECTED, config.getMode().toString()));
				Evvirex.getInstance().setConnectedMessagePrompted(true);
			}

			// A different object triggers reapplying the HTTP include filter when there were no
			// filters before or the hash also differs.
			if (oldHttpFilters != config.mHttpFilters) {
				if (oldHttpFilters == null || oldHttpFilters.hashCode() != config.mHttpFilters.hashCode()) {
					Evvirex.getInstance().applyHTTPIncludeFilter();
				}
			}

			// Cleared so the same reply is not parsed again, because this method runs on every
			// pass.
			serverResponse = null;
		}

		/* Check if a new Event Filter has been provided */
		JSONArray newEventFilter = config.getEventFilter();
		if (newEventFilter != null) {
			// A new EventFilter is built only when the array's hash differs from the current
			// filter's.
			if (newEventFilter.hashCode() != eventQueue.getFilter().hashCode()) {
				EventFilter filter = new EventFilter(newEventFilter);
				eventQueue.setFilter(filter);
			}
		}

		/* Handle "sendlogs" request from the Configuration. */
		String sendLogUrl = config.getSendLogsUrl();
		if (sendLogUrl != null) {
			logger.debug("Server requested log upload");

			String remoteUrl = Evvirex.getInstance().getServer();
			LogUploader.start(remoteUrl, config.getSendLogsUrl(), appContext);

			// Cleared after starting the upload, so each server request triggers only one log
			// upload.
			config.clearSendLogsUrl();
		}

		String[] dumpsToSend = config.getSendCrashDumps();
		String[] breadcrumbsToSend = config.getSendBreadcrumbs();

		/*
		 * When crashes have been reported, start the crash dump uploader
		 * unless one is already running.
		 */
		if (crashDumpSignatures != null && crashDumpSignatures.length != 0) {
			logger.debug("Server requested crash dump upload");
			if (uploaderRef.get() != null) {
				logger.debug("CrashDumpUploader is already running");
			} else {
				logger.debug("Starting CrashDumpUploader");
				ReportWorker.CrashDumpUploader uploader = new CrashDumpUploader(
						dumpsToSend, breadcrumbsToSend, crashDumpSignatures);
				uploaderRef.set(uploader);
				uploader.start();
			}

			// Request lists are cleared even when an uploader was already running and this batch
			// was not handed to it.
			config.clearSendCrashDumps();
			config.clearSendBreadcrumbs();

			/* Clear the reported signatures for the next iteration */
			crashDumpSignatures = null;
			breadcrumbsJson = null;
		}

		Configuration.Mode oldMode = oldConfig.getMode();
		Configuration.Mode newMode = config.getMode();
		// ACTIVE is entered from STOPPED or DISABLED with a one-minute wait, and STOPPED is
		// entered with the keep-alive interval. DISABLED is entered from any other state.
		// DISCONNECTED and DORMANT reach ACTIVE through the run loop on a later pass.
		if (oldMode != newMode) {
			logger.debug(String.format("Server requested new state: %s (current - %s, older config - %s)", config.getMode(), state, oldConfig.getMode()));

			/* Act on the actual mode value sent by the server. */
			switch (config.getMode()) {
				case ACTIVE:
					switch (state) {
						case ACTIVE:
							break;
						case STOPPED:
						case DISABLED:
							enterActiveState();
							nextWaitMs = 60 * 1000L;
							break;
					}
					break;

				case STOPPED:
					switch (state) {
						case ACTIVE:
						case STOPPED:
						case DISABLED:
							enterState(WorkerState.STOPPED);
							nextWaitMs = config.getKeepAliveInterval();
							break;
					}
					break;

				case DISABLED:
					switch (state) {
						case DISCONNECTED:
						case ACTIVE:
						case STOPPED:
						case DORMANT:
							enterState(WorkerState.DISABLED);
							break;
					}
					break;
			}
		}
	}

	/**
	 * Uses a fresh queue so the handshake does not drain pending events. A failure returns null
	 * and leaves failureCount unchanged.
	 */
	private String sendGenericMetrics() {
		EventQueue queue = new EventQueue();

		logger.debug("Updating generic metrics");
		reporter.reportWithClasses(queue, MetricsCollector.defaultReporterClasses,
				config.isEnterprise());

		String response = null;
		try {
			response = queue.sendHandshake(sender, deviceId, config.getVersion());
		} catch (Exception e) {
			logger.info("Send failed; failure counter now is " + failureCount);
		}
		return response;
	}

	public boolean isInBackground() {
		return !foreground;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	static boolean isAppInForeground() {
		boolean retValue = false;
		ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(runningAppProcessInfo);
		logger.debug("Process importance: " + runningAppProcessInfo.importance);
		// Lower importance values mean more important. Foreground and visible processes pass this
		// check, while service and cached processes do not.
		if (runningAppProcessInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
			retValue = true;
		}
		return retValue;
	}

	/**
	 * The filters in run read currentSignature and timestamp, so each field is set before the
	 * matching listFiles call.
	 */
	final class CrashDumpUploader extends Thread {
		String currentSignature;
		String timestamp;
		private String[] requestedSignatures;
		private String[] reportedSignatures;
		private String[] requestedBreadcrumbs;

		public CrashDumpUploader(String[] signatures, String[] breadcrumbs, String[] reportedSignatures) {
			this.requestedSignatures = signatures;
			this.reportedSignatures = reportedSignatures;
			this.requestedBreadcrumbs = breadcrumbs;
		}

		/**
		 * Removes Breadcrumbs from the dump file on disk before sending. If the send fails, they
		 * are written back so a later upload or breadcrumb request still finds them.
		 */
		private boolean uploadDumpFile(File dumpFile, String signature) {
			boolean result = false;
			String path = dumpFile.getAbsolutePath();
			JSONObject dump = null;
			JSONObject breadcrumbs = null;
			boolean isBreadcrumbsExist = false;
			try {
				// Strip the breadcrumbs from the dump before uploading it
				dump = CrashHandler.readJsonFile(path);
				breadcrumbs = dump.optJSONObject("Breadcrumbs");
				if (breadcrumbs != null) {
					dump.remove("Breadcrumbs");
					isBreadcrumbsExist = true;
				}
				CrashHandler.writeJsonFile(path, dump);
				sender.sendCrashDump(dumpFile.getAbsolutePath(), deviceId, config.getVersion(), signature);
				result = true;
			} catch (Exception e) {
				logger.error("uploadDumpFile failed: " + e.getMessage());
			}
			if (!result && isBreadcrumbsExist) {
				try {
					dump.put("Breadcrumbs", breadcrumbs);
					CrashHandler.writeJsonFile(path, dump);

				} catch (JSONException e) {
					logger.error("uploadDumpFile ERROR, failed to restore Breadbrumbs " + e.getMessage());
				}
			}
			return result;
		}

		@Override
		public void run() {
			FilenameFilter signatureFilter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if (name.startsWith(currentSignature) && name.endsWith(Evvirex.EVVIREX_DUMP_SUFFIX)) {
						return true;
					}
					return false;
				}
			};

			FilenameFilter breadcrumbFilter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if (name.endsWith(timestamp + Evvirex.EVVIREX_DUMP_SUFFIX)) {
						return true;
					}
					return false;
				}
			};

			// Folders stay locked for the whole run. The finally block unlocks them and clears
			// uploaderRef even when an exception escapes.
			FolderManager.lockFolders();
			try {
				logger.info("CrashDumpUploader: running");
				File baseDir = Evvirex.getInstance().GetBaseDir();
				String message;
				if (requestedSignatures != null) {
					logger.info("CrashDumpUploader: Server Requested Signatures <" + requestedSignatures.toString() + ">");
				} else {
					logger.info("CrashDumpUploader: Server Requested Signatures <EMPTY>");
				}

				//upload breadcrumbs
				if (requestedBreadcrumbs != null) {
					logger.info("CrashDumpUploader: Server Requested Breadcrumbs <" + requestedBreadcrumbs.toString() + ">");

					for (String breadcrumb : requestedBreadcrumbs) {
						// Requested breadcrumbs use the "hash-timestamp" form built by
						// buildBreadcrumbJson. "ab12-12345" selects files whose names end in
						// "12345" plus the dump suffix.
						timestamp = breadcrumb.split("-")[1];
						File[] dumpBreadcrumbsFiles = baseDir.listFiles(breadcrumbFilter);
						for (File dumpBreadcrumbsFile : dumpBreadcrumbsFiles) {
							JSONArray breadcrumbsJson = CrashHandler.readBreadcrumbs(dumpBreadcrumbsFile.getAbsolutePath());
							String dumpBreadcrumbsFileName = dumpBreadcrumbsFile.getName();
							String[] crashSignature = new String[1];
							crashSignature[0] = dumpBreadcrumbsFileName.substring(0, dumpBreadcrumbsFileName.indexOf("_"));
							try {
								if (breadcrumbsJson != null) {
									sender.sendEvents(breadcrumbsJson.toString(), deviceId, config.getVersion(), "Breadcrumb", crashSignature, breadcrumb);
								}
							} catch (Exception ex) {
								logger.error("CrashDumpUploader: Failed to send Breadcrumbs <" + breadcrumbsJson.toString() + ">");
							}
						}
					}
				} else {
					logger.info("CrashDumpUploader: Server Requested Breadcrumbs <EMPTY>");
				}

				if (reportedSignatures != null) {
					logger.info("CrashDumpUploader: Reported Signatures <" + reportedSignatures.toString() + ">");
				} else {
					logger.info("CrashDumpUploader: Reported Signatures <EMPTY>");
				}

				/* Delete the dumps of reported signatures that the server did not request */
				if (reportedSignatures != null) {
					// Dumps this worker reported but the server did not request are deleted.
					// Without a request list, every reported signature's dumps are removed.
					for (String reportedSignature : reportedSignatures) {
						if (requestedSignatures == null || !Arrays.asList(requestedSignatures)
								.contains(reportedSignature)) {
							currentSignature = reportedSignature;
							File[] dumpFiles = baseDir.listFiles(signatureFilter);
							for (File dumpFile : dumpFiles) {
								if (dumpFile.delete()) {
									message = "CrashDumpUploader: Removed File <" + dumpFile.getAbsolutePath() + ">";
									logger.info(message);
								} else {
									message = "CrashDumpUploader: Failed to remove File <" + dumpFile.getAbsolutePath() + ">";
									logger.error(message);
								}
							}
						}
					}
				}

				/* Upload crash dump files */
				if (requestedSignatures != null) {
					for (String requestedSignature : requestedSignatures) {
						currentSignature = requestedSignature;
						/* Loop through the crash dumps belonging to the signature and upload the newest */
						Long maxDate = 0L;
						long tmpDate;
						File dateNewFile = null;

						File[] dumpFiles = baseDir.listFiles(signatureFilter);
						for (File dumpFile : dumpFiles) {
							tmpDate = dumpFile.lastModified();
							if (tmpDate > maxDate) {
								maxDate = tmpDate;
								dateNewFile = dumpFile;
							}
						}
						// No dump of this signature is left on disk.
						if (dateNewFile == null) {
							continue;
						}

						// Success deletes every dump of the signature. The first failure stops the
						// loop and leaves the remaining signatures' files for a later uploader.
						if (uploadDumpFile(dateNewFile, currentSignature)) {
							// Delete all dumps of this signature once the newest has been uploaded
							for (File dumpFile : dumpFiles) {
								if (dumpFile.delete()) {
									message = "CrashDumpUploader: Removed File <" + dumpFile.getAbsolutePath() + ">";
									logger.info(message);
								} else {
									message = "CrashDumpUploader: Failed to remove File <" + dumpFile.getAbsolutePath() + ">";
									logger.error(message);
								}
							}
						} else {
							message = "CrashDumpUploader: Error uploading file <" + dateNewFile.getAbsolutePath() + ">";
							logger.error(message);
							break;
						}
					}
				}

				logger.info("CrashDumpUploader: Finished successfully");
			} finally {
				FolderManager.unlockFolders();
				// Reset uploader reference to allow new instances to run
				uploaderRef.set(null);
			}
		}
	}

	/* Filename filter that returns crash dump files only. */
	private static FilenameFilter dumpFileFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return name.endsWith(Evvirex.EVVIREX_DUMP_SUFFIX);
		}
	};

	/**
	 * Each view-tree event counts as user activity. These three listeners are attached and
	 * detached by LifecycleListener.
	 */
	ViewTreeObserver.OnGlobalFocusChangeListener focusListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
		@Override
		public void onGlobalFocusChanged(View oldFocus, View newFocus) {
			activityTracker.markActivity();
		}
	};

	ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
		@Override
		public void onScrollChanged() {
			activityTracker.markActivity();
		}
	};

	ViewTreeObserver.OnTouchModeChangeListener touchModeListener = new ViewTreeObserver.OnTouchModeChangeListener() {
		@Override
		public void onTouchModeChanged(boolean isInTouchMode) {
			activityTracker.markActivity();
		}
	};

	/**
	 * Counts only while foreground with automatic usage monitoring on; otherwise the call does
	 * nothing.
	 */
	public synchronized void onUserInteraction() {
		if (foreground) {
			if (monitorAutomaticUsage) {
				activityTracker.markActivity();
			}
		}
	}

	public synchronized void trackWebView(WebView view) {
		if (foreground) {
			if (monitorAutomaticUsage) {
				activityTracker.addActiveObject(view, false);
			}
		}
	}

	/**
	 * Removal is unconditional, so a view tracked earlier is dropped even after the app goes to
	 * background.
	 */
	public synchronized void untrackWebView(WebView view) {
		activityTracker.removeActiveObject(view);
	}
}
