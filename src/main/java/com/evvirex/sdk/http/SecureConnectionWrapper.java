/*
 * Presents an instrumented HTTPS connection under the HttpsURLConnection type. General HTTP calls
 * are forwarded to an InstrumentedHttpConnection built around the real connection. TLS calls go
 * straight to that real connection through getDelegateConnection: cipher suite, certificates,
 * principals, hostname verifier and socket factory. No state is kept here besides the delegate, so
 * each overridden method's result depends on it alone.
 */
package com.evvirex.sdk.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

// Passes calls through to an instrumented wrapper around an HttpsURLConnection
public final class SecureConnectionWrapper extends HttpsURLConnection {
	/**
	 * Receives every overridden call below, either directly or through its own delegate field for
	 * the TLS methods.
	 */
	private final InstrumentedHttpConnection delegate;

	public SecureConnectionWrapper(HttpsURLConnection httpsUrlConnection, ProcessorProvider.MetricsListener processor) {
        // The superclass only needs a URL; httpsUrlConnection must be non-null, since its getURL
        // is called before anything else.
        super(httpsUrlConnection.getURL());
        this.delegate = new InstrumentedHttpConnection(httpsUrlConnection, processor);
    }

    @Override
    public String getCipherSuite() {
        // Read from the raw HTTPS connection rather than from the instrumented wrapper.
        return getDelegateConnection().getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return getDelegateConnection().getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        // An SSLPeerUnverifiedException from the raw connection propagates unchanged.
        return getDelegateConnection().getServerCertificates();
    }
    
 // Pass through of HttpURLConnection methods...
    @Override public void disconnect() {
        // Forwarded to the wrapper, not the raw connection, like every HttpURLConnection method
        // here.
        delegate.disconnect();
    }
    @Override public boolean usingProxy() {
        return delegate.usingProxy();
    }

    @Override
    public void connect() throws IOException {
        // Connect goes through the wrapper; calling the raw connection directly would bypass it.
        delegate.connect();
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public Object getContent() throws IOException {
        return delegate.getContent();
    }
   
    @SuppressWarnings("rawtypes")
	@Override
    public Object getContent(Class[] classes) throws IOException {
        // The raw Class[] is passed through unchanged to the delegate's content lookup.
        return delegate.getContent(classes);
    }

    @Override
    public int getContentLength() {
        return delegate.getContentLength();
    }

    @Override
    public String getContentType() {
        return delegate.getContentType();
    }

    @Override
    public long getDate() {
        return delegate.getDate();
    }

    @Override
    public boolean getDefaultUseCaches() {
        return delegate.getDefaultUseCaches();
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public long getExpiration() {
        return delegate.getExpiration();
    }

    @Override
    public String getHeaderField(int pos) {
        return delegate.getHeaderField(pos);
    }
    
    @SuppressWarnings("rawtypes")
	@Override
    public Map getHeaderFields() {
        // Raw Map types match the overridden signatures; the map returned is whatever the delegate
        // returns.
        return delegate.getHeaderFields();
    }
    
    @SuppressWarnings("rawtypes")
	@Override
    public Map getRequestProperties() {
        return delegate.getRequestProperties();
    }
    
    @Override
    public void addRequestProperty(String field, String newValue) {
        delegate.addRequestProperty(field, newValue);
    }

    @Override
    public String getHeaderField(String key) {
        return delegate.getHeaderField(key);
    }

    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {
        return delegate.getHeaderFieldDate(field, defaultValue);
    }

    @Override
    public int getHeaderFieldInt(String field, int defaultValue) {
        return delegate.getHeaderFieldInt(field, defaultValue);
    }

    @Override
    public String getHeaderFieldKey(int posn) {
        return delegate.getHeaderFieldKey(posn);
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Returns the delegate's response stream with no further wrapping here.
        return delegate.getInputStream();
    }

    @Override
    public long getLastModified() {
        return delegate.getLastModified();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // The request body stream likewise comes straight from the delegate.
        return delegate.getOutputStream();
    }

    @Override
    public Permission getPermission() throws IOException {
        return delegate.getPermission();
    }

    @Override
    public String getRequestProperty(String field) {
        return delegate.getRequestProperty (field);
    }

    @Override
    public URL getURL() {
        // Reports the delegate's URL, not the one handed to super.
        return delegate.getURL();
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    public void setAllowUserInteraction(boolean newValue) {
        delegate.setAllowUserInteraction(newValue);
    }

    @Override
    public void setDefaultUseCaches(boolean newValue) {
        delegate.setDefaultUseCaches(newValue);
    }

    @Override
    public void setDoInput(boolean newValue) {
        delegate.setDoInput(newValue);
    }

    @Override
    public void setDoOutput(boolean newValue) {
        delegate.setDoOutput(newValue);
    }

    @Override
    public void setIfModifiedSince(long newValue) {
        delegate.setIfModifiedSince(newValue);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        delegate.setRequestProperty(field, newValue);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        delegate.setUseCaches(newValue);
    }

    @Override
    public void setConnectTimeout(int timeoutMillis) {
        // Timeouts live on the delegate; this object's inherited timeout fields are never set.
        delegate.setConnectTimeout(timeoutMillis);
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        delegate.setReadTimeout(timeoutMillis);
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public String toString() {
        // Printing this object shows the delegate's description rather than the default one for
        // this class.
        return delegate.toString();
    }

    @Override
    public InputStream getErrorStream() {
        return delegate.getErrorStream();
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public int getResponseCode() throws IOException {
        return delegate.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return delegate.getResponseMessage();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // A ProtocolException from the delegate propagates unchanged when the method is rejected.
        delegate.setRequestMethod(method);
    }

    @Override
    public String getContentEncoding() {
        return delegate.getContentEncoding();
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        // Only the int overload is forwarded here.
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        // Principals, hostname verifier and SSL socket factory are read and set on the raw HTTPS
        // connection, bypassing the instrumented wrapper.
        return getDelegateConnection().getPeerPrincipal();
    }

    @Override
    public Principal getLocalPrincipal() {
        return getDelegateConnection().getLocalPrincipal();
    }

    @Override
    public void setHostnameVerifier (HostnameVerifier v) {
        getDelegateConnection().setHostnameVerifier(v);
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return getDelegateConnection().getHostnameVerifier();
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory sf) {
        getDelegateConnection().setSSLSocketFactory(sf);
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return getDelegateConnection().getSSLSocketFactory();
    }

    private HttpsURLConnection getDelegateConnection() {
        // The cast holds only while the delegate field contains the HttpsURLConnection given to
        // the constructor; any other type would throw ClassCastException.
        return (HttpsURLConnection) delegate.delegate;
    }
  }
