/*
 * Collects short timestamped text events ("crumbs") into named, size-bounded queues and turns them
 * into one JSON report. start creates four default queues, and nothing is recorded or reported
 * until it has run; stop only pauses recording, and the queues keep their contents. Lifecycle
 * times given through the setters are held as plain fields and become crumbs in the "BuiltIn"
 * queue only when buildReport runs, which then empties that queue while the other queues keep
 * their crumbs. putOptLogged is the shared way to add JSON fields, and the crumb type uses it too.
 */
package com.evvirex.sdk;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public final class BreadcrumbsManager 
{
	/**
	 * One recorded event: a time in epoch milliseconds and a description cut to at most 160
	 * characters.
	 */
	private final class Breadcrumb 
	{
	    private Long timeMillis;    
		private String description;

	    public Breadcrumb(String description) 
	    {
	        // Passes 0, which the other constructor reads as "use the current time".
	        this(description, new Long(0));
	    }
		
	    public Breadcrumb(String description, Long timeMillis) 
	    {
	    	// Add size limit for description
	    	final int DESC_MAX_LENGTH = 160;
	    	
	        // The Long is unboxed, so only an exact 0 takes the clock; any other value, including
	        // a negative one, is kept as given.
	        if (timeMillis == 0) 
	        {
	            this.timeMillis = System.currentTimeMillis();
	        } else {
	            this.timeMillis = timeMillis;
	        }
	        
	        // Null stays null; strings of 160 or more characters keep their first 160, so a
	        // 200-character text stores characters 0 to 159.
	        this.description = 
	        	(description == null)? null : description.length() < DESC_MAX_LENGTH ? description : description.substring(0, DESC_MAX_LENGTH);
	    }
	    
	    /**
	     * Produces {"Time":..., "Desc":...}; a null description leaves "Desc" out, because putOpt
	     * skips null values.
	     */
	    final JSONObject toJson() {
	        JSONObject json = new JSONObject();
	        BreadcrumbsManager.putOptLogged(json, "Time", timeMillis);
	        BreadcrumbsManager.putOptLogged(json, "Desc", description);
	        return json;
	    }
	}
	
	// Bounded queue of crumbs: the oldest one is dropped when full
	private final class BreadcrumbQueue
	{
		/**
		 * Kept in insertion order with the oldest at the head; buildReport and computeHash read it
		 * directly, and buildReport clears it for the built-in source.
		 */
		ArrayDeque<Breadcrumb> crumbs;
		private int maxSize;
		
		/**
		 * maxSize also seeds the deque's initial capacity.
		 */
		public BreadcrumbQueue(int maxSize) 
	    {
	        this.maxSize = maxSize;
	        this.crumbs = new ArrayDeque<Breadcrumb>(this.maxSize);
	    }
		
		public final boolean add(Breadcrumb crumb){
			if(crumb==null)
				return false;
			// With a capacity of 4, adding a fifth crumb removes the first one, so the queue holds
			// the newest maxSize entries.
			if(crumbs.size()==maxSize)
				crumbs.removeFirst();
			return crumbs.add(crumb);
		}
	}

    private static final EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass(BreadcrumbsManager.class.getSimpleName());
    private boolean started;
    /**
     * Lifecycle times in epoch milliseconds, where 0 means not set; only values above 0 produce a
     * built-in crumb, and the background and foreground times also feed the hash.
     */
    private long crashTime;
    private long backgroundTime;
    private long foregroundTime;
    private long launchTime;
    private Context context;
    /**
     * Maps a source name to its queue; each single Hashtable call is synchronized, but the order
     * of names during iteration is not defined.
     */
    private Hashtable<String,BreadcrumbQueue> sources;

    /**
     * Adds key/val with putOpt, which ignores a null value; success is logged at debug level, and
     * a JSONException is logged and swallowed so callers never have to handle it.
     */
    public static void putOptLogged(JSONObject jobj, String key, Object val)
    {
    	try
    	{
    		jobj.putOpt(key, val);
    		if(val != null)
    		{
    			logger.debug("jsonPutOpt: added <" + key + "> val <" + val.toString() + ">\n");
    		}
    	}
    	catch(JSONException je)
    	{
    		if(val != null)
    		{
    			logger.error("jsonPutOpt: jsonPutOpt - Failed to encode <" + key + "> = <" + val.toString() + ">\n");
    		}
    	}
    }

    public BreadcrumbsManager(Context context, boolean manageExceptions) 
    {
        this.context = context;
        this.started = false;
        this.sources = new Hashtable<String,BreadcrumbQueue>();
        this.crashTime =  0;
        this.backgroundTime = 0;
        this.foregroundTime = 0;
        this.launchTime = 0;
    }

    /**
     * Returns false without a context. started is set before the default sources are added because
     * addSource refuses to work while not started. On a start after stop, the existing queues and
     * their crumbs are kept, since each name is added only if it is missing.
     */
    public final boolean start() 
    {
        if (context == null) 
        {
            return false;
        }

        if (!started)
        {
            started = true;

            // Initialize the default sources.
            if(!sources.containsKey("BuiltIn"))
            {
            	// "BuiltIn" holds exactly four crumbs, one for each lifecycle time that
            	// buildReport can add.
            	addSource("BuiltIn", 4);
            }
            
            if(!sources.containsKey("Tag"))
            {
	            addSource("Tag", 20);
            }
            
            if(!sources.containsKey("UI"))
            {
	            addSource("UI", 20);
            }
            
            if(!sources.containsKey("View Navigation"))
            {
	            addSource("View Navigation", 20);
            }
        }

        return started;
    }
    
    /**
     * Only pauses; the recorded crumbs stay, so a later start continues with them.
     */
    public final void stop() 
    {
        if(started) 
        {
            started = false;
        }
    }
    
    /**
     * Returns false when not started, for a null name, or for a name that already exists; an
     * existing queue is never replaced.
     */
    private boolean addSource(String key, int maxElements) 
    {
    	if(!started)return false;
    	
        if (key == null) 
        {
            logger.error("addSource: source name must not be null\n");
            return false;
        } 
        else if (sources.containsKey(key)) 
        {
            logger.warn("addSource: source '" + key + "' exists, call ignored\n");
            return false;
        } 
        else 
        {
            sources.put(key, this.new BreadcrumbQueue(maxElements));
            return true;
        }
    }
    
    public final void setLaunchTime(long launchTime){
    	this.launchTime = launchTime;
    }
    
    /**
     * Records "Navigate to view of type <viewType>" in the "View Navigation" queue at the given
     * time. The fixed text adds 27 characters, and when the total would exceed 160 the start of
     * viewType is replaced by "..." so the text is exactly 160 long: a 150-character viewType
     * gives overhead 17, keeps the characters from index 20 on, and yields "..." plus 130
     * characters.
     */
    public final void addViewNavigation(String viewType, long now){
    	if(!started)return;
    	
    	final int DESC_MAX_LENGTH = 160;
    	final String navigationTo = "Navigate to view of type <";
    	final String navigationBack = ">";

    	int requestedLength = navigationTo.length() + viewType.length() + navigationBack.length();
    	
    	int overhead = requestedLength - DESC_MAX_LENGTH;
    	if(overhead>0)
    		viewType = "..."+viewType.substring(overhead+3);
    		
    	
    	BreadcrumbQueue source = sources.get("View Navigation");
    	if(source!=null)
    		source.add(new Breadcrumb(navigationTo+viewType+navigationBack,now));
    }
    
    public final void setForegroundTime(long foregroundTime){
    	this.foregroundTime = foregroundTime;
    }
    
    public final void setBackgroundTime(long backgroundTime){
    	this.backgroundTime = backgroundTime;
    }
    
    public final void setCrashTime(long crashTime)
    {
    	this.crashTime = crashTime;
    }
    
    /**
     * Adds a crumb timestamped now to an existing source; returns false when not started, on null
     * input or for an unknown source name, and otherwise the result of the queue's add.
     */
    public final boolean addBreadcrumb(String key, String desc)
    {
    	if(!started)return false;
        if (key != null && desc != null)
        {
            BreadcrumbQueue category = sources.get(key);
            if (category != null)
            {
                return category.add(new Breadcrumb(desc));
            }
        }
        
        return false;
    }
    
    /**
     * Returns null when not started or before any source exists; otherwise the report has
     * "Version", "Hash", "MemoryConsumed" and "Events".
     */
    public final JSONObject buildReport()
    {
    	if(!started)return null;
    	if(sources.isEmpty())
    		return null;
    	
		JSONObject breadcrumbs = new JSONObject();
		JSONArray crumbs = new JSONArray();
	
		putOptLogged(breadcrumbs, "Version", "0.90");
		
		// The hash is taken before the lifecycle crumbs below are added, so it covers the two time
		// flags and the crumbs recorded so far, but not the crash or launch entries of this call.
		putOptLogged(breadcrumbs, "Hash", computeHash());
		
		int pid = android.os.Process.myPid();
		int[]pids = new int[1];
		pids[0] = pid;
		ActivityManager activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
		Debug.MemoryInfo[] mem = activityManager.getProcessMemoryInfo(pids);
		// getTotalPss reports kilobytes, and shifting left by 10 multiplies by 1024, so 2048 kB
		// becomes 2097152 bytes; the cast to long comes first, so the shift is done in 64 bits.
		putOptLogged(breadcrumbs, "MemoryConsumed", (long)mem[0].getTotalPss() << 10);
		
		// Present here, since sources is non-empty only after start, which creates "BuiltIn".
		BreadcrumbQueue builtIn = sources.get("BuiltIn");
		
		// Each set lifecycle time becomes a crumb carrying that time, in crash, launch,
		// background, foreground order; the queue holds four, so all of them fit when it starts
		// out empty.
		if(this.crashTime > 0)
			builtIn.add(new Breadcrumb("App crashed", this.crashTime));
		
		if(this.launchTime > 0)
			builtIn.add(new Breadcrumb("App launched", this.launchTime));
		
		if(this.backgroundTime > 0)
			builtIn.add(new Breadcrumb("App in background (most recent)", this.backgroundTime));
		
		if(this.foregroundTime > 0)
			builtIn.add(new Breadcrumb("App in foreground (most recent)", this.foregroundTime));

		// Every crumb of every source becomes one entry tagged with its "Source" name; within a
		// source the order is oldest first, but the order of the sources follows the Hashtable and
		// is not fixed.
		for(String sourceName : sources.keySet()) 
		{    	
    		BreadcrumbQueue src = sources.get(sourceName);
			for (Object breadCrumb : src.crumbs.toArray()) 
		    {
		    	JSONObject crumbJson = ((Breadcrumb)breadCrumb).toJson();
		    	putOptLogged(crumbJson, "Source", sourceName);
		        crumbs.put(crumbJson);
		    }
		}

		putOptLogged(breadcrumbs, "Events", crumbs);
		
		// This is a good point to clean the builtIn crumbs for the next session.
		builtIn.crumbs.clear();
		return breadcrumbs;
	}

	/**
	 * MD5 over "true"/"false" for whether a background time and a foreground time are set, then
	 * over every crumb description in source iteration order. The result is lowercase hex without
	 * leading zero padding, or null if MD5 is unavailable, in which case "Hash" is left out of the
	 * report.
	 */
	private String computeHash()
	{
		String hexStr = null;

		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			
			// Use changing info, so as to create unique records
			String strData = (this.backgroundTime > 0)?"true":"false";
			md.update(strData.getBytes(), 0, strData.length());
			
			// Use changing info, so as to create unique records
			strData = (this.foregroundTime > 0)?"true":"false";
			md.update(strData.getBytes(), 0, strData.length());
			
			// Add crumbs data.
			for(String sourceName : sources.keySet())
			{    	
	    		BreadcrumbQueue src = sources.get(sourceName);
				for(Object breadCrumb : src.crumbs.toArray()) 
				{
					strData = ((Breadcrumb)breadCrumb).description;
					md.update(strData.getBytes(), 0, strData.length());
			    }
			}
			
			BigInteger bi = new BigInteger(1, md.digest());
			hexStr = bi.toString(16);
		} catch (NoSuchAlgorithmException e)
		{
			logger.error("md5: Got <NoSuchAlgorithmException>");
		}
		
		return hexStr;
	}

}
