/*
 * Replaces a protocol's handler in URL's static protocol-to-handler table with itself, keeping the
 * original handler and calling its openConnection methods by reflection. install must succeed
 * first. It records the original, makes both openConnection methods callable and puts this object
 * in the table. Each later open asks the ProcessorProvider for a processor and, if one is found,
 * passes the connection to the subclass's wrapConnection; otherwise the original handler's
 * connection is returned. Subclasses choose the protocol and the wrapper.
 */
package com.evvirex.sdk.http;

import com.evvirex.sdk.EvvirexLogger;

import java.io.IOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Hashtable;

public abstract class UrlStreamHandlerHook extends URLStreamHandler {
	private static final EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass(UrlStreamHandlerHook.class.getSimpleName());
	/**
	 * Set by install and cleared by openDirect after a failed reflective call; while false,
	 * connections are opened unwrapped.
	 */
	private boolean installed = false;
	private URLStreamHandler originalHandler;
	private ProcessorProvider registry;
	private Method openConnectionMethod;
	private Method openConnectionProxyMethod;

	public final boolean install(ProcessorProvider registry) {
        this.registry = registry;

        @SuppressWarnings("rawtypes")
		Hashtable table = findHandlerTable();
        if (table == null)
            return false;

        // The handler already cached for this protocol; without one there is nothing to delegate
        // to and install fails.
        this.originalHandler = ((URLStreamHandler)table.get(getProtocol()));
        if (this.originalHandler == null)
            return false;

        // Perform reflection to discover the handler's openConnection methods,
        // make them accessible, and insert the instrumenting stream handler.
        Class<?> handlerClass = originalHandler.getClass();

        // Walk up the class hierarchy until a class declaring both openConnection methods is found
        while (handlerClass != null) {
	        try {
	            // getDeclaredMethod sees only methods declared by this exact class, so both
	            // overloads must come from the same class; a class declaring only
	            // openConnection(URL) is skipped in favour of its parent.
	            this.openConnectionMethod = handlerClass.getDeclaredMethod("openConnection", URL.class);
	            this.openConnectionProxyMethod = handlerClass.getDeclaredMethod("openConnection", URL.class, Proxy.class);
	  
	            Method.setAccessible(new AccessibleObject[] {
	                this.openConnectionMethod, 
	                this.openConnectionProxyMethod }, true);
	            
	            // Registered only after both methods are accessible, so this handler never sits in
	            // the table without usable delegate methods.
	            table.put(getProtocol(), this);
	            installed = true;
	            
	            return true;
	        } catch (NoSuchMethodException e) {
	            handlerClass = handlerClass.getSuperclass();
	        }
        }
        
        // Reached when no class up to Object declares both methods; the table is left unchanged.
        return false;
    }

    public static boolean uninstall() {
        @SuppressWarnings("rawtypes")
		Hashtable table = findHandlerTable();
        if (table != null) {
            // Empties the whole table, so every cached protocol handler is dropped, not only this
            // hook.
            table.clear();
            return true;
        }

        return false;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
	private static Hashtable findHandlerTable() {
        Field[] urlFields = URL.class.getDeclaredFields();
        int fieldCount = urlFields.length;
        Field currentField = null;
        Hashtable handlerTable = new Hashtable();

        for (int i = 0; i < fieldCount; ++i) {
            currentField = urlFields[i];
            // Picks declared fields whose type is Hashtable or a subclass and reads each as a
            // static field; the first non-null value is returned.
            if (handlerTable.getClass().isAssignableFrom(
                currentField.getType())) {
                try {
                    // Access is opened for the read and closed again once a table is found; access
                    // failures move on to the next field.
                    currentField.setAccessible(true);
                    handlerTable = 
                        (Hashtable) currentField.get(null);

                    if (handlerTable != null) {
                        currentField.setAccessible(false);
                        return handlerTable;
                    }
                } catch (IllegalArgumentException e) {

                } catch (SecurityException e) {

                } catch (IllegalAccessException e) {

                }
            }
        }

        return null;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        ProcessorProvider.MetricsListener processor;
        // Falls back to the original handler when not installed or when the registry has no
        // processor for this URL.
        if ((!this.installed) || ((processor = findProcessor(url)) == null))
            return openDirect(url, null);

        return openMonitored(url, null, processor);
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        ProcessorProvider.MetricsListener processor;

        if ((url == null) || (proxy == null))
            throw new IllegalArgumentException("url == null || proxy == null");

        if ((!this.installed) || ((processor = findProcessor(url)) == null))
        	return openDirect(url, proxy);

        return openMonitored(url, proxy, processor);
    }

    private ProcessorProvider.MetricsListener findProcessor(URL url) {
        return registry.getProcessor(url);
    }

    /**
     * A failure is thrown as an IOException, the handler's own one when it threw one. While
     * installed, it also turns monitoring off for all later calls.
     */
    private URLConnection openDirect(URL url, Proxy proxy) throws IOException {
        URLConnection conn = null;
        // explain only shapes the log message; callers see just the IOException.
        String explain = "";
        IOException exception = null;
        try {
            if (proxy == null)
                conn = (URLConnection)openConnectionMethod.invoke(originalHandler, new Object[] { url });
            else
                conn = (URLConnection)openConnectionProxyMethod.invoke(originalHandler, new Object[] { url, proxy });
        } catch (IllegalArgumentException e) {
            explain = "bad arguments";
            exception = new IOException(e.getMessage());
        } catch (IllegalAccessException e) {
            explain = "security restrictions";
            exception = new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            explain = "an invocation problem";
            exception = e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
        }

        if (exception != null) {
            // Only the first failure while installed is logged, since the flag is cleared before
            // the rethrow.
            if (this.installed) {
                this.installed = false;
                logger.error("Failed to monitor a " + getProtocol() + " connection due to " + explain);
            }
            throw exception;
        }

        return conn;
    }

    private URLConnection openMonitored(URL url, Proxy proxy, ProcessorProvider.MetricsListener processor) throws IOException {
    	URLConnection httpUrlConnection = openDirect(url, proxy);

        // Checked again because monitoring may have been turned off meanwhile. In that case the
        // connection is returned unwrapped. The cast assumes the original handler yields
        // HttpURLConnection instances.
        if (this.installed) {
            httpUrlConnection = wrapConnection(
                (HttpURLConnection)httpUrlConnection,
                processor);
        }

        return httpUrlConnection;
    }

    /**
     * Builds the instrumented connection; called only while installed, with the original handler's
     * connection cast to HttpURLConnection.
     */
    protected abstract URLConnection wrapConnection(URLConnection connection, ProcessorProvider.MetricsListener processor);

    /**
     * Protocol name used as the key to read and replace the handler in the table, and in the
     * failure log message.
     */
    protected abstract String getProtocol();
}
