/*
 * Records uncaught exceptions as JSON dump files and reads those files back. install makes this
 * object the process-wide default handler and remembers the previous one; uninstall restores it,
 * and each crash is passed on to it. On a crash, uncaughtException hands the crash time to the
 * breadcrumbs manager, then builds a record with app details, a stable crash key, the stacks of
 * all threads and the breadcrumbs report, and writes it into the pending folder. The static
 * readers parse the same keys this writer produces.
 */
package com.evvirex.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.format.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public final class CrashHandler implements Thread.UncaughtExceptionHandler
{
	private static final EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass("EvvirexUEH");

	/**
	 * Crash details taken from a dump: the exception class name, the exception message and a
	 * numbered stack text; any of them may be null.
	 */
	public static final class CrashThreadInfo
	{
		public String exceptionType = null;
		public String exceptionCode = null;
		public String stackTrace = null;
	}

    private Context context = null;
	private boolean installed;
    /**
     * The handler that was the default before install; every crash is forwarded to it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = null;
    private BreadcrumbsManager breadcrumbs;

    public CrashHandler(Context context, BreadcrumbsManager breadcrumbs, boolean enableExceptionLogging) 
    {
        this.context = context;
        this.installed = false;
        this.breadcrumbs = breadcrumbs;
    }

    /**
     * Returns false without a context. The previous handler is captured only on the first install,
     * so a repeated call cannot store this object as its own successor and loop forever.
     */
    public final boolean install() 
    {
        if (context == null) 
        {
            return false;
        }
        
        if (!installed) 
        {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
            installed = true;
        }

        return installed;
    }
    
    /**
     * Puts back the handler captured by install; does nothing when not installed.
     */
    public final void uninstall() 
    {
    	if (installed) 
    	{
    		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    		installed = false;
    	}
    }

    /**
     * Behaves like BreadcrumbsManager.putOptLogged: null values are skipped and JSON errors are
     * only logged.
     */
    private static void putOptLogged(JSONObject jobj, String key, Object val) 
    {
    	try 
    	{
    		jobj.putOpt(key, val);
    		if (val != null) 
    		{
    			logger.debug("jsonPutOpt: added <" + key + "> val <" + val.toString() + ">\n");
    		}
    	} catch (JSONException je) 
    	{
    		if (val != null) 
    		{
    			logger.error("jsonPutOpt: jsonPutOpt - Failed to encode <" + key + "> = <" + val.toString() + ">\n");
    		}
    	}
    }
    
    /**
     * Reads the whole file into a buffer sized from its length and parses it as UTF-8 JSON. Any
     * failure, whether opening, reading or parsing, is logged and yields null; once the stream is
     * open, the inner finally closes it.
     */
    public static JSONObject readJsonFile(String path) 
    {
        try {
            File file   = new File(path);
            // Read in the file.
            byte []buffer = new byte[(int)file.length()];
            FileInputStream f = new FileInputStream(path);            

            try {
                // Create the JSON Object from the file.
                f.read(buffer, 0, (int)file.length());
                return new JSONObject(new String(buffer, "UTF-8"));
            }
            catch(Exception e) {
                logger.error("CrashInfoRead: Failed to read JSON object from file <" + path + ">\n");
                return null;
            }
            finally {
                f.close();
            }
        }
        catch(Exception e) {
            logger.error("CrashInfoRead: Failed to open <" + path + "> file.\n");
            return null;
        }
    }
    
    /**
     * Expects {"Breadcrumbs":{"Events":[...]}}. Returns null if the file cannot be read or either key is missing.
     */
    public static JSONArray readBreadcrumbs(String path)
    {
    	// A missing or unreadable file yields null before any key is looked up.
    	JSONObject decodedJson = readJsonFile(path);
    	JSONArray breadcrumbs = null;
    	if (decodedJson == null) {
    		return null;
    	}
    	try {
    		// Extract the Breadcrumbs JSON array.
			breadcrumbs =  (decodedJson.getJSONObject("Breadcrumbs")).getJSONArray("Events");
		}
    	catch(JSONException jsone) {
    		// A missing key is printed to standard error, not to the logger.
    		jsone.printStackTrace();
			breadcrumbs = null;
		}
    	
    	return breadcrumbs;
    }
    
    /**
     * Writes json indented by 4 spaces as UTF-8, replacing any existing file at path; returns
     * false on an IOException.
     */
    public static boolean writeJsonFile(String path, JSONObject json) 
    {
        try 
        {
            FileOutputStream f = new FileOutputStream(path);            
            String report = null;
            try {
            	report = json.toString(4);
            }
            catch (JSONException je) {
    			logger.error("uncaughtException: Failed to create output string from JSON object.\n");                
            }
            
            byte[] data = report.getBytes("UTF-8");
            f.write(data, 0, data.length);
            f.close();
            return true;

        }
        catch(IOException e) 
        {
			logger.error("uncaughtException: Failed to write <" + path + ">\n");
			return false;
        }
    }
    
	/**
	 * Turns ["a","b"] into "0\ta\n1\tb\n", prefixing each frame with its index and a tab. A null
	 * array gives null, and an entry that cannot be read is logged.
	 */
	private static String makeStackTraceString(JSONArray stackEntries)
	{
		String stackTraceString = null;
		if (stackEntries != null)
		{
			// Loop over the stack and copy the strings.
			StringBuilder sb = new StringBuilder();
			for(int nStackFrame = 0; nStackFrame < stackEntries.length(); ++nStackFrame)
			{
				sb.append(String.valueOf(nStackFrame));
				sb.append("\t");
				try
				{
					String stackLine = stackEntries.getString(nStackFrame);
					sb.append(stackLine);
					sb.append('\n');                        
				} catch (JSONException e)
				{
					logger.error("makeStackTraceString: Failed to extract string at index <" + nStackFrame + ">\n");
				}
			}

			// Make the string.
			stackTraceString = sb.toString();
		}
		return stackTraceString;
	}
	
	/**
	 * Returns the first thread that has an "ExceptionType", which uncaughtException sets only on
	 * the crashing thread; optString with a null fallback gives null for an absent key, so other
	 * threads are skipped. Returns null if there is no such thread, and also, with a log entry, if
	 * "Threads" or that thread's "Stack" is missing.
	 */
	public static CrashThreadInfo getCrashThreadInfo(JSONObject dumpJson)
	{
		JSONException jsoneException = null;
		
		try
		{
			// Extract the threads JSON array.
			JSONArray threads = dumpJson.getJSONArray("Threads");
			for(int nThread = 0; nThread < threads.length(); ++nThread)
			{
				JSONObject thread = threads.getJSONObject(nThread);
				String exceptionType = thread.optString("ExceptionType", null);
				if (exceptionType != null)
				{
					// Got crash thread
					CrashThreadInfo ci = new CrashThreadInfo();
					ci.exceptionType = exceptionType;
					ci.exceptionCode = thread.optString("ExceptionCode", null);

					// Get the stack list.
					JSONArray stack = thread.getJSONArray("Stack");
					ci.stackTrace = makeStackTraceString(stack);  
					
					return ci;
				}
			}
		}
		catch (JSONException e)
		{
			jsoneException = e;
		}
		
		if (jsoneException != null)
		{
			logger.error("getCrashThreadInfo: Failed to find thread JSON array.\n");
		}
		
		return null;
		
	}
    
    /**
     * Returns "<Hash>-<Timestamp>" from the breadcrumbs hash and the dump's top-level timestamp.
     * optString gives an empty string for an absent key, so either one missing yields null, as
     * does a missing "Breadcrumbs" object.
     */
    public static String getBreadcrumbsKey(JSONObject dumpJson) 
    {
    	String breadcrumbsHash = null;
    	String timestamp = null;
        try
        {
            // Extract the Breadcrumbs JSON array.
            JSONObject breadcrumbs =  dumpJson.getJSONObject("Breadcrumbs");
            breadcrumbsHash = breadcrumbs.optString("Hash");
            timestamp = dumpJson.optString("Timestamp");
            if(breadcrumbsHash.isEmpty()||timestamp.isEmpty()){
            	return null;
            }
                
            return breadcrumbsHash+"-"+timestamp;
        }
        catch (JSONException e)
        {
            logger.error("uncaughtException: Failed to get Breadcrumbs JSON Object.\n");
        }

        return null;
    }
    
    /**
     * Returns "MemoryConsumed" in bytes, or 0 when it or the "Breadcrumbs" object is absent.
     */
    public static long getMemoryConsumed(JSONObject dumpJson) 
    {
    	long memoryConsumed = 0;
        try
        {
            // Extract the Breadcrumbs JSON array.
            JSONObject breadcrumbs =  dumpJson.getJSONObject("Breadcrumbs");
            memoryConsumed = breadcrumbs.optLong("MemoryConsumed");  
        }
        catch (JSONException e)
        {
            logger.error("uncaughtException: Failed to get Breadcrumbs JSON Object.\n");
        }
        return memoryConsumed;
    }
    
    /**
     * One string per frame from StackTraceElement.toString, in trace order with the top frame
     * first.
     */
    private static JSONArray stackTraceToJson(StackTraceElement[] strace)
    {
    	JSONArray stack = new JSONArray();

    	for(StackTraceElement e : strace) 
    	{
    		stack.put(e.toString());
        }
    	
    	return stack;
    }
    
    /**
     * A thread entry with "ID", "Name" and "Stack"; the crashing thread later gains
     * "ExceptionType" and "ExceptionCode".
     */
    private JSONObject makeThreadObject(Long id, String name, JSONArray stack)
    {   
    	JSONObject jobj = new JSONObject();
    	putOptLogged(jobj, "ID", id);
    	putOptLogged(jobj, "Name", name);
    	putOptLogged(jobj, "Stack", stack);
    	return jobj;
    }
   
    
	/**
	 * Lowercase hex MD5 of the string, with null in giving null out. BigInteger drops leading
	 * zeros, so the result can be shorter than 32 characters; it is also null if MD5 is
	 * unavailable.
	 */
	public static String md5(String str)
	{
		if(str==null)
			return null;
		String hexStr = null;

		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes(), 0, str.length());

			BigInteger bi = new BigInteger(1, md.digest());
			hexStr = bi.toString(16);
		} catch (NoSuchAlgorithmException e)
		{
			logger.error("md5: Got <NoSuchAlgorithmException>");
		}

		return hexStr;
	}
    
   /**
    * Runs on the crashing thread. The crash time is handed to the breadcrumbs manager before its
    * report is built, so the report contains an "App crashed" crumb with the same timestamp as the
    * dump.
    */
   @Override
   public final void uncaughtException(Thread t, Throwable e) 
   {
        // Build the JSON record.
        JSONObject json = new JSONObject();
        JSONArray threads = new JSONArray();

        Time myTime = new Time(Time.getCurrentTimezone());
        myTime.setToNow();

        Evvirex.AppInfo applicationInfo = Evvirex.getInstance().getApplicationInfo();
        
        Long timestamp = System.currentTimeMillis();
        // The key joins "Android", the package name, the exception class and each frame's method
        // name and line number with no separators; for example, frames onClick at 42 and run at 7
        // append "onClick42run7". Hashing this gives the same key for the same crash site across
        // runs, whatever the message or time.
        String crashKey = "Android"+applicationInfo.packageName+e.getClass().getName();
        for(StackTraceElement element:e.getStackTrace()){
        	crashKey+=element.getMethodName()+element.getLineNumber();
        }
        crashKey = md5(crashKey);
        
        this.breadcrumbs.setCrashTime(timestamp);
        
		putOptLogged(json, "Timestamp", timestamp);
		putOptLogged(json, "CrashKey", crashKey);
        putOptLogged(json, "ApplicationName", applicationInfo.appName);
        putOptLogged(json, "ApplicationID", applicationInfo.packageName);
		putOptLogged(json, "ApplicationVersion", applicationInfo.versionText);

        // Get all of the stack traces.
       Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
       // Thread.getAllStackTraces gives each live thread once.
       for (Thread stackTraceThread : traces.keySet())
       {
    	   // Get the stack
    	   StackTraceElement[] strace = (t.getId() == stackTraceThread.getId()) ? e.getStackTrace() : stackTraceThread.getStackTrace();
           JSONObject thread = makeThreadObject(stackTraceThread.getId(), stackTraceThread.getName(), stackTraceToJson(strace));
   
           // Check if this is the error thread.
           if(t.getId() == stackTraceThread.getId())
           {
        	   // Get the thread exception type and code fields.
	           putOptLogged(thread, "ExceptionType", e.getClass().getName());
	           putOptLogged(thread, "ExceptionCode", e.getMessage());
           }

           // Store the thread information.
           threads.put(thread);
        }

        // Storing a null breadcrumbs report removes the key instead of storing null, so readers
        // see "Breadcrumbs" as absent.
        try
        {
            // Store the threads.
            json.put("Threads", threads);
            
            // Store the breadcrumbs
    		json.put("Breadcrumbs", this.breadcrumbs.buildReport());
    		
        } catch (JSONException x)
        {
            logger.error("uncaughtException: Failed to add JSON Array\n");
        }

       	// Write it to our local file.
       	
        File pendingDir = Evvirex.getInstance().GetPendingDir();
        // The name is the crash key, an underscore, the local date as YYYY-MM-DD from "%F",
        // another underscore, the millisecond timestamp and the dump suffix, so repeated crashes
        // with one key are told apart by time.
        String localDumpLocation  = pendingDir.getAbsolutePath() + File.separator + (crashKey+"_"+myTime.format("%F")+"_"+timestamp.toString()+Evvirex.EVVIREX_DUMP_SUFFIX);
        // The file is written before forwarding, since the previous handler may end the process.
        writeJsonFile(localDumpLocation, json);

       	// Send the exception info to the default handler.
       	defaultHandler.uncaughtException(t, e);
    }
}
