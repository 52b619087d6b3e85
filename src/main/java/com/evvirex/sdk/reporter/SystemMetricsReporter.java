/*
 * Samples device CPU and memory metrics and writes them, with a list of top processes, into a
 * nested measurements map keyed by section name and numeric offsets. prepare takes a fresh
 * CpuSnapshot (per-core frequencies from sysfs, aggregate jiffies from /proc/stat, per-process
 * jiffies from /proc/<pid>/stat) and a MemorySnapshot (ActivityManager PSS plus kernel memory from
 * /proc/meminfo). Under the instance lock it then derives CPU usage from the difference with the
 * previous snapshot. report only reads the stored snapshots, so it reflects the last prepare call.
 * Thresholds and total memory are static, so all instances share them.
 */
package com.evvirex.sdk.reporter;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.SystemClock;

import com.evvirex.sdk.EvvirexLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * This reporter collects the metrics related to the system: cpu, ram memory etc.
 * 
 *
 */
public class SystemMetricsReporter implements EpaReporter {
	
    /**
     * Keyed by pid, so CPU and memory results for the same process can be joined in report.
     */
    final class ProcessMap extends HashMap<Integer, ProcessInfo> {}

    final class ProcessInfo {
    	int pid;
    	String name;
    	/**
    	 * Double.MIN_VALUE marks a metric that was not measured; report writes such values as "0",
    	 * and ascending sorts put them first, outside the kept tail.
    	 */
    	double cpuUsage = Double.MIN_VALUE;
    	double memoryUsage = Double.MIN_VALUE;

    	@Override
    	public final String toString() {
    		return String.format("%s(%d):%.2f%%/%.2fMB", name, pid, cpuUsage, memoryUsage);
    	}
    }

	final class CpuSnapshot {
		final class ProcStat {
			int pid;
			String name;
			long utime;
			long stime;
		}

		/**
		 * Holds one sample's ProcStat per pid; computeCpuUsage fills processes and topProcesses by
		 * diffing against the previous sample.
		 */
		final class CpuDelta extends HashMap<Integer, ProcStat> {
			ProcessMap processes = new ProcessMap();
			List<ProcessInfo> topProcesses = Collections.emptyList();

			/**
			 * Only pids present in both samples get a result; e.g. a process whose utime plus
			 * stime rose by 40 jiffies while total rose by 400 gets 10%. The sort is ascending, so
			 * the tail sublist keeps the five highest.
			 */
			final void computeCpuUsage(CpuDelta delta, long total) {
				processes = new ProcessMap();
				topProcesses = Collections.emptyList();
				if (delta == null || delta.size() == 0) {
					return;
				}
				for (Integer pid : keySet()) {
					ProcStat this_proc = get(pid);
					ProcStat prev_proc = delta.get(pid);
					if (prev_proc != null) {
						ProcessInfo proc = new ProcessInfo();
						proc.pid = pid;
						proc.name = this_proc.name;
						long change = (this_proc.utime - prev_proc.utime) + (this_proc.stime - prev_proc.stime);
						proc.cpuUsage = 100.0 * change / total;
						processes.put(pid, proc);
					}
				}
				if (processes.size() > 0) {
					topProcesses = Collections.list(Collections.enumeration(processes.values()));
					Collections.sort(topProcesses, new CpuComparator());
					if (topProcesses.size() > TOP_PROCESS_COUNT) {
						topProcesses = topProcesses.subList(topProcesses.size() - TOP_PROCESS_COUNT, topProcesses.size());
					}
				}
			}
		}

		/**
		 * usagePercent stays 0 unless prepare computed it from a previous sample; frequencies are
		 * in MHz.
		 */
		double usagePercent;
		double averageFrequency;
		double maxFrequency;
		int cores;
		CpuTimes cpuTimes;

		/**
		 * Aggregate jiffy counters from the first /proc/stat line; total is set later by prepare
		 * to the busy plus idle delta, not the absolute sum.
		 */
		final class CpuTimes {
			long user;
			long nice;
			long system;
			long idle;
			long iowait;
			long irq;
			long softirq;
			long total;
			// Empty until sampleProcesses runs, which it does not when /proc/stat cannot be read.
			CpuDelta processes = new CpuDelta();

			/**
			 * Reads /proc/<pid>/stat for each running app; a process whose file cannot be read or
			 * parsed is logged and left out, and a failure of the whole listing leaves the map
			 * empty.
			 */
			final void sampleProcesses() {
				processes = new CpuDelta();
				try {
					List<ActivityManager.RunningAppProcessInfo> procs = activityManager.getRunningAppProcesses();

					for (ActivityManager.RunningAppProcessInfo proc : procs) {
						String file = "/proc/" + proc.pid + "/stat";
						BufferedReader reader = null;
						try {
							reader = new BufferedReader(new FileReader(file));
							String line = reader.readLine();
							if (line != null) {
								ProcStat stat = parseProcStat(proc.pid, proc.processName, line);
								if (stat != null) {
									processes.put(stat.pid, stat);
								}
							}
						} catch (Exception error) {
							SystemMetricsReporter.logger.debug("getTopCpuConsumers: " + error);
						} finally {
							if (reader != null) {
								reader.close();
							}
						}
					}
				} catch (Exception error) {
					SystemMetricsReporter.logger.debug("getTopCpuConsumers: " + error);
				}
			}

			/**
			 * Splits on whitespace, so parts[13] and parts[14] are the 14th and 15th stat fields;
			 * any parse error is logged and gives null.
			 */
			private ProcStat parseProcStat(int pid, String name, String info) {
				try {
					ProcStat stat = new ProcStat();
					String parts[] = whitespace.split(info);
					if (parts.length < 14) {
						return null;
					}
					// The given pid and name win; the stat line's own first two fields are used
					// only as fallbacks.
					stat.pid = pid > 0 ? pid : Integer.parseInt(parts[0]);
					stat.name = (name != null) ? name : parts[1];
					stat.utime = Integer.parseInt(parts[13]); // user time in jiffies a.k.a. "clock ticks"
					stat.stime = Integer.parseInt(parts[14]); // kernel time in jiffies
					return stat;
				} catch (Exception error) {
					SystemMetricsReporter.logger.debug("parseProcStat: " + error);
					return null;
				}
			}
		}
	}

	/**
	 * Per-process PSS in MB, a trimmed top list, total RAM in bytes, the platform's low memory
	 * flag and a utilization percent.
	 */
	final class MemorySnapshot {
		ProcessMap processes;
		List<ProcessInfo> topProcesses;
		long totalRam;
		boolean lowMemory;
		float utilization;

		MemorySnapshot() {
			processes = new ProcessMap();
			topProcesses = Collections.emptyList();
		}

		/**
		 * Returns the summed PSS in bytes of running apps with importance below IMPORTANCE_EMPTY;
		 * other processes still enter the map but keep the unmeasured sentinel. getTotalPss is in
		 * kB, so 2048 kB gives 2.0 MB for the entry and 2097152 bytes for the sum.
		 */
		final long sampleProcessMemory() {
			List<ActivityManager.RunningAppProcessInfo> runningApps = activityManager.getRunningAppProcesses();
			long memoryConsumption = 0L;
			int[] pids = new int[1];
			processes = new ProcessMap();
			for (ActivityManager.RunningAppProcessInfo app : runningApps) {

				pids[0] = app.pid;
				Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(pids);

				ProcessInfo proc = new ProcessInfo();
				proc.pid = app.pid;
				proc.name = app.processName;

				if (memoryInfos.length > 0 && app.importance < ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY) {
					long pss = memoryInfos[0].getTotalPss();
					proc.memoryUsage = pss / 1024.0;
					memoryConsumption += (pss * 1024);
				}
				processes.put(proc.pid, proc);
			}

			// As with CPU, the ascending sort leaves the largest PSS values in the tail that the
			// sublist keeps.
			topProcesses = Collections.list(Collections.enumeration(processes.values()));
			Collections.sort(topProcesses, new PssComparator());
			if (topProcesses.size() > TOP_PROCESS_COUNT) {
				topProcesses = topProcesses.subList(topProcesses.size() - TOP_PROCESS_COUNT, topProcesses.size());
			}
			SystemMetricsReporter.logger.debug("Total apps PSS: " + memoryConsumption);
			return memoryConsumption;
		}

	}

	/**
	 * Both comparators order ascending by one metric; callers rely on this by keeping the tail of
	 * the sorted list.
	 */
	final class PssComparator implements Comparator{

		@Override
		public final int compare(Object p1, Object p2) {
			ProcessInfo p1_info = (ProcessInfo) p1;
			ProcessInfo p2_info = (ProcessInfo) p2;
			return Double.valueOf(p1_info.memoryUsage).compareTo(p2_info.memoryUsage);
		}
		
	}

	final class CpuComparator implements Comparator{

		@Override
		public final int compare(Object p1, Object p2) {
			ProcessInfo p1_info = (ProcessInfo) p1;
			ProcessInfo p2_info = (ProcessInfo) p2;
			return Double.valueOf(p1_info.cpuUsage).compareTo(p2_info.cpuUsage);
		}
		
	}

	private static final EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass("DeviceMetrics");

	private static final int TOP_PROCESS_COUNT = 5;

	/**
	 * Static defaults, replaced only by positive constructor arguments.
	 */
	private static int ramThresholdPercent = 80;
	private static int cpuThresholdPercent = 40;
	/**
	 * Set by each construction; 0 when the platform lacks totalMem or any step fails.
	 */
	private static long totalMemory;
	
	private static final Pattern whitespace = Pattern.compile("\\s+");

	private ActivityManager activityManager;
	
	private CpuSnapshot cpuSnapshot;
	private MemorySnapshot memorySnapshot;

	
	/**
	 * Sampling runs outside the lock; only the delta and the swap of both snapshots are
	 * synchronized. With sendReport, user rising from 1000 to 1100 and idle from 5000 to 5300,
	 * other counters unchanged, gives a busy delta of 100 over a total of 400, so 25%; iowait
	 * counts as busy here. Without sendReport the new snapshot is stored as is, usagePercent stays
	 * 0, and it becomes the base for the next delta.
	 */
	@Override
	public final void prepare(boolean sendReport) {
		CpuSnapshot cpu = getCpuInfo();
		MemorySnapshot mem = getMemoryInfo();
		synchronized (this) {
			SystemClock.elapsedRealtime();
			if (sendReport) {
				CpuSnapshot.CpuTimes prevTimes = cpuSnapshot.cpuTimes;
				// The constructor's snapshot has no cpuTimes, so the first prepare after
				// construction skips the delta.
				if (prevTimes != null) {
					CpuSnapshot.CpuTimes currTimes = cpu.cpuTimes;
					long deltaTotal = (currTimes.user - prevTimes.user) + (currTimes.nice - prevTimes.nice) + (currTimes.system - prevTimes.system) + (currTimes.iowait - prevTimes.iowait) + (currTimes.irq - prevTimes.irq) + (currTimes.softirq - prevTimes.softirq); 
					currTimes.total = deltaTotal + (currTimes.idle - prevTimes.idle);
					cpu.usagePercent = currTimes.total != 0L ? 100.0 * deltaTotal / currTimes.total : 0;
					currTimes.processes.computeCpuUsage(prevTimes.processes, currTimes.total);
				}
			}
			cpuSnapshot = cpu;
			memorySnapshot = mem;
		}
	}

	
	/**
	 * Any exception is logged and sets totalMemory to 0; fields assigned before it keep their
	 * values.
	 */
	public SystemMetricsReporter(Context context, int criticalCpuPercentage, int criticalMemPercentage) {
		try {
			activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			cpuSnapshot = new CpuSnapshot();
			memorySnapshot = new MemorySnapshot();
			if (criticalCpuPercentage > 0) {
				cpuThresholdPercent = criticalCpuPercentage;
			}
			if (criticalMemPercentage > 0) {
				ramThresholdPercent = criticalMemPercentage;
			}
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            @SuppressWarnings("rawtypes")
			Class clsMemoryInfo = memoryInfo.getClass();
			clsMemoryInfo.getField("totalMem"); // throws if the platform has no totalMem field
            totalMemory = memoryInfo.totalMem;
		} catch (Exception error) {
			logger.debug("SystemInfoEpaReporter: " + error);
			totalMemory = 0;
		}
	}
	

	/**
	 * Generic attributes are written only when that section already exists, and frequency and core
	 * count only with startReport; CPU and memory sections are created as needed. Locale.US keeps
	 * a dot as the decimal separator.
	 */
	@Override
	public final void report(HashMap measurements, boolean startReport) {
		HashMap<String, String> generic = (HashMap<String, String>) measurements.get("Mobile Generic Attributes");

		if (generic != null) {

			logger.debug("mTotalRAM=" + memorySnapshot.totalRam + ", mMaxFreq=" + cpuSnapshot.maxFrequency + ", mCoreNum=" + cpuSnapshot.cores);

			if (memorySnapshot.totalRam > 0) {
				// totalMem is in bytes, so this writes kB.
				generic.put("6.1", Long.toString(memorySnapshot.totalRam / 1024));

			}

			if (startReport) {

				if (cpuSnapshot.maxFrequency > 0) {
					generic.put("5.2", Double.toString(cpuSnapshot.maxFrequency));
				}
				if (cpuSnapshot.cores > 0) {
					generic.put("5.1", Integer.toString(cpuSnapshot.cores));
				}

			}

		} else {
			logger.info("Generic bundle is null");
		}
		if (startReport) {
			HashMap<String, String> cpu = (HashMap<String, String>) measurements.get("Mobile CPU");
			HashMap<String, String> memory = (HashMap<String, String>) measurements.get("Mobile Memory");
	
			if (cpu == null) {
				cpu = new HashMap<String, String>();
				measurements.put("Mobile CPU", cpu);
			}
			if (memory == null) {
				memory = new HashMap<String, String>();
				measurements.put("Mobile Memory", memory);
			}
			if (cpuSnapshot.averageFrequency > 0) {
				cpu.put("5.3", String.format(Locale.US, "%.2f", cpuSnapshot.averageFrequency));
			}
			if (cpuSnapshot.usagePercent > 0) {
				cpu.put("5.4", String.format(Locale.US, "%.2f", cpuSnapshot.usagePercent));
			}
			memory.put("6.3", Boolean.toString(memorySnapshot.lowMemory));
			if (memorySnapshot.utilization > 0) {
				memory.put("6.2", String.format(Locale.US, "%.2f", memorySnapshot.utilization));
			}
	
			// Each exceeded threshold allows five more entries: memory leaders first, then CPU
			// leaders not already present, up to ten when both fire. Merging through the shared
			// pid key lets each entry carry both metrics when both were measured.
			int maxProcs = 0;
			ProcessMap ranked = new ProcessMap();
			if (memorySnapshot.utilization >= ramThresholdPercent) {
				maxProcs += 5;
				for (ProcessInfo mem : memorySnapshot.topProcesses) {
					ProcessInfo cpu_proc = cpuSnapshot.cpuTimes.processes.processes.get(mem.pid);
					if (cpu_proc != null) {
						mem.cpuUsage = cpu_proc.cpuUsage;
					}
					ranked.put(mem.pid, mem);
					if (ranked.size() >= maxProcs) {
						break;
					}
				}
			}
			if (cpuSnapshot.usagePercent >= cpuThresholdPercent) {
				maxProcs += 5;
				for (ProcessInfo cpu_proc : cpuSnapshot.cpuTimes.processes.topProcesses) {
					ProcessInfo proc = ranked.get(cpu_proc.pid);
					if (proc == null) {
						ProcessInfo mem_proc = memorySnapshot.processes.get(cpu_proc.pid);
						if (mem_proc != null) {
							cpu_proc.memoryUsage = mem_proc.memoryUsage;
						}
						ranked.put(cpu_proc.pid, cpu_proc);
						if (ranked.size() >= maxProcs) {
							break;
						}
					}
				}
			}
			if (maxProcs > 0) {
				// Removes earlier Top Processes nodes counting up from 0 and stops at the first
				// missing index, so numbering must stay contiguous.
				for (int i = 0; ; ++i) {
					String proc_node = String.format("%s%d", "Top Processes", i);
					if (!measurements.containsKey(proc_node)) {
						break;
					}
					measurements.remove(proc_node);
				}
				// Nodes are numbered in the HashMap iteration order of ranked, not by rank.
				int i = 0;
				Iterator<ProcessInfo> iter = ranked.values().iterator();
	
				while (iter.hasNext()) {
					ProcessInfo proc = iter.next();
					String proc_node = String.format("%s%d", "Top Processes", i++);
					HashMap<String, String> proc_info = new HashMap<String, String>();
					measurements.put(proc_node, proc_info);
	
					proc_info.put("9.2", proc.name);
					proc_info.put("10.3", proc.memoryUsage != Double.MIN_VALUE ? String.format(Locale.US, "%.3f", proc.memoryUsage) : "0");
					proc_info.put("10.2", proc.cpuUsage != Double.MIN_VALUE ? String.format(Locale.US, "%.3f", proc.cpuUsage) : "0");
				}
			}
		}
	}

	
	/**
	 * Returns the class for the first name that loads, or null when none does.
	 */
	private static Class findClass(String... classNames) {
		for (String className : classNames) {
			try {
				return Class.forName(className);
			} catch (Exception error) {
				// try the next name
			}
		}
		return null;
	}
	
	/**
	 * Average frequency sums scaling_cur_freq (kHz) over cpu0, cpu1 and on until the first missing
	 * file; two cores at 1200000 and 800000 give 1000 MHz. A read or parse error stops the loop,
	 * averaging over the cores read so far.
	 */
	private CpuSnapshot getCpuInfo() {
		CpuSnapshot info = new CpuSnapshot();
		int total = 0;
		int cores = 0;
		try {
			for (int i = 0; ; ++i) {
				String file = String.format("/sys/devices/system/cpu/cpu%d/cpufreq/scaling_cur_freq", i);
				if (!new File(file).exists()) {
					break;
				}
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String line = reader.readLine();
				if (line != null) {
					total += Integer.parseInt(line);
				}
				reader.close();
				++cores;
			}
		} catch (Exception error) {
			logger.debug("getCpuInfo: " + error);
		}

		if (cores > 0) {
			info.averageFrequency = total / (double) cores / 1000.0;
		}
		// The core count comes from a separate directory listing, so it can differ from the number
		// of frequency files read.
		info.cores = countCpuCores();
		try {
			String file = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq";
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line = reader.readLine();
			if (line != null) {
				info.maxFrequency = Integer.parseInt(line) / 1000.0;
			}
			reader.close();
		} catch (Exception error) {
			logger.debug("getCpuInfo: " + error);
		}

		info.cpuTimes = info.new CpuTimes();

		try {
			// Only the first line, the aggregate cpu row, is read; fields[0] is its label, so
			// counters start at index 1.
			RandomAccessFile f = new RandomAccessFile("/proc/stat", "r");
			String entry = f.readLine();
			f.close();
			String[] fields = whitespace.split(entry);

			info.cpuTimes.user = Long.parseLong(fields[1]);
			info.cpuTimes.nice = Long.parseLong(fields[2]);
			info.cpuTimes.system = Long.parseLong(fields[3]);
			info.cpuTimes.idle = Long.parseLong(fields[4]);
			info.cpuTimes.iowait = Long.parseLong(fields[5]);
			info.cpuTimes.irq = Long.parseLong(fields[6]);
			info.cpuTimes.softirq = Long.parseLong(fields[7]);
			// Per-process times are sampled right after the aggregate counters parse, so both come
			// from nearly the same moment.
			info.cpuTimes.sampleProcesses();
		} catch (IOException error) {
			logger.debug("captureCpuStat: " + error);
		}

		return info;
	}

	
	/**
	 * Accepts names that are cpu plus one digit, so cpu0 to cpu9 count.
	 */
	private static final class CpuCoreFilter implements FileFilter {
		@Override
		public final boolean accept(File pathname) {
			if (Pattern.matches("cpu[0-9]", pathname.getName())) {
				return true;
			}
			return false;
		}
	}
	
	private int countCpuCores() {
		int cores;
		try {
			File dir = new File("/sys/devices/system/cpu/");
			File[] files = dir.listFiles(new CpuCoreFilter());
			// If listing fails, for example when listFiles returns null, the count falls back to
			// 1.
			cores = files.length;
		} catch (Exception e) {
			cores = 1;
		}
		return cores;
	}

	/**
	 * Samples total RAM, low memory state and RAM utilization.
	 */
	private MemorySnapshot getMemoryInfo() {
		final MemorySnapshot mem = new MemorySnapshot();

		try {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            @SuppressWarnings("rawtypes")
			Class clsMemoryInfo = memoryInfo.getClass();
			clsMemoryInfo.getField("totalMem"); // throws if the platform has no totalMem field
            mem.totalRam = memoryInfo.totalMem;
            mem.lowMemory = memoryInfo.lowMemory;

            // Utilization counts app PSS plus kernel memory against total RAM; 1.5 GB used of 3 GB
            // gives 50.
            long allocated = mem.sampleProcessMemory() + getKernelMemoryBytes();
            
			if (memoryInfo.totalMem > 0) {
				mem.utilization = (float)allocated / (float)memoryInfo.totalMem * 100f;
			}

            logger.debug("mTotalRAM=" + mem.totalRam + " Used RAM=" + allocated + " Utilization=" + mem.utilization);
		} catch (Exception error) {
			logger.debug("getMemoryInfo: " + error);
		}
		return mem;
	}

	
	/**
	 * Each pattern must match a whole meminfo line and captures the number and its unit, such as
	 * kB.
	 */
	private final static String[] meminfoRegexes = {
			"^Slab:\\s*(\\d+)\\s*([a-z][A-Z]*)",
			"^KernelStack:\\s*(\\d+)\\s*([a-z][A-Z]*)",
			"^PageTables:\\s*(\\d+)\\s*([a-z][A-Z]*)"
	};
	
	private final static Pattern[] meminfoPatterns = new Pattern[meminfoRegexes.length];
	
	static 	{
		for (int i = 0; i < meminfoRegexes.length; ++i) {
			meminfoPatterns[i] = Pattern.compile(meminfoRegexes[i]);
		}
	}

    
	/**
	 * Sums Slab, KernelStack and PageTables in bytes; a read error returns whatever was summed
	 * before it.
	 */
	private static long getKernelMemoryBytes() {
		long total = 0;
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				for (int i = 0; i < meminfoPatterns.length; ++i) {
					Matcher m;
					if ((m = meminfoPatterns[i].matcher(line)).matches()) {
						String number = m.group(1);
						String units = m.group(2);
						long value = number == null ? 0 : Long.parseLong(number);
						// kb in any case scales by 1024 and mb by 1024 squared; any other unit is
						// taken as bytes.
						long scale = units == null ? 1 :
							units.toLowerCase().equals("kb") ? 1024 :
							units.toLowerCase().equals("mb") ? 1024 * 1024 : 1;
						total += value * scale;
					}
				}
			}
			reader.close();
		} catch (Exception error) {
			logger.debug("getMemoryInfo: " + error);
		}
		return total;
	}
	
	/**
	 * @return the totalMemory
	 */
	public static long getTotalMemory() {
		return totalMemory;
	}
	
	//For uptime
    private static long getProcessStartTime(int pid) {
        // Returns the process start time in ms since boot, or 0 on any failure. Cutting at the
        // last ") " skips the parenthesised name, so fields[0] is ")" and fields[20] is stat field
        // 22, the start time in clock ticks.
        try {
            String statFile = "/proc/" + pid + "/stat";
            BufferedReader reader = new BufferedReader(new FileReader(statFile));
            String line;
            try {
                line = reader.readLine();
            } finally {
                reader.close();
            }
            line = line.substring(line.lastIndexOf(") "));
            String[] fields = line.split(" ");
            long startTicks = Long.parseLong(fields[20]);
            // Ticks per second come from sysconf(_SC_CLK_TCK) through reflection; e.g. 500000
            // ticks at 100 per second gives 5000000 ms.
            Class<?> osConstants = findClass("android.system.OsConstants", "libcore.io.OsConstants");
            int clockTicks = osConstants.getField("_SC_CLK_TCK").getInt(null);
            Object os = Class.forName("libcore.io.Libcore").getField("os").get(null);
            return startTicks * 1000L / (Long) os.getClass().getMethod("sysconf", int.class).invoke(os, clockTicks);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Subtracts the start time from time since boot; 0 means the start time could not be read.
     */
    public static long getProcessUptime() {
        long startTime = getProcessStartTime(android.os.Process.myPid());
        if (startTime > 0) {
            return SystemClock.elapsedRealtime() - startTime;
        }
        return 0L;
    }
	
}
