/*
 * Sends SDK log messages through one shared java.util.logging Logger into rotating files under the
 * app's private "logs" directory, and separately writes recorded events to a per-package text file
 * while a recording session is on. The constructor sets the log directory, installs the file
 * handler and configures the static SessionRecorder, so it must run before any message can reach a
 * file. Every LoggerClass from getLoggerClass wraps the same static Logger and static lock, so a
 * level set through setLogLevel applies to all of them at once. setLogLevelByName switches between
 * the app-requested level and temporary Debug or Trace levels without changing the stored one.
 * SessionRecorder opens its file on the first recorded event and stops itself, with a
 * notification, when a time, size or write limit is hit.
 */
package com.evvirex.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class EvvirexLogger
{
	/**
	 * Static, so every instance and every LoggerClass write through this one named logger, and its
	 * level is the level the whole SDK logs at.
	 */
	private static Logger logger = Logger.getLogger("Evvirex");
	private static LogFormatter formatter = new LogFormatter();
	/**
	 * One lock shared by level changes, handler swaps and every LoggerClass write.
	 */
	private static final Lock lock = new ReentrantLock();
	/**
	 * The app-requested level; only setLogLevel with persist true changes it, and the name
	 * "Default" in setLogLevelByName restores it.
	 */
	private Evvirex.LogLevel logLevel = Evvirex.LogLevel.Info;
	/**
	 * Static and shared by all instances; each constructor call reconfigures it with the newest
	 * context and directory.
	 */
	private static SessionRecorder recorder = new SessionRecorder();
	private FileHandler fileHandler = null;
	private File logDir;

	EvvirexLogger(final Context context)
	{
		logDir = context.getDir("logs", Context.MODE_PRIVATE);
		// init using predefined values for max size (5 MB) and count
		initFileHandler(5242880, 2);
		logger.setLevel(Level.INFO);
		recorder.configure(context, logDir.getAbsolutePath());
	}

	public static LoggerClass getLoggerClass(String logger_name){
		return  new LoggerClass(logger, logger_name, lock);
	}

	public static SessionRecorder getRecorder(){
		return recorder;
	}

	/**
	 * Returns true only when the level really changes. A name other than Default, Debug or Trace,
	 * such as "Info", changes nothing. Example: the current level is Debug and the name is
	 * "Debug", so nothing changes, false is returned and a config message is logged.
	 */
	protected final boolean setLogLevelByName(String levelName)
	{
		boolean ret = false;
		Evvirex.LogLevel currentLevel = getLogLevel();

		if(levelName.equalsIgnoreCase("Default"))
		{
			if(currentLevel != logLevel)
			{
				setLogLevel(logLevel, false);
				ret = true;
			}
		}
		else if(levelName.equalsIgnoreCase("Debug"))
		{
			if(currentLevel != Evvirex.LogLevel.Debug)
			{
				// persist is false, so the stored app level stays and a later "Default" can bring
				// it back.
				setLogLevel(Evvirex.LogLevel.Debug, false);
				ret = true;
			}
		}
		else if(levelName.equalsIgnoreCase("Trace"))
		{
			if (currentLevel != Evvirex.LogLevel.Trace)
			{
				setLogLevel(Evvirex.LogLevel.Trace, false);
				ret = true;
			}
		}

		if(!ret){
			logger.config("Log level not changed: (required=" + levelName + ", current=" + getLogLevel() + ", app-requested=" + logLevel);
		}

		return ret;
	}


	/**
	 * Reads the logger's live level back into the SDK enum; any level not listed, such as ALL,
	 * logs a warning and reads as None.
	 */
	protected static Evvirex.LogLevel getLogLevel()
	{
		Level level = logger.getLevel();
		Evvirex.LogLevel toret = Evvirex.LogLevel.None;
		if (level == Level.INFO)
		{
			toret = Evvirex.LogLevel.Info;
		} else if (level == Level.WARNING) {
			toret = Evvirex.LogLevel.Warn;
		} else if (level == Level.SEVERE) {
			toret = Evvirex.LogLevel.Error;
		} else if (level == Level.FINE) {
			toret = Evvirex.LogLevel.Debug;
		} else if (level == Level.FINEST) {
			toret = Evvirex.LogLevel.Trace;
		} else if (level == Level.OFF) {
			toret = Evvirex.LogLevel.None;
		}
		else {
			logger.warning("get Log level - unexpected level " + level);
		}

		return toret;
	}

	/**
	 * With persist true the level also becomes the stored app default that
	 * setLogLevelByName("Default") returns to.
	 */
	protected final void setLogLevel(Evvirex.LogLevel level, boolean persist)
	{
		logger.config("setLogLevel to " + level);
		lock.lock();
		switch(level){
			case Info:	logger.setLevel(Level.INFO); break;
			case Error: logger.setLevel(Level.SEVERE); break;
			case Warn:	logger.setLevel(Level.WARNING); break;
			case Debug: logger.setLevel(Level.FINE); break;
			case Trace: logger.setLevel(Level.FINEST); break;
			case None:	logger.setLevel(Level.OFF); break;
			default:	logger.setLevel(Level.ALL); break;
		}

		if(persist)
		{
			logLevel = level;
		}

		lock.unlock();
	}

	/**
	 * If the requested limits are rejected, the handler is rebuilt with the default 5 MB over 2
	 * files.
	 */
	protected final void setMaxLogFilesSize(int maxSizeInBytes, int maxFileCount)
	{
		logger.config("setMaxLogFilesSize to (" + maxSizeInBytes + "," + maxFileCount + ")");
		boolean rc = initFileHandler(maxSizeInBytes, maxFileCount);

		if (rc == false)
		{
			// could not set requested size info, use defaults
			initFileHandler(5242880, 2);
		}
	}

	protected final File[] getLogFiles()
	{
		logger.config("getLogFiles");
		return logDir.listFiles(new LogFileFilter());
	}

	protected final int getLogFilesCount()
	{
		logger.config("getLogFilesCount");
		return getLogFiles().length;
	}

	/**
	 * The index follows the order returned by getLogFiles; an index out of range gives null.
	 */
	protected final String getLogFilePath(int index)
	{

		logger.config("getLogFilePath index: " + index);

		File[] files = getLogFiles();
		if (index >= 0 && index < files.length)
		{
			return files[index].getAbsolutePath();
		}
		return null;
	}

	/**
	 * Returns false when the new handler cannot be built; by then any old handler has already been
	 * removed and closed.
	 */
	private boolean initFileHandler(int sizeLimitInBytes, int rotationsCount)
	{
		boolean rc = true;

		lock.lock();

		try
		{
			// Detaching the old handler first keeps records from going to two handlers at once.
			if (fileHandler != null)
			{
				logger.removeHandler(fileHandler);
				fileHandler.close();
			}

			// The total size is split across the files, e.g. 5242880 bytes over 2 files gives
			// 2621440 bytes each, and append true keeps existing content. A count of 0 gives a
			// limit of 0, FileHandler rejects a count below 1 with IllegalArgumentException, and
			// the method returns false.
			fileHandler = new FileHandler(logDir.getAbsolutePath() + "/EvvirexAgent.log", rotationsCount > 0? sizeLimitInBytes / rotationsCount : 0, rotationsCount, true);
			fileHandler.setFormatter(formatter);
			synchronized (this)
			{
				logger.addHandler(fileHandler);
				// Records go only to the Evvirex file and are not also passed to the parent
				// handlers.
				logger.setUseParentHandlers(false);
			}
			logger.info("created log File Handler");
		}
		catch (IOException | IllegalArgumentException e) {

			String msg = "Failed to initialize Logger handler." + e.getMessage()+ e.toString();

			// also report to LogCat
			Log.w("LOG", msg);

			logger.warning(msg);

			rc = false;
		}
		finally
		{
			lock.unlock();
			logger.config("Unlocked successfully after changing log config");
		}

		return rc;
	}

	final class LogFileFilter implements FilenameFilter
	{
		@Override
		public final boolean accept(File file, String name)
		{
			// Matches the base file and its rotated copies, such as EvvirexAgent.log.0, and skips
			// the FileHandler lock file.
			if (name != null && name.startsWith("EvvirexAgent.log") && !name.endsWith(".lck"))
			{
				return true;
			}
			return false;
		}
	};

	private final static class LogFormatter extends Formatter
	{
		private final DateFormat dateFormat;

		private LogFormatter()
		{
			// Formats in the device's default time zone.
			dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
		}

		@Override
		public final String format(LogRecord record)
		{
			// Each line reads as date, thread id in brackets, level name, then the message.
			StringBuilder sb = new StringBuilder(1024);
			sb.append(dateFormat.format(new Date(record.getMillis()))).append(" ");
			sb.append("[").append(record.getThreadID()).append("] ");

			String strLevel = record.getLevel().toString();

			if (strLevel == "SEVERE")
			{
				strLevel = "ERROR";
			}
			else if (strLevel == "WARNING")
			{
				strLevel = "WARN";
			}
			else if (strLevel == "FINE")
			{
				strLevel = "DEBUG";
			}
			else if (strLevel == "FINEST")
			{
				strLevel = "TRACE";
			}

			sb.append(strLevel).append(" ");

			// formatMessage fills in any parameters the record carries.
			String strRecord = formatMessage(record);
			sb.append(strRecord);

			sb.append("\n");
			return sb.toString();
		}

		@Override
		public final String getHead(Handler h)
		{
			// Written at the start of each log file the handler opens, using the SDK instance's
			// header text.
			return Evvirex.getInstance().genLogHeader() + "\t\n";
		}

		@Override
		public final String getTail(Handler h)
		{
			return super.getTail(h);
		}

		@Override
		public final String toString()
		{
			return "EvvirexFormatter";
		}
	};




	public final static class SessionRecorder
	{
		/**
		 * Static, so every recorder shares one formatter.
		 */
		private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS");
		private String recordingPath;
		private String recordingDir;
		private FileOutputStream stream = null;
		private boolean recording = false;
		/**
		 * When set, events are only recorded and never queued for sending. Nothing sets it yet.
		 */
		private boolean recordOnly = false;
		private Long startTime;
		private Context context = null;
		private Lock lock = new ReentrantLock();

		/**
		 * Closing the open stream makes the next recorded event open a new file at the new path;
		 * the recording flag is left as it is.
		 */
		public final void configure(Context context, String logDir)
		{
			if (stream != null)
			{
				try
				{
					lock.lock();
					stream.close();
					stream = null;
					lock.unlock();
				}
				catch (java.io.IOException e) {
					e.printStackTrace();
				}
			}

			recordingDir = logDir;
			this.context = context;
			// For a package com.example.app this is the log directory plus
			// "/Recording_com.example.app.txt".
			recordingPath = recordingDir + "/Recording_" + context.getPackageName() + ".txt";
		}

		public final boolean isRecording()
		{
			return recording;
		}

		public final boolean isRecordOnly()
		{
			return recordOnly;
		}

		public final String getRecordingPath()
		{
			return recordingPath;
		}

		/**
		 * An active recording is stopped first, with a notification, and the file is deleted
		 * afterwards.
		 */
		public final void deleteRecording()
		{
			if (recording == true)
			{

				updateRecording(false, "session expired", "stopped recording for Evvirex - recording file was deleted", true);
			}

			File file = new File(recordingPath);

			if (file.exists())
			{
				file.delete();
			}
		}

		/**
		 * notifyUser posts a notification whether recording is being turned on or off; the stream
		 * is only touched when turning off.
		 */
		public final void updateRecording(boolean recording, String state, String reason, boolean notifyUser)
		{
			// must set internal recording status as private methods query
			// it in order to determine whether or not to write/close
			this.recording = recording;

			if (recording == false && stream != null)
			{
				lock.lock();

				try
				{
					if (state != null)
					{
						// Appends, for example, a timestamp, ": session expired", then the reason
						// on a new indented line.
						String msg = "\n\n" + dateFormat.format(new Date()) + ": " + state;
						if (reason != null)
						{
							msg += "\n\t" + reason;
						}

						byte[] bytes = msg.getBytes("UTF-8");
						stream.write(bytes, 0, bytes.length);
					}

					stream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				stream = null;

				lock.unlock();
			}

			if (notifyUser == true)
			{
				String appName;
				String appDescription = reason;

				Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_dialog_info);

				String title = "Evvirex recording";

				int stringId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
				// An app without an app_name string gets 0 here and falls back to its package name.
				CharSequence applicationName = stringId != 0 ? context.getResources().getText(stringId) : null;

				if (applicationName != null)
				{
					appName = applicationName.toString();
				}
				else
				{
					appName = context.getPackageName();
					int lastDotPos = appName.lastIndexOf('.');
					// Keeps the text after the last dot, e.g. com.example.app gives app; a name
					// ending in a dot is kept whole.
					if (lastDotPos >= 0 && lastDotPos + 1 < appName.length())
					{
						appName = appName.substring(lastDotPos + 1);
					}
				}

				if (state != null)
				{
					title += ' ' + state;
				}

				if (appDescription != null)
				{
					// The reason goes into the content text after the app name.
					appName += ' ' + appDescription;
				}

				Notification.Builder builder = new Notification.Builder(this.context);

				builder.setContentTitle(title);
				builder.setContentText(appName);
				builder.setSmallIcon(android.R.drawable.ic_dialog_info);
				builder.setLargeIcon(largeIcon);

				Notification notification = builder.getNotification();

				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				// The fixed id 1 makes each new notification replace the earlier one.
				notificationManager.notify(1 /* id */, notification);
			}
		}

		/**
		 * Writes one event only while recording is on. The first event opens the file, writes a
		 * settings header and starts the one-hour clock, and later events are appended.
		 */
		public final void recordEvent(EvvirexContext eventContext)
		{
			if (context == null)
			{
				return; // SDK settings has not been supplied yet
			}

			if (recording == false)
			{
				return; // last time we checked recording status was false
			}

			if (stream == null)
			{
				lock.lock();
				try
				{
					// Opened without append, so any earlier recording at this path is overwritten.
					stream = new FileOutputStream(recordingPath);
					startTime = System.currentTimeMillis();

					Calendar cal = Calendar.getInstance();
					TimeZone tz = cal.getTimeZone();
					// getOffset(0) is the zone's offset at the epoch in milliseconds, and dividing
					// by 3600000 gives hours, e.g. 19800000 gives 5.5, written as "+5.500".
					double offsetSeconds = tz.getOffset(0) / (60*60*1000.0);
					String offsetSign = (offsetSeconds >= 0) ? "+" : "-";

					String deviceType = Evvirex.isTablet(context) ? "Tablet" : "Smartphone";

					String user = Evvirex.getInstance().getUsername();

					// This marker means no username is set, so an empty value is written.
					if ("~{***NOT_SET***}~".equals(user))
					{
						user = "";
					}

					String settings = dateFormat.format(new Date()) + " pid=" + android.os.Process.myPid() + " SDK settings:" + "\nversion= " + Version.VERSION + "\nDevice type: " + deviceType + "\nOS name: Android" + "\nOS version: " + Build.VERSION.RELEASE + "\nModel: " + Build.MODEL + "\nManufacturer: " + Build.MANUFACTURER + "\nTime zone: " + offsetSign + String.format("%.3f", Math.abs(offsetSeconds)) + "\nserver=" + Evvirex.getInstance().getServer() + "\nusername=" + user + "\ncompany=" + Evvirex.getInstance().getCompanyName() + "\napp=" + Evvirex.getInstance().getAppName() + "\napplication version=" + Evvirex.getInstance().getApplicationInfo().versionText + "\n";


					byte[] bytes = settings.getBytes("UTF-8");
					stream.write(bytes, 0, bytes.length);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					// Without its file the recording cannot go on.
					updateRecording(false, "session expired", "stopped recording for Evvirex - recording file could not be written", true);
					return;
				}
				finally
				{
					lock.unlock();
				}
			}

			try
			{
				File file = new File(recordingPath);

				// startTime is set only when the file opens, and the limit is checked before each
				// write, so the stop happens at the first event after one hour.
				long timeElapsed = System.currentTimeMillis() - startTime;
				if (timeElapsed > 1000L * 60 * 60) // stop after one hour
				{
					updateRecording(false, "session expired", "stopped recording for Evvirex - recording session time expired", true);
					return;
				}

				final long MAX_FILE_SIZE_BYTES = 1024L * 1024 * 10; // 10 megabytes
				// Size is checked before writing, so the file can pass 10 MB by up to one event.
				if (file.length() > MAX_FILE_SIZE_BYTES)
				{
					updateRecording(false, "session expired", "stopped recording for Evvirex - recording file exceeded limitation", true);
					return;
				}

				String timestamp = dateFormat.format(new Date());

				// serialize(2) gives JSON indented by two spaces; the event's own timestamp
				// follows the time it was written.
				String logicalRecordingHeader = "\n" + timestamp + " pid=" + android.os.Process.myPid() + " new event:" + eventContext.serialize(2) + "\noccurred at " + dateFormat.format(new Date(eventContext.getTimestamp()));

				byte[] bytes = logicalRecordingHeader.getBytes("UTF-8");

				lock.lock();
				try
				{
					stream.write(bytes, 0, bytes.length);
				}
				finally
				{
					lock.unlock();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		/**
		 * On garbage collection any open stream is closed under the recorder's lock.
		 */
		@Override
		public final void finalize() throws java.lang.Throwable
		{
			try
			{
				if (stream != null)
				{
					lock.lock();
					stream.close();
					lock.unlock();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				super.finalize();
			}
		}
	}


	/**
	 * Tags each message with its name and writes it to the shared logger under the shared lock.
	 */
	public static class LoggerClass{

		private String mLoggerName;
		private Lock mLock;
		private Logger mLogger;

		public LoggerClass(Logger logger, String tag, Lock lock){
			mLock = lock;
			mLogger = logger;
			mLoggerName = tag;
		}

		/**
		 * Besides the file log, the untagged message also goes to LogCat at warning priority, with
		 * the name as the LogCat tag.
		 */
		public void error(String msg)
		{
			mLock.lock();
			mLogger.severe(format(msg));
			mLock.unlock();
			// we also specifically output error level to LogCat for easier diagnostics
			Log.w(mLoggerName, msg);
		}

		public void warn(String msg)
		{
			mLock.lock();
			mLogger.warning(format(msg));
			mLock.unlock();
		}

		public void info(String msg)
		{
			mLock.lock();
			mLogger.info(format(msg));
			mLock.unlock();
		}

		/**
		 * Logged at FINE, so it only shows when the level is Debug or Trace.
		 */
		public void debug(String msg)
		{
			mLock.lock();
			mLogger.fine(format(msg));
			mLock.unlock();
		}


		/**
		 * Logged at FINEST, so it only shows when the level is Trace.
		 */
		public void trace(String msg)
		{
			mLock.lock();
			mLogger.finest(format(msg));
			mLock.unlock();
		}

		private String format(String msg){
			// Each message is prefixed with its tag, e.g. "EvvirexContext - key size is too big
			// ...".
			return mLoggerName + " - " + msg;
		}
	}
}
