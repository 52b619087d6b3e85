package com.evvirex.sdk.reporter;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.evvirex.sdk.EvvirexLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This reporter collects the total and free space of the app's internal storage, and of the
 * external storage when it is mounted.
 */
public class StorageEpaReporter implements EpaReporter {
	private static final EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass(StorageEpaReporter.class.getSimpleName());
	private static final long MEGABYTE = 1024L * 1024L;

	private Context context;
	/**
	 * One entry per storage: name, total MB, free MB.
	 */
	private ArrayList<String[]> storages = new ArrayList<String[]>();

	public StorageEpaReporter(Context context) {
		this.context = context;
	}

	private void addStorage(String name, File path) {
		try {
			StatFs stat = new StatFs(path.getAbsolutePath());
			long blockSize = stat.getBlockSize();
			long total = (long) stat.getBlockCount() * blockSize;
			long free = (long) stat.getAvailableBlocks() * blockSize;
			storages.add(new String[]{name, Long.toString(total / MEGABYTE), Long.toString(free / MEGABYTE)});
		} catch (Exception error) {
			logger.debug("getStorageInfo " + name + ": " + error);
		}
	}

	@Override
	public final synchronized void prepare(boolean fullReport) {
		storages.clear();
		addStorage("Internal", context.getFilesDir());
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			addStorage("External", Environment.getExternalStorageDirectory());
		}
	}

	/**
	 * Sections are numbered without gaps, "Mobile Storage0", "Mobile Storage1", because
	 * MetricsCollector stops at the first missing index.
	 */
	@Override
	public final synchronized void report(final HashMap measurements, boolean fullReport) {
		int index = 0;
		for (String[] storage : storages) {
			HashMap attributes = new HashMap();
			measurements.put(String.format("%s%d", "Mobile Storage", index++), attributes);
			attributes.put("7.1", storage[0]);
			attributes.put("7.2", storage[1]);
			attributes.put("7.3", storage[2]);
		}
	}
}
