/*
 * Turns Apache HttpClient log records into per-request metrics. Each record is keyed by logger
 * name and source method. Connection, request-line, status-line and release messages fill in a
 * RequestMetrics held per thread. That RequestMetrics is handed to the processor for its URL when
 * the connection is released.
 */
package com.evvirex.sdk.http;

import com.evvirex.sdk.EvvirexLogger;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("rawtypes")
public final class HttpLogHandler {
	/**
	 * Each thread gets its own RequestMetrics, created on first get(), so the casts below never
	 * see null even before a connection record arrives.
	 */
	private final ThreadLocal requestState = new ThreadLocal() {
        protected final Object initialValue() {
            return new RequestMetrics();
        }
    };
    private final static EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass("Evvirex SDK");
	private ProcessorProvider processors;

	  public HttpLogHandler(ProcessorProvider processors) {
		  this.processors = processors;
	  }

    private static boolean isCalledFromSdk() {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        String className;

        // Starts at 3 to skip this method, processRecord and processRecord's direct caller; any
        // deeper frame in the SDK but outside its test package marks the request as the SDK's own.
        for (int i = 3; i < stackTrace.length; i++) {
            className = stackTrace[i].getClassName();

            if (className.startsWith("com.evvirex.sdk")
            	&& !className.startsWith("com.evvirex.sdk.test")
            	)
                return true;
        }

        return false;
    }

    public final void processRecord(LogRecord record) {
    	String key = record.getLoggerName() + "/" + record.getSourceMethodName();
    	String message = record.getMessage();

    	if (key.equals("org.apache.http.impl.conn.SingleClientConnManager/getConnection") ||
    		key.equals("org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager/getConnection") ||
    		key.equals("org.apache.http.impl.conn.tsccm.ConnPoolByRoute/createEntry") ||
    		key.equals("org.apache.http.impl.conn.tsccm.ConnPoolByRoute/getFreeEntry")) {
    		Pattern p = Pattern.compile("->(.*?)\\]");
    		Matcher m = p.matcher(message);
    		String host = null;
    		if (m.find()) {
    		  host = m.group(1);
    		}

    		RequestMetrics newRequest = new RequestMetrics();
    		newRequest.markRequestStart();

    		try {
    			newRequest.url = new URL(host);
    		}
    		catch(MalformedURLException e) {
    			logger.error("Failed to build URL(scheme://host): " + e);
    		}
    		requestState.set(newRequest);
    	}
    	else if (key.equals("org.apache.http.headers/sendRequestHeader")) {
    		if (message.startsWith(">> GET") || message.startsWith(">> POST")) {
    			// '>> GET /a/b HTTP/1.1' splits into '>>', 'GET', '/a/b', 'HTTP/1.1', so index 1
    			// is the method and index 2 the path.
    			String temp_array[] = message.split(" ");
    			try {
    				((RequestMetrics)requestState.get()).method = temp_array[1];
    				String urlPath = temp_array[2];
    				URI baseUri = ((RequestMetrics)requestState.get()).url.toURI();
    				URL fullUrl = baseUri.resolve(urlPath).toURL();
    				logger.debug("Full URL: " + fullUrl);
    				((RequestMetrics)requestState.get()).url = fullUrl;
    			}
    			catch(Exception e){
    				logger.error("Failed to build full URL: " + e);
    			}
    		}
    	}
    	else if (key.equals("org.apache.http.headers/receiveResponseHeader")) {
    		if(message.startsWith("<< HTTP")) {
    			int responseCode = 0;
    			try {
    				// '<< HTTP/1.1 200 OK' gives '200' at index 2; a non-numeric token leaves the
    				// earlier code in place.
    				responseCode = Integer.parseInt(message.split(" ")[2]);
    				((RequestMetrics)requestState.get()).responseCode = responseCode;
    			}
    			catch(NumberFormatException e) {
    			}
    		}
    	}
    	else if (
    		key.equals("org.apache.http.impl.conn.SingleClientConnManager/releaseConnection") ||
    		key.equals("org.apache.http.impl.conn.tsccm.ConnPoolByRoute/freeEntry")
    	) {
        	((RequestMetrics)requestState.get()).markResponseEnd();
        	((RequestMetrics)requestState.get()).endMillis = System.currentTimeMillis();

        	// End times are stored before this check, so the SDK's own requests are timed but
        	// never reported.
        	if (isCalledFromSdk())
                return;

        	final RequestMetrics copy = (RequestMetrics)requestState.get();

        	// Keeps the same RequestMetrics from being reported more than once; a new connection
        	// record starts a fresh object with the flag cleared.
        	if (copy.reported)
                return;

        	copy.reported = true;
        	ProcessorProvider.MetricsListener processor = processors.getProcessor(copy.url);

        	// Nothing is reported unless a status code or received header bytes were recorded, nor
        	// when no processor is registered for the URL.
        	if (copy.responseCode != 0 || copy.headerBytesReceived != 0)
        		if (processor != null)
        			processor.report(copy);
    	}
    }
}
