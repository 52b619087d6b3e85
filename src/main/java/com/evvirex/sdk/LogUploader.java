package com.evvirex.sdk;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An utility for collecting and uploading log files to the server.
 * The class actually compresses the log files before uploading them.
 */
public final class LogUploader implements Runnable
{
	private static final EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass("Evvirex SDK");

	private File logDir;
	
	private String uploadUrl;

	/**
	 * Creates the log uploader.
	 * @param server The server to upload the files to.
	 * @param accountKey The account key.
	 * @param context A context.
	 */
	private LogUploader(String server, String accountKey, Context context)
	{
		logDir = context.getDir("logs", Context.MODE_PRIVATE);
		// With server S and account key K the target is S/Mobile/K.
		uploadUrl = server + "/Mobile" + "/" + accountKey;
	}
	
	/**
	 * Utility method to add a file to a zip stream.
	 */
	private static void addToZip(ZipOutputStream os, String fileName, String zippedFileName)
	{
		BufferedInputStream origin = null;
		// A failure is only logged, and the caller carries on with the next file.
		try
		{
			logger.debug("Compress Adding: " + fileName);
			
			final int BUFFER_SIZE = 2048;
			byte data[] = new byte[BUFFER_SIZE];
			
			FileInputStream fi = new FileInputStream(fileName);
			origin = new BufferedInputStream(fi, BUFFER_SIZE);
			os.putNextEntry(new ZipEntry(zippedFileName));
			int count;
			while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1)
			{
				os.write(data, 0, count);
			}
			origin.close();
		}
		catch (Exception e)
		{
			logger.error("compressFiles " + e.getMessage());
		}
	}

	/**
	 * Compress the log files to a zip file.
	 * @param file A list the files to collect.
	 * @return The full path name of the compressed file.
	 */
	private String compressLogs(File[] file)
	{
		try
		{
			// Fixed name, so each run overwrites the previous archive in the private logs
			// directory.
			String zipFile = logDir.getPath() + "/logs.zip";
			FileOutputStream dest = new FileOutputStream(zipFile);
			ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(dest));
			int logNameIndex = 0;
			for (File f : file)
			{
				// Entries are renamed EvvirexLog0.txt, EvvirexLog1.txt, and so on, in array
				// order.
				addToZip(zos, f.getPath(), "EvvirexLog" + logNameIndex++ + ".txt");
			}
			String fileRecordingForServer = EvvirexLogger.getRecorder().getRecordingPath();
			if (fileRecordingForServer != null)
			{
				// Stored under its base name. With no '/', the index is -1 and the whole path is
				// used.
				int index = fileRecordingForServer.lastIndexOf('/');
				addToZip(zos, fileRecordingForServer, fileRecordingForServer.substring(index + 1));
			}
			zos.close();
			dest.close();
			return zipFile;
		}
		catch (Exception e)
		{
			logger.error("compressFiles " + e.getMessage());

		}
		// null makes run() skip the upload and the cleanup.
		return null;
	}

	/**
	 * Starts the log uploading in a separate thread.
	 * @param server The server to upload the files to.
	 * @param accountKey The account key.
	 * @param context A context.
	 */
	public static void start(String server, String accountKey, Context context)
	{
		(new Thread(new LogUploader(server, accountKey, context))).start();
	}

	/**
	 * @see Runnable
	 */
	@Override
	public final void run()
	{
		logger.debug("About to send logs to " + uploadUrl);

		String zipFile;
		if ((zipFile = compressLogs(Evvirex.getInstance().getLogFiles())) != null)
		{
			try
			{
				DcGatewayClient.uploadFile(zipFile, uploadUrl, null);
			}
			catch (Exception ex)
			{
				logger.error("Failed to upload log files: " + ex.getMessage());
			}
			
			// The archive is deleted whether or not the upload succeeded.
			logger.debug("delete temp file @" + zipFile);
			(new File(zipFile)).delete();
			// A recording still in progress is kept; only a finished one is cleared after sending.
			if (!EvvirexLogger.getRecorder().isRecording())
			{
				EvvirexLogger.getRecorder().deleteRecording();
			}
		}
	}
}
