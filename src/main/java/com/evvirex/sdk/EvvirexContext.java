package com.evvirex.sdk;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class is responsible for adding more valuble info to an event
 * define your own context and give it a tag
 * @hide
 */
public class EvvirexContext implements Comparable {

    private static final EvvirexLogger.LoggerClass mLog = EvvirexLogger.getLoggerClass("EvvirexContext");
    private boolean mAppEvent = false;
    private Bundle mBundle;
    private int mAmountOfCustomContext;
    private boolean mIsSignificant;
    private EventQueue mReportQueue;

    //this is the max amount of custom context keys we will accept
    private static final int MAX_CONTEXT_AMOUNT = 10;

    //this is the max length for a value in the key value pair of metadata
    private static final int MAX_VALUE_SIZE = 256;
    private static final int MAX_KEY_SIZE = 64;

    /**
     * creates a context with an empty context map and marks it with the given SDK event type.
     */
    protected EvvirexContext(EventQueue reportQueue, String appName, String event, String username, String sdkEvent) {
        init(reportQueue, appName, event, username, new Bundle());
        // Added with override so the SDK marker does not use up one of the 10 user slots.
        setInternalContext("SDK_EVENT_TYPE", sdkEvent, true);

    }

    /**
     * creates a context from an existing context map.
     */
    protected EvvirexContext(EventQueue reportQueue, String appName, String event, Bundle context) {
        init(reportQueue, appName, event, null, context);
    }

    /**
     * creates a context from its JSON form
     */
    public EvvirexContext(EventQueue reportQueue, JSONObject json) {
        init(reportQueue, json);
    }

    /**
     * this is interior init when given a bundle
     */
    private void init(EventQueue reportQueue, String appName, String event, String username, Bundle additionalContext)
    {
        mBundle = new Bundle();

        //init the map that the user can override
        mBundle.putString("APPLICATION_NAME", appName);
        mBundle.putString("APP_EVENT_NAME", event);

        //here you would look if the key APP_EVENT_TIMESTAMP exits, if it does put it to timestamp and remove it. if not just put System.currentTimeMillis()
        if (additionalContext.containsKey("APP_EVENT_TIMESTAMP")) {
            //move the supplied timestamp out of the context map
            mBundle.putLong("APP_EVENT_TIMESTAMP", Long.parseLong(additionalContext.getString("APP_EVENT_TIMESTAMP")));
            additionalContext.remove("APP_EVENT_TIMESTAMP");
        } else if (appName.equals("Mobile Crash")) {
            mBundle.putLong("APP_EVENT_TIMESTAMP", Long.parseLong(additionalContext.getString("13.6")));
        } else {
            mBundle.putLong("APP_EVENT_TIMESTAMP", System.currentTimeMillis());
        }
        // The caller's bundle becomes the context map, so any later changes to it show up in this
        // event.
        mBundle.putBundle("APP_CONTEXT_MAP",additionalContext);

        //this iff at that point the user specified a name, and only then we add this context
        if (username != null) {
            setInternalContext("UserName", username, true);
        }

        mReportQueue = reportQueue;
    }

    /**
     * this inits when we recive a report from javascript
     */
    private void init(EventQueue reportQueue, JSONObject data)
    {
        mBundle = new Bundle();
        jsonToBundle(data, mBundle, true);
        // Set after parsing so it overrides any APP_EVENT_SOURCE sent by the caller;
        // isGenericJSEvent depends on this value.
        mBundle.putString("APP_EVENT_SOURCE", "JS");

        mReportQueue = reportQueue;
    }

    protected void setInternalContext(String key, String value, boolean override) {
        // Keys added with override true (SDK_EVENT_TYPE, UserName) share this map with user keys
        // but are never counted against MAX_CONTEXT_AMOUNT.
        // A key that is already set is overwritten and not counted again.
        boolean exists = mBundle.getBundle("APP_CONTEXT_MAP").containsKey(key);
        if (exists) {
            mLog.debug("user is overriding a value that exists.");
        }
        // The order of checks matters: the count limit applies only to user keys, while the key
        // and value length limits apply to every key. A rejected pair is logged and dropped, never
        // truncated.
        if (!override && !exists && mAmountOfCustomContext >= MAX_CONTEXT_AMOUNT) {
            mLog.error("there are to many custom values, ignoring.");
        } else if (key.length() > MAX_KEY_SIZE) {
            mLog.error("key size is too big, it is " + key.length() + " while the max value is " + MAX_KEY_SIZE + " ignoring.");
        } else if (value.length() > MAX_VALUE_SIZE) {
            mLog.error("value size is too big, it is " + value.length() + " while the max value is " + MAX_VALUE_SIZE + " ignoring.");
        } else {
            if (!override && !exists)//otherwise it does not count in the amount of keys
                mAmountOfCustomContext++;
            mBundle.getBundle("APP_CONTEXT_MAP").putString(key, value);
        }
    }

    /**
     * this function is responsible for adding key value sets to the context
     */
    public void setContextValue(String key, String value) {
        setInternalContext(key, value, false);
    }

    /**
     * this is responsible for returning a value given a set
     *
     * @return a value that is assosiated to the key
     */

    public String getContextValue(String key) {
        if (mBundle.getBundle("APP_CONTEXT_MAP").containsKey(key)) {
            return mBundle.getBundle("APP_CONTEXT_MAP").getString(key);
        } else {
            mLog.debug("user just tried to get a key that isn't there.");
        }
        return null;
    }

    public Bundle getContextValues() {
        return mBundle.getBundle("APP_CONTEXT_MAP");
    }

    /**
     * this function lets the user remove an existing key value set from their context
     */
    public void removeContextForKey(String key) {
        if (mBundle.getBundle("APP_CONTEXT_MAP").containsKey(key)) {
            // When the counter is zero, nothing is removed, even if the key exists. This includes
            // keys added with override true.
            if (mAmountOfCustomContext > 0){
                mAmountOfCustomContext--;
                mBundle.getBundle("APP_CONTEXT_MAP").remove(key);
            } else {
                mLog.warn("user just tried to remove a context but there are no custom values.");
            }
        }
    }

    /**
     * can be use by the user to print the tag name
     * can be used by evvirex to extract a tag.
     *
     * @return tag name
     */
    public String getTag() {
        return mBundle.getString("APP_EVENT_NAME");
    }

    /**
     * the concrete reporting of a tag
     */
    public void reportTag() {
        if (Evvirex.getInstance().getMode() == Configuration.Mode.ACTIVE) {
            // Outside ACTIVE mode the event is dropped silently, not queued for later.
            mReportQueue.enqueue(this, mAppEvent);
        }
    }

    /**
     * this serializes it to a string in json format.
     *
     * @return json output of the context
     */
    public String serialize(int indent) {
        try {
            return bundleToJson(mBundle).toString(indent);
        } catch (JSONException e) {
            // rethrowUnchecked is called with T fixed to RuntimeException, so the JSONException
            // leaves unwrapped and undeclared; the leading throw only tells the compiler the
            // branch ends.
            throw EvvirexContext.<RuntimeException>rethrowUnchecked(e);
        }
    }

    public long getTimestamp() {
        return mBundle.getLong("APP_EVENT_TIMESTAMP");
    }

    @Override
    public String toString() {
        return mBundle.toString();
    }

    private JSONObject bundleToJson(Bundle toParse) {
        try {
            JSONObject ret = new JSONObject();

            for(String key : toParse.keySet()) {
                Object val = toParse.get(key);

                if (val instanceof String) {
                    ret.put(key, val);
                } else if (val instanceof Long) {
                    ret.put(key, val);
                } else if (val instanceof Bundle) {
                    ret.put(key, bundleToJson((Bundle) val));
                } else if (val == null) {
                    // A null value becomes the four-letter string "null", not JSON null, so it
                    // survives a round trip through jsonToBundle, which drops JSONObject.NULL.
                    ret.put(key, "null");   //in case we hit NULL value we put nice 'null' string to unknow
                                            //value in the JSON
                } else {
                    // Only String, Long, nested Bundle and null are serializable; any other value
                    // type, such as an Integer or a boolean, makes serialize fail with this
                    // unchecked exception.
                    throw(new Exception("Unexpected instance in parsing to JSON"));
                }
            }

            return ret;
        } catch (Exception e) {
            throw EvvirexContext.<RuntimeException>rethrowUnchecked(e);
        }

    }

    private static void jsonToBundle(JSONObject toParse, Bundle out, boolean topLevel) {
        boolean isNameExsit = false;
        Iterator<String> keyIter = toParse.keys();
        while (keyIter.hasNext()) {
            String key = keyIter.next();
            Object val = toParse.opt(key);
            //don't add null-values
            if (val != JSONObject.NULL) {
                // Nested objects become nested bundles at any depth, but only the top level gets a
                // default APPLICATION_NAME.
                if (val instanceof JSONObject) {
                    Bundle inner_out = new Bundle();
                    out.putBundle(key, inner_out);
                    jsonToBundle((JSONObject) val, inner_out, false);
                } else if(key.equals("APP_EVENT_TIMESTAMP")) {
                    //in case the value will reach the app in string we need to cast it again to long
                    if(val instanceof Number) {
                        out.putLong(key, ((Number) val).longValue());
                    }
                    else {
                        try {
                            // A timestamp sent as a string, e.g. "1700000000000", is stored as a
                            // long. If it cannot be parsed, the current time is used rather than
                            // failing the whole event.
                            out.putLong(key, Long.parseLong(val.toString()));
                        } catch (Exception e) {
                            //if an exception catched we couldn't parse the long
                            out.putLong(key, System.currentTimeMillis());
                        }
                    }
                } else {
                    // Anything that is not an object or the timestamp, including numbers, booleans
                    // and arrays, is stored as its string form, so bundleToJson can always
                    // serialize it.
                    out.putString(key, val.toString());
                    //remember that the application name was supplied
                    if (topLevel && key.equals("APPLICATION_NAME")) {
                            isNameExsit = true;
                    }
                }
            }
        }
        //if we are on top level and that we didn't found APPLICATION_NAME, add this to bundle as well
        if (topLevel && !isNameExsit){
            out.putString("APPLICATION_NAME", Evvirex.getInstance().getAppName());
        }

    }

    /**
     * verify a bundle is generic and not tag related.
     */
    public boolean isGeneric() {
        String appName = mBundle.getString("APPLICATION_NAME");
        if (appName != null && appName.equals("Mobile Generic Attributes")) {
            return true;
        }
        return false;
    }

    /**
     * determine whether this is a generic JavaScript event
     */
    public boolean isGenericJSEvent() {
        String eventName = mBundle.getString("APP_EVENT_NAME");
        if (eventName != null && eventName.equals("Mobile Generic Attributes")) {
            String eventSource = mBundle.getString("APP_EVENT_SOURCE");
            if (eventSource != null && eventSource.equals("JS")) {
                // True only if APP_EVENT_NAME and APPLICATION_NAME both equal "Mobile Generic
                // Attributes" and the source is JS.
                return isGeneric();
            }
        }
        return false;
    }

    public void setAsSignificant() {
        mIsSignificant = true;
    }

    public boolean isSignificant() {
        return mIsSignificant;
    }

    @Override
    public int compareTo(Object other) {
        // Orders events by timestamp, oldest first. A missing timestamp reads as 0, and a
        // non-EvvirexContext argument throws ClassCastException.
        Long thistime = new Long(mBundle.getLong("APP_EVENT_TIMESTAMP"));
        Long othertime = new Long(((EvvirexContext) other).mBundle.getLong("APP_EVENT_TIMESTAMP"));
        return thistime.compareTo(othertime);
    }

    public EvvirexContext setAppEvent(boolean appEvent) {
        this.mAppEvent = appEvent;
        return this;
    }

    // lets a checked exception pass through unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable, checked or not, is thrown as-is
        // without being wrapped.
        throw (T) thrown;
    }
}
