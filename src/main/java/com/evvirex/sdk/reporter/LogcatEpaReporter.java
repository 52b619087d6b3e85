/*
 * Turns recent warning and error entries from the device log into one "Mobile Error<n>" section
 * each. Each report dumps logcat and keeps only entries newer than the last one seen. It filters
 * them by process and level, then stores the newest date so later runs skip old lines. The
 * last-seen date, the set of lines seen at that date and both pids are static: all instances share
 * them, and they are loaded once per process.
 */
package com.evvirex.sdk.reporter;

import com.evvirex.sdk.Evvirex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogcatEpaReporter implements EpaReporter {
    /**
     * Matches the header line of the long log format: a bracketed month-day time, pid, tid,
     * one-letter level and tag; the message comes from the next line.
     */
    private static final Pattern logPattern = Pattern.compile("^\\[\\s(\\d\\d-\\d\\d\\s\\d\\d:\\d\\d:\\d\\d\\.\\d+)\\s+(\\d*):\\s*(\\S+)\\s([VDIWEAF])/(\\S*)\\s(.*)\\]$");//date and time, pid, tid, level, tag, message

    private Vector entries = new Vector();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private static Date lastLogDate = null;
    /**
     * Header and message text of the lines handled at exactly lastLogDate, used to tell apart
     * several lines that share one timestamp.
     */
    private static HashSet seenLines = new HashSet();

    /**
     * Keeps Error, Assert and Fatal; passing "Warning" to the constructor also admits W.
     */
    private String minLevel = "E";

    private static int lastPid = 0;
    private static int ownPid = 0;

    public LogcatEpaReporter(String logLevel) {
        if (logLevel.equalsIgnoreCase("Warning"))
            minLevel = "W";

        if (lastLogDate == null) {
            lastLogDate = Evvirex.getInstance().getLastLog();
        }

        // Runs once per process: it keeps the pid stored by the previous run, so that process's
        // lines are still accepted, and stores the current pid for the next run.
        if (lastPid == 0) {
            lastPid = Evvirex.getInstance().getLastPid();
            ownPid = android.os.Process.myPid();

            Evvirex.getInstance().saveLastPid(ownPid);
        }
    }

    @Override
    public final void prepare(boolean fullReport) {
        //nothing to do
    }

    @Override
    public final void report(final HashMap measurements, boolean fullReport) {
        entries.clear();

        try {
            // -d dumps the buffer and exits, so readLine reaches end of input; *:W drops levels
            // below Warning.
            String cmd = "logcat -v long -d *:W";

            Process logcatProc = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()));

            int newError = 0;

            Calendar cal = Calendar.getInstance();
            String yearStr = Integer.toString(cal.get(Calendar.YEAR));

            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = logPattern.matcher(line);

                if (!m.matches())
                    continue;

                // Only the single line after the header is taken as the message; a header at the
                // end of the input ends the loop.
                String line2 = reader.readLine();
                if (line2 == null)
                    break;

                String dateLine = line + line2;

                String dateAndTime = m.group(1);
                String pid = m.group(2);
                String tid = m.group(3);
                String level = m.group(4);
                String tag = m.group(5).trim();
                String message = line2.trim();

                // The log time has no year, so the current year is prefixed.
                Date date = parseDate(yearStr, dateAndTime);
                // A date still to come this year is from last year, e.g. December lines read in
                // January.
                if (date.after(new Date())) {
                    date = parseDate(Integer.toString(cal.get(Calendar.YEAR) - 1), dateAndTime);
                }

                boolean newLine = false;

                // A line is new if it is later than lastLogDate, or has the same date with a
                // header and message not yet seen. Each new line advances lastLogDate and triggers
                // saving, whether or not it passes the filters below.
                if (lastLogDate == null || date.after(lastLogDate) || (date.equals(lastLogDate) && !seenLines.contains(dateLine))) {
                    newLine = true;
                    // Only lines from this process or from the one recorded by the previous run
                    // are kept.
                    if ((Integer.toString(ownPid).equals(pid) || Integer.toString(lastPid).equals(pid))) {
                        if ((minLevel.equals("W") && "W".equals(level)) || "E".equals(level) || "A".equals(level) || "F".equals(level)) {
                            if (message.length() > 0 || tag.length() > 0) {
                                if ("V".equals(level)) level = "Verbose";
                                else if ("D".equals(level)) level = "Debug";
                                else if ("I".equals(level)) level = "Information";
                                else if ("W".equals(level)) level = "Warning";
                                else if ("E".equals(level)) level = "Error";
                                else if ("A".equals(level)) level = "Assert";
                                else if ("F".equals(level)) level = "Fatal";

                                entries.addElement(new String[]{level, message, tag, Long.toString(date.getTime())});
                            }
                        }
                    }

                    // A later date starts a fresh set, since only lines at the newest date need to
                    // be remembered.
                    if (lastLogDate != null && date.after(lastLogDate)) {
                        seenLines.clear();
                    }

                    seenLines.add(dateLine);
                    lastLogDate = date;
                }

                if (newLine)
                    newError = 1;
            }

            reader.close();
            logcatProc.destroy();

            // The date is stored only when this pass found a new line.
            if (lastLogDate != null && newError != 0) {
                Evvirex.getInstance().saveLastLog(lastLogDate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sections are numbered from zero in log order, "Mobile Error0", "Mobile Error1" and so
        // on; each put replaces any earlier section with the same title.
        int index = 0;
        for (Object entry1 : entries) {
            String title = String.format("%s%d", "Mobile Error", index++);

            HashMap itemHash = new HashMap();
            measurements.put(title, itemHash);

            Evvirex instance = Evvirex.getInstance();
            Evvirex.AppInfo lastAppInfo = instance.getApplicationInfo();

            itemHash.put("9.5", lastAppInfo.appName);
            itemHash.put("9.6", lastAppInfo.versionText);

            String[] list = (String[]) entry1;

            String text = list[1];

            if (text != null && text.length() > 0) {
                // Message text longer than 4000 characters is cut to its first 4000.
                itemHash.put("12.1", text.length() > 4000 ? text.substring(0, 4000) : text);
            }

            itemHash.put("11.3", list[0]);
            String tag = list[2];
            if (tag.length() > 0)
                itemHash.put("11.2", tag);
            itemHash.put("APP_EVENT_TIMESTAMP", list[3]);
            itemHash.put("9.4", lastAppInfo.packageName);
        }
    }

    /**
     * Joins the year and the month-day time to fit yyyy-MM-dd HH:mm:ss.SSS, and returns null when
     * parsing throws.
     */
    private Date parseDate(String yearStr, String dateAndTime) {
        try {
            String fullName = yearStr + "-" + dateAndTime;
            return dateFormat.parse(fullName);
        } catch (Exception e) {
            return null;
        }
    }

}
