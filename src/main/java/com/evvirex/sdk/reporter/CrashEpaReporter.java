/*
 * Sends stored crash dumps: each report call turns at most one readable dump from the pending
 * directory into the "Mobile Crash" section and moves that file into the base directory. Dumps are
 * recognized by their file suffix alone. Their JSON content is read and split into crash key,
 * breadcrumbs, thread details and memory use by CrashHandler helpers.
 */
package com.evvirex.sdk.reporter;

import android.content.Context;

import com.evvirex.sdk.Evvirex;
import com.evvirex.sdk.EvvirexLogger;
import com.evvirex.sdk.CrashHandler;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class CrashEpaReporter implements EpaReporter {
    private static final EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass(CrashEpaReporter.class.getSimpleName());
    /**
     * Accepts any file whose name ends with the dump suffix, whatever its content.
     */
    private static FilenameFilter dumpFilter = new FilenameFilter() {
        public boolean accept(File dir, String filename) {
            return filename.endsWith(Evvirex.EVVIREX_DUMP_SUFFIX);
        }
    };

    public CrashEpaReporter(Context context) {
        //context is not required
    }

    /**
     * True when at least one dump file exists in the base or the pending directory.
     */
    public static boolean hasPendingCrashes() {
        File[] files1 = Evvirex.getInstance().GetBaseDir().listFiles(dumpFilter);
        File[] files2 = Evvirex.getInstance().GetPendingDir().listFiles(dumpFilter);

        return files1.length + files2.length > 0;
    }

    @Override
    public final void prepare(boolean fullReport) {
        //nothing to do.
    }

    /**
     * There is one "Mobile Crash" section, so one dump is reported per call and the others wait
     * for the next. The reported dump is moved out of the pending dir so it is not sent again; one
     * that cannot be moved stays there and the next dump is reported in its place.
     */
    @Override
    public final void report(final HashMap measurements, boolean fullReport) {
        File from = Evvirex.getInstance().GetPendingDir();

        File[] files1;
        for (File crashFile : files1 = from.listFiles(dumpFilter)) {
            // A file that cannot be read as JSON is skipped and left in place, and the loop moves
            // on to the next dump.
            JSONObject report = CrashHandler.readJsonFile(crashFile.getAbsolutePath());

            if (report == null)
                continue;

            // The section is only created once a readable dump is found, so with no readable dump
            // measurements is left unchanged.
            HashMap attributes = (HashMap) measurements.get("Mobile Crash");

            if (attributes == null) {
                attributes = new HashMap();
                measurements.put("Mobile Crash", attributes);
            }

            // For missing keys optString yields an empty string and optLong yields 0, so those
            // attributes are then written as empty text or "0".
            String crashKey = report.optString("CrashKey");
            String appName = report.optString("ApplicationName");
            String appId = report.optString("ApplicationID");
            String appVersion = report.optString("ApplicationVersion");
            Long timestamp = report.optLong("Timestamp");

            String breadcrumbsText = CrashHandler.getBreadcrumbsKey(report);
            CrashHandler.CrashThreadInfo threadInfo = CrashHandler.getCrashThreadInfo(report);

            long memoryConsumed = CrashHandler.getMemoryConsumed(report);
            // Divides by 1024*1024 with a dot as the decimal separator, so 3145728 gives "3.00".
            attributes.put("14.1", String.format(Locale.US, "%.2f", memoryConsumed / (1024*1024d)));

            // The share of total memory is written only when the total is positive, as a
            // percentage with six decimals; 3145728 of 1073741824 bytes gives "0.292969".
            long totalMemory = SystemMetricsReporter.getTotalMemory();

            if (totalMemory > 0) {
                attributes.put("14.2", String.format(Locale.US, "%.6f", (double)memoryConsumed / (double)totalMemory * 100));
            }

            if (crashKey != null) {
                attributes.put("11.8", crashKey);//Crash Key
            }

            if (appName != null) {
                attributes.put("9.5", appName);//Application Name
            }

            if (appId != null) {
                attributes.put("9.4", appId);//Application Id
            }

            if (appVersion != null) {
                attributes.put("9.6", appVersion);//Application Version
            }

            if (breadcrumbsText != null) {
                attributes.put("12.1", breadcrumbsText); //Breadcrumbs
            }

            attributes.put("13.6", timestamp.toString());//Crash Timestamp

            if (threadInfo != null) {
                if (threadInfo.exceptionType != null) {
                    attributes.put("11.5", threadInfo.exceptionType);//Exception Type
                }

                if (threadInfo.exceptionCode != null) {
                    attributes.put("11.6", threadInfo.exceptionCode);//Exception Code
                }

                if (threadInfo.stackTrace != null) {
                    String stack = threadInfo.stackTrace;
                    // A stack longer than 1024 characters is cut to 1024 and then back to the last
                    // newline in that prefix, so no partial line remains; if there is no newline
                    // after index 0, the hard cut is kept.
                    int maxStackSize = 1024;
                    if (stack.length() > maxStackSize) {
                        stack = stack.substring(0, maxStackSize);

                        int last = stack.lastIndexOf('\n');

                        if (last > 0) {
                            stack = stack.substring(0, last);
                        }
                    }

                    attributes.put("11.7", stack);//Thread Stack
                }
            }

            // The target keeps the file name and sits directly in the base directory.
            File to = new File(Evvirex.getInstance().GetBaseDir().getAbsolutePath() + File.separator + crashFile.getName());
            // renameTo signals failure by returning false rather than by throwing.
            if (crashFile.renameTo(to)) {
                logger.info("CrashEpaReporter: Renamed <" + crashFile.getAbsolutePath() + "> to <" + to.getAbsolutePath() + ">");
                break;
            }
            else {
                logger.error("CrashEpaReporter: Failed rename <" + crashFile.getAbsolutePath() + "> to <" + to.getAbsolutePath() + ">");
            }
        }
    }

}
