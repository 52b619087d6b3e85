/*
 * Cleans up dump files, those ending in the dump suffix, across two folders so that the newest
 * ones up to about 1 MiB survive. run merges both listings and sorts them newest first. It adds up
 * sizes until the total passes 1048576 bytes, then deletes that file and every older one. A static
 * lock is shared by every instance and by lockFolders/unlockFolders, so other code can hold it
 * while working in the folders and no cleanup runs meanwhile.
 */
package com.evvirex.sdk;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs on its own thread and deletes the oldest dump files once their total size exceeds 1MB.
 */

public final class FolderManager extends Thread 
{
	/**
	 * Orders by lastModified descending, so the newest file comes first.
	 */
	private final class FileAgeComparator  implements Comparator{
		@Override
		public int compare(Object o1, Object o2) {
			return Long.compare(((File)o2).lastModified(), ((File)o1).lastModified());
		}
	} 
	
	private static final EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass(FolderManager.class.getSimpleName());
	private static ReentrantLock lock = new ReentrantLock();
	private static FilenameFilter dumpFilter = new FilenameFilter() {
		   @Override
		   public boolean accept(File dir, String name) {
		       return name.endsWith(Evvirex.EVVIREX_DUMP_SUFFIX);
		   }
	};	private File primaryDir;
	private File secondaryDir;
	
	public FolderManager(File primaryDir, File secondaryDir) {
		this.primaryDir = primaryDir;
		this.secondaryDir = secondaryDir;
	}
	
	/**
	 * Blocks until the lock is free; the lock is reentrant and counts holds, so the same thread
	 * must call unlockFolders once for each call.
	 */
	public static void lockFolders(){
		lock.lock();
	}
	
	public static void unlockFolders(){
		lock.unlock();
	}
	
	@Override
	public final void run() 
	{
		logger.info("FolderManager: running");
		FolderManager.lock.lock();
		try
		{
			File[] files1 = this.primaryDir.listFiles(dumpFilter);
			File[] files2 = this.secondaryDir.listFiles(dumpFilter);
			// A folder that does not exist or cannot be read lists as empty.
			if (files1 == null) files1 = new File[0];
			if (files2 == null) files2 = new File[0];

			// Join both listings, secondary first
			File[] allFiles = new File[files2.length + files1.length];
			System.arraycopy(files2, 0, allFiles, 0, files2.length);
			System.arraycopy(files1, 0, allFiles, files2.length, files1.length);
			Arrays.sort(allFiles,new FileAgeComparator());

			long sum = 0;
			int i = 0;
			// With newest files of 600 KiB and 500 KiB, the second one pushes the sum to 1126400
			// and the loop stops at index 1, so that file and all older ones are deleted; if the
			// total never passes the limit, i ends at the length and nothing is removed.
			for(;i<allFiles.length;i++)
			{
				sum += allFiles[i].length();
				if(sum > 1048576L)
					break;
			}

			// The logged total includes the file that crossed the limit.
			logger.info("FolderManager: Accumulated <"+String.valueOf(sum)+"> Bytes of dump-files.");
			while(i<allFiles.length)
			{
				File file = allFiles[i];
				if(file.delete())
				{
					logger.info("FolderManager: Removed File <" + file.getAbsolutePath() + ">");
				}
				else 
				{
					logger.error("FolderManager: Failed to remove File <" + file.getAbsolutePath() + ">");
				}

				i++;
			}
		}
		finally
		{
			FolderManager.lock.unlock();
		}
		
		logger.info("FolderManager: Finished successfully");
	}
}
