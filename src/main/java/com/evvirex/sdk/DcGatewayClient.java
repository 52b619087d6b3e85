/*
 * Sends device data to an HTTP gateway as multipart/form-data POSTs and returns the gateway's text
 * response. configure stores the base URL, package name, credential and a static Configuration.
 * buildUrl turns these, plus per-call values, into the query string on each request. sendKeepAlive
 * and sendEvents go through postMessage, which builds a multipart body in memory with the payload
 * deflated and passes it to executePost; sendCrashDump instead renders a crash JSON file as text,
 * zips it to a temporary file and streams it through uploadFile. Both transport paths apply the
 * optional HTTP proxy and, below API 21, the static TLS socket factory, and both rethrow failures
 * unchecked through sneakyThrow.
 */
package com.evvirex.sdk;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import com.evvirex.sdk.reporter.AppEpaReporter;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public final class DcGatewayClient {

    private final static EvvirexLogger.LoggerClass logger = EvvirexLogger.getLoggerClass("HttpHandler");
    
    private String baseUrl;
    private String packageName;
    /**
     * Holds the text that parseAppKey writes into its builder, or null when no credential was
     * given or that text is empty; useAppKey decides whether buildUrl sends it as app_key or as
     * account.
     */
    private String credential;
    private boolean useAppKey;

    /**
     * Shared by every instance; if the constructor in the static block below throws, this stays
     * null and the error is only logged.
     */
    private static TlsSocketFactory sslFactory = null;

    static{
        try {
            sslFactory = new TlsSocketFactory();
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
    }
    /**
     * Static, so the last configure call on any instance sets the proxy settings that all
     * instances and the static uploadFile read; sending before any configure call fails when
     * config is dereferenced.
     */
    private static Configuration config;

    public final void configure(String baseUrl, String packageName, String credential, final Configuration config) {
        this.baseUrl = baseUrl;
        this.packageName = packageName;
        // Reset first, so reconfiguring with a null credential, or one whose parsed text is empty,
        // drops the old value; in the null case useAppKey keeps its previous value.
        this.credential = null;
        DcGatewayClient.config = config;

        if (credential != null) {
            StringBuilder type = new StringBuilder();
            // The returned flag becomes useAppKey and the text appended to type becomes the
            // credential.
            this.useAppKey = Configuration.parseAppKey(credential, type);
            String s = type.toString();
            if (s.length() > 0) {
                this.credential = s;
            }
        }

        //Always accept cookies globally for this app
        if (CookieHandler.getDefault() == null) {
            // Installed only when no default handler exists, so a handler the app set itself is
            // kept; HttpURLConnection then stores gateway cookies and resends them on later
            // requests, which logCookies reads back.
            CookieManager cookieManager = new CookieManager();
            CookieHandler.setDefault(cookieManager);
        }
    }

    /**
     * Keeps the scheme and host of baseUrl but replaces its path, then appends the fixed
     * capability version followed by the per-call values. For example, path /Mobile/DCGateway with
     * msgType KeepAlive yields
     * /Mobile/DCGateway?capability_ver=ANDROID-SDK-1.1&msg_type=KeepAlive&device_id=… on the base
     * host. Uri.Builder percent-encodes each value.
     */
    private String buildUrl(String path, String deviceId, String dcGatewayConfigVersion, String msgType, String crashHash, String breadcrumbHash) {
        Uri.Builder builder = Uri.parse(this.baseUrl).buildUpon();
        builder.path(path);

        builder.appendQueryParameter("capability_ver", "ANDROID-SDK-1.1");
        builder.appendQueryParameter("msg_type", msgType);
        builder.appendQueryParameter("device_id", deviceId);
        builder.appendQueryParameter("cfg_ver", dcGatewayConfigVersion);
        builder.appendQueryParameter("pkg_name", this.packageName);
        // Read from the singleton on every call, so that instance must already hold its
        // application info.
        builder.appendQueryParameter("pkg_ver", Evvirex.getInstance().getApplicationInfo().versionText);

        if (this.credential != null) {
            if(this.useAppKey) {
                builder.appendQueryParameter("app_key", this.credential);
            } else {
                builder.appendQueryParameter("account", this.credential);
            }
        }

        // Both hash parameters are left out when null; sendCrashDump passes null for the
        // breadcrumb hash, and postMessage passes a crash hash only for Breadcrumb messages.
        if (crashHash != null) {
            builder.appendQueryParameter("crash_hash", crashHash);
        }

        if (breadcrumbHash != null) {
            builder.appendQueryParameter("breadcrumb_hash", breadcrumbHash);
        }

        return builder.build().toString();
    }

    /**
     * An empty body string makes postMessage skip every form part, so the request carries only the
     * opening --, the boundary and the closing --.
     */
    protected final String sendKeepAlive(String deviceId, String dcGatewayConfigVersion) {
        String res;
        logger.debug("Sending KeepAlive");
        res = postMessage("", deviceId, dcGatewayConfigVersion, "KeepAlive", null, null);
        logger.debug("Sent successfully");
        return res;
    }

    /**
     * Renders the crash JSON as readable text: an application and version header, a formatted
     * time, then one block per thread with its exception and stack frames. Optional keys fall back
     * to [Unknown]. A missing Threads array, or a thread without Stack, throws, and the raw JSON
     * text is returned instead.
     */
    private static String describeCrash(final JSONObject crash) {
        try {
            String res = "";
            res += "Application: " + (crash.has("ApplicationName") ? crash.getString("ApplicationName") : "[Unknown]") + " (" + (crash.has("ApplicationID") ? crash.getString("ApplicationID") : "[Unknown]") + ")\n";
            res += "Version: " + (crash.has("ApplicationVersion") ? crash.getString("ApplicationVersion") : "[Unknown]") + "\n";

            String time = "[Unknown]";
            try {
                if (crash.has("Timestamp")) {
                    // Timestamp is parsed as epoch milliseconds held in a string; a non-numeric
                    // value leaves the time as [Unknown] while the rest is still rendered.
                    long ts = Long.parseLong(crash.getString("Timestamp"));
                    // Formats in the device's default time zone and locale.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date(ts);
                    time = format.format(date);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            res += "Crash time: " + time + "\n\n";

            String threadDump = "";

            JSONArray threads = crash.getJSONArray("Threads");
            for (int i = 0, cnt = threads.length(); i < cnt; ++i) {
                String l = "";
                JSONObject thread = threads.getJSONObject(i);
                l += "Thread #" + (thread.has("ID") ? thread.getString("ID") : "[Unknown]") + " " + (thread.has("Name") ? "\"" + thread.getString("Name") + "\"" : "[Unknown]") + "\n";
                l += thread.has("ExceptionType") ? ("Exception: " + thread.getString("ExceptionType") + (thread.has("ExceptionCode") ? " - " + thread.getString("ExceptionCode") : "") + "\n") : "";

                JSONArray stack = thread.getJSONArray("Stack");
                l += "Stack:\n";
                for (int j = 0, cnt2 = stack.length(); j < cnt2; ++j) {
                    l += "\t" + stack.getString(j) + "\n";
                }

                l += "\n";

                // threads with an exception go first, the others after them
                if (thread.has("ExceptionType")) {
                    // Prepending means the last exception thread read comes first: threads A with
                    // an exception, B, and C with an exception give the order C, A, B.
                    threadDump = l + threadDump;
                } else {
                    threadDump += l;
                }
            }

            res += threadDump;

            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return crash.toString();
    }

    /**
     * Only the text from describeCrash is zipped, under the crash file's own name, not the file
     * bytes. The archive always goes to tmp.zip in the base directory, so each call overwrites the
     * previous one. Any error, including a missing file, is rethrown unchecked, and the crash file
     * itself is not deleted here.
     */
    protected final void sendCrashDump(String path, String deviceId, String dcGatewayConfigVersion, String crashHash) {
        try {
            String urlKey = "crash-dump";
            File file = new File(path);
            if (!file.exists()) {
                throw new Exception("File not found <" + path + ">");
            }

            logger.info("Sending File <" + path + ">");

            // The server receives the crash hash as crash_hash, and no breadcrumb_hash is added.
            String url = buildUrl("/Mobile/DCGateway", deviceId, dcGatewayConfigVersion, "CrashDump", crashHash, null);

            String zippedPath = Evvirex.getInstance().GetBaseDir().getAbsolutePath() + File.separator + "tmp.zip";

            ZipOutputStream zipOutputStream = new ZipOutputStream(
                    new FileOutputStream(zippedPath));

            // Takes the text after the last separator, so /a/b/crash.json gives crash.json; with
            // no separator, lastIndexOf returns -1 and the whole path is used.
            String entryName = path.substring(path.lastIndexOf(File.separator) + 1);
            ZipEntry zipEntry = new ZipEntry(entryName);

            zipOutputStream.putNextEntry(zipEntry);

            JSONObject crashJSON = CrashHandler.readJsonFile(path);
            String crashDescription = describeCrash(crashJSON);

            byte[] bytes = crashDescription.getBytes("UTF-8");
            zipOutputStream.write(bytes);

            zipOutputStream.closeEntry();
            // Closing before the upload writes the zip's central directory; uploading earlier
            // would send an incomplete archive.
            zipOutputStream.close();

            file = new File(zippedPath);
            uploadFile(file.getAbsolutePath(), url, urlKey);

            // Reached only after a successful upload; a failed upload throws first and leaves
            // tmp.zip in place until the next call overwrites it.
            if (!file.delete()) {
                logger.error("Failed to remove File <" + file.getAbsolutePath() + ">");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    /**
     * Streams one file in a single POST. With a non-null urlKey the bytes are wrapped as one
     * multipart part named urlKey; with null they are sent raw and no Content-Type is set. Being
     * static, it depends on the config stored by an earlier configure call.
     */
    static void uploadFile(String path, String url, final String urlKey) {
        try {
            String twoHyphen = "--";
            String boundary = "H9rMoe8utp5VuJEucwi4aXNzLD0yHczMojF9o7rX";
            String end = "\r\n";

            File file = new File(path);
            if (!file.exists()) {
                throw new Exception("File not found <" + path + ">");
            }

            logger.info("Sending File <" + path + ">");

            HttpURLConnection conn = null;
            if (config.mHTTPProxyHost != null) {
                Proxy proxy = new Proxy(
                        Proxy.Type.HTTP,
                        new InetSocketAddress(config.mHTTPProxyHost,
                                config.mHTTPProxyPort)
                );
                conn = (HttpURLConnection) new URL(url).openConnection(proxy);

                // Basic credentials are added when either the username or the password is
                // non-empty; both must be non-null because isEmpty is called on each.
                if (!config.mHTTPProxyUsername.isEmpty() || !config.mHTTPProxyPassword.isEmpty()) {
                    String basicAuth = "Basic " + Base64.encodeToString((config.mHTTPProxyUsername + ":" + config.mHTTPProxyPassword).getBytes(), Base64.NO_WRAP);
                    conn.setRequestProperty ("Proxy-Authorization", basicAuth);
                }

            } else {
                conn = (HttpURLConnection) new URL(url).openConnection();
            }

            // Below API 21, HTTPS connections use the shared factory in place of the platform
            // default; on newer versions the default is kept.
            if (android.os.Build.VERSION.SDK_INT < 21) {
                if(conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslFactory);
                }
            }
            OutputStream os = null;
            FileInputStream is = null;

            int bytesRead = 0;
            int totalBytesLength = 0;

            // Only the connect timeout is set; waiting for the response uses the connection's
            // default read timeout.
            conn.setConnectTimeout(30000);
            conn.setDoOutput(true);
            // Chunked mode sends the body in 1024-byte chunks as it is written, so no
            // Content-Length is needed before the file is read.
            conn.setChunkedStreamingMode(1024);
            conn.setRequestProperty("Connection", "close");

            if (urlKey != null) {
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            }

            try {
                os = conn.getOutputStream();
                if (urlKey != null) {
                    String startPartBoundary = twoHyphen + boundary + end;
                    // Part header: the boundary line, a disposition naming the field, the
                    // octet-stream type, then a blank line before the file bytes.
                    String fileHeader = startPartBoundary 
                            + "Content-Disposition: form-data; name=\"" + urlKey + "\"" + end
                            + "Content-Type: application/octet-stream" + end
                            + end; 

                    byte[] temp = fileHeader.getBytes("UTF-8");
                    os.write(temp);
                    // Header and trailer sizes are passed to addPending as they are written; the
                    // file byte count is passed only after a response arrives.
                    AppEpaReporter.addPending(temp.length);
                }

                is = new FileInputStream(path);
                final byte[] buffer = new byte[1024 * 100];

                while ((bytesRead = is.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                    totalBytesLength += bytesRead;
                }

                if (urlKey != null) {
                    // The leading CRLF ends the file data, and the trailing -- after the boundary
                    // closes the multipart body.
                    final String endPartBoundary = end
                            + twoHyphen + boundary + twoHyphen + end;
                    byte[] temp = endPartBoundary.getBytes("UTF-8");
                    os.write(temp);
                    AppEpaReporter.addPending(temp.length);
                }

                os.flush();
            } finally {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
            }

            logger.info("Trying to send File <" + path + "> size=<" + totalBytesLength + ">");

            // Completes the request; a network failure here throws and is rethrown through
            // sneakyThrow.
            int serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = conn.getResponseMessage();
            logger.info("sendCrashDump: server responded " + serverResponseCode);

            conn.disconnect();

            // Runs for any response status, before the status is checked.
            AppEpaReporter.addPending(totalBytesLength);

            // Only 200 counts as success; any other status is logged and then thrown.
            if (serverResponseCode != 200) {
                logger.error("Failed to send <" + path + ">: " + serverResponseMessage);
                throw new Exception("Failed to send <" + path + ">");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    /**
     * messageType picks the body layout in postMessage: AppEvents, HandshakeAttributes and
     * Breadcrumb each have a layout when the string is non-empty, and other types are expected
     * only with an empty string. The return value is the gateway's response text.
     */
    protected final String sendEvents(String eventsStringToSend, String deviceId,
                                String dcGatewayConfigVersion, String messageType, String[] crashHashes, String breadcrumbText) {
        String res;
        logger.debug("Sending events: " + messageType);
        res = postMessage(eventsStringToSend, deviceId, dcGatewayConfigVersion, messageType, crashHashes, breadcrumbText);
        logger.debug("Sent successfully");
        return res;
    }

    /**
     * Builds the whole body in memory so executePost can send it with a fixed length. The body
     * starts with --, and each part is the boundary, CRLF, headers, a blank line, the data, CRLF
     * and the next --, so the final boundary and -- close it. For example, AppEvents with hashes
     * and breadcrumb text gives the parts events, crash-hashes and breadcrumb-hashes, in that
     * order.
     */
    private String postMessage(String eventsStringToSend, String deviceId,
                               String dcGatewayConfigVersion, String messageType, String[] crashHashes, String breadcrumbText) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
            String boundary = "H9rMoe8utp5VuJEucwi4aXNzLD0yHczMojF9o7rX";
            String doubleDash = "--";
            String crashHash = null;
            baos.write(doubleDash.getBytes("UTF-8"));

            if (eventsStringToSend.length() > 0) {
                if (messageType == "AppEvents") {
                    byte[] bytesFromString = null;
                    baos.write(boundary.getBytes("UTF-8"));
                    int b = 0x0d;// 13; carriage return
                    baos.write(b);
                    b = 0x0a;// 10; new line
                    baos.write(b);

                    String content = "Content-Disposition: form-data; name=\"";
                    baos.write(content.getBytes("UTF-8"));
                    content = "events";
                    baos.write(content.getBytes("UTF-8"));
                    content = "\"; filename=\"\"\r\n";
                    baos.write(content.getBytes("UTF-8"));

                    content = "Content-Type: application/dc-zlib-compress\r\n\r\n";
                    baos.write(content.getBytes("UTF-8"));

                    // The payload is zlib-deflated UTF-8, matching the
                    // application/dc-zlib-compress type declared just above.
                    bytesFromString = deflate(eventsStringToSend);
                    for (int i = 0; i < bytesFromString.length; i++) {
                        baos.write(bytesFromString[i]);
                    }
                    b = 0x0d;// 13;
                    baos.write(b);
                    b = 0x0a;// 10;
                    baos.write(b);

                    // Hashes are sent as a JSON array string such as ["a","b"]; the part is
                    // skipped when the array is null or empty.
                    if (crashHashes != null && crashHashes.length > 0) {
                        JSONArray array = new JSONArray();
                        for (final String str : crashHashes) {
                            array.put(str);
                        }

                        baos.write(doubleDash.getBytes("UTF-8"));
                        baos.write(boundary.getBytes("UTF-8"));
                        b = 0x0d;// 13; carriage return
                        baos.write(b);
                        b = 0x0a;// 10; new line
                        baos.write(b);
                        content = "Content-Disposition: form-data; name=\"";
                        baos.write(content.getBytes("UTF-8"));
                        content = "crash-hashes";
                        baos.write(content.getBytes("UTF-8"));
                        content = "\"\r\nContent-Type: text\r\n\r\n";
                        baos.write(content.getBytes("UTF-8"));
                        baos.write(array.toString().getBytes("UTF-8"));

                        b = 0x0d;
                        baos.write(b);
                        b = 0x0a;
                        baos.write(b);
                    }
                    if (breadcrumbText != null && breadcrumbText.length() > 0) {
                        baos.write(doubleDash.getBytes("UTF-8"));
                        baos.write(boundary.getBytes("UTF-8"));
                        b = 0x0d;// 13; carriage return
                        baos.write(b);
                        b = 0x0a;// 10; new line
                        baos.write(b);

                        content = "Content-Disposition: form-data; name=\"";
                        baos.write(content.getBytes("UTF-8"));
                        content = "breadcrumb-hashes";
                        baos.write(content.getBytes("UTF-8"));
                        content = "\"\r\nContent-Type: text\r\n\r\n";
                        baos.write(content.getBytes("UTF-8"));
                        // Sent uncompressed as plain UTF-8, unlike the deflated events part.
                        bytesFromString = breadcrumbText.getBytes("UTF-8");
                        baos.write(bytesFromString);

                        b = 0x0d;// 13; carriage return
                        baos.write(b);
                        b = 0x0a;// 10; new line
                        baos.write(b);
                    }
                } else if (messageType == "HandshakeAttributes") {
                    byte[] bytesFromString = null;
                    baos.write(boundary.getBytes("UTF-8"));
                    int b = 0x0d;// 13; carriage return
                    baos.write(b);
                    b = 0x0a;// 10; new line
                    baos.write(b);

                    String content = "Content-Disposition: form-data; name=\"";
                    baos.write(content.getBytes("UTF-8"));
                    content = "attributes";
                    baos.write(content.getBytes("UTF-8"));

                    content = "\"; filename=\"\"\r\n";
                    baos.write(content.getBytes("UTF-8"));
                    content = "Content-Type: application/dc-zlib-compress\r\n\r\n";
                    baos.write(content.getBytes("UTF-8"));

                    bytesFromString = deflate(eventsStringToSend);
                    for (int i = 0; i < bytesFromString.length; i++) {
                        baos.write(bytesFromString[i]);
                    }
                    b = 0x0d;// 13;
                    baos.write(b);
                    b = 0x0a;// 10;
                    baos.write(b);
                } else if (messageType == "Breadcrumb") {
                    // Only the first hash is used, and it travels in the URL as crash_hash rather
                    // than in the body; every other type leaves crashHash null.
                    if (crashHashes != null && crashHashes.length > 0) {
                        crashHash = crashHashes[0];
                    }
                    byte[] bytesFromString = null;
                    baos.write(boundary.getBytes("UTF-8"));
                    int b = 0x0d;// 13; carriage return
                    baos.write(b);
                    b = 0x0a;// 10; new line
                    baos.write(b);

                    String content = "Content-Disposition: form-data; name=\"";
                    baos.write(content.getBytes("UTF-8"));
                    content = "breadcrumb";
                    baos.write(content.getBytes("UTF-8"));

                    content = "\"; filename=\"\"\r\n";
                    baos.write(content.getBytes("UTF-8"));
                    content = "Content-Type: application/dc-zlib-compress\r\n\r\n";
                    baos.write(content.getBytes("UTF-8"));

                    bytesFromString = deflate(eventsStringToSend);
                    for (int i = 0; i < bytesFromString.length; i++) {
                        baos.write(bytesFromString[i]);
                    }
                    b = 0x0d;// 13;
                    baos.write(b);
                    b = 0x0a;// 10;
                    baos.write(b);
                } else {
                    // The request is still sent; for this type the body contains no form part.
                    logger.error("Unexpected message type with body that isn't empty");
                }

                // Opens the final delimiter, which the boundary and -- written below complete.
                baos.write(doubleDash.getBytes("UTF-8"));
            }

            // For an empty string, these follow the opening -- directly, giving a body of --, the
            // boundary, then --.
            baos.write(boundary.getBytes("UTF-8"));
            baos.write(doubleDash.getBytes("UTF-8"));

            // crashHash goes out as crash_hash, and breadcrumbText as breadcrumb_hash, so for
            // AppEvents that text appears both as the breadcrumb_hash query value and in the body.
            String resultJSON = executePost("/Mobile/DCGateway", deviceId, dcGatewayConfigVersion, messageType, baos.toByteArray(), crashHash, breadcrumbText);

            return resultJSON;
        } catch (Exception e) {
            logger.error(e.getMessage() + "\n" + e.toString());
            // Logs and rethrows the original exception unchecked, so this method needs no throws
            // clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * Debug logging only: lists the cookies that the default CookieManager holds for the
     * connection's URL. If another CookieHandler type is installed the cast throws; that error,
     * like a URL that cannot convert to a URI, is swallowed so logging never affects the request.
     */
    private static void logCookies(HttpURLConnection conn, String phase) {
        try {
            CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
            if (cookieManager != null) {
                CookieStore store = cookieManager.getCookieStore();
                final List<HttpCookie> cookies = store.get(conn.getURL().toURI());

                logger.debug(phase + ":");
                logger.debug("Cookies: " + cookies);
            }
        }
        //This will catch if there's a cookie manager  but for some reason cant work with conn.getURL()
        catch (Exception ignored) {
        }
    }

    /**
     * Sends the prebuilt body and returns the response text, but only for HTTP 200. Any other
     * status, or an error while reading the response, is logged and turned into an exception, and
     * the connection is disconnected in finally on every path.
     */
    private String executePost(String path, String deviceId,
                               String dcGatewayConfigVersion, String messageType, byte[] content, String crashHash,
                               String breadcrumbHash) {
        HttpURLConnection conn = null;
        try {
            String url = buildUrl(path, deviceId, dcGatewayConfigVersion, messageType, crashHash,
                    breadcrumbHash);
            if (config.mHTTPProxyHost != null) {
                Proxy proxy = new Proxy(
                        Proxy.Type.HTTP,
                        new InetSocketAddress(config.mHTTPProxyHost, config.mHTTPProxyPort)
                );
                conn = (HttpURLConnection) new URL(url).openConnection(proxy);

                if (!config.mHTTPProxyUsername.isEmpty() || !config.mHTTPProxyPassword.isEmpty()) {
                    String basicAuth = "Basic " + Base64.encodeToString((config.mHTTPProxyUsername + ":" + config.mHTTPProxyPassword).getBytes(), Base64.NO_WRAP);
                    conn.setRequestProperty("Proxy-Authorization", basicAuth);
                }

            } else {
                conn = (HttpURLConnection) new URL(url).openConnection();
            }

            if(android.os.Build.VERSION.SDK_INT < 21) {
                if (conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslFactory);
                }
            }

            logger.debug("POST to " + url + " started for: " + content);

            logCookies(conn, "Cookies BEFORE send");

            conn.setUseCaches(false);
            conn.setConnectTimeout(30000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Connection", "close");
            // This boundary must match the one postMessage writes into the body, because the body
            // is built there and only sent here.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=H9rMoe8utp5VuJEucwi4aXNzLD0yHczMojF9o7rX");
            // Fixed-length mode declares Content-Length as the body size and streams without
            // buffering; writing a different number of bytes makes the request fail.
            conn.setFixedLengthStreamingMode(content.length);

            final OutputStream os = conn.getOutputStream();

            os.write(content);
            os.flush();
            os.close();

            int responseCode = 0;

            try {
                responseCode = conn.getResponseCode();

                logger.debug("executePOST: server responded " + responseCode);

                logCookies(conn, "Cookies AFTER send");

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));

                    char[] tmp = new char[1024];
                    StringBuilder response = new StringBuilder();

                    int cnt;
                    while ((cnt = br.read(tmp)) >= 0) {
                        response.append(tmp, 0, cnt);
                    }

                    br.close();

                    // The body size is passed to addPending only on a 200 response.
                    if (content.length > 0)
                        AppEpaReporter.addPending(content.length);

                    return response.toString();
                } else
                    logger.debug("executePOST received invalid : " + conn.getResponseMessage());
            }
            catch (IOException io) {
                logger.error("executePOST Failed: the connection was aborted: " + io);
            } catch (Exception e) {
                logger.error("executePOST: " + e.getMessage() + ", "
                        + e.toString());
            }

            // Reached after any non-200 status or a caught error, so callers never get a null
            // result.
            throw (new Exception("Did not send POST"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        } finally {
            if (null != conn)
                conn.disconnect();
        }
    }

    /**
     * Compresses the UTF-8 bytes into a zlib stream at the default level. finish is called before
     * the loop so that deflate drains all the output, up to 1024 bytes per pass, until finished
     * reports true; end then releases the deflater's native memory.
     */
    private static byte[] deflate(String plainContent)
            throws IOException {
        byte[] contentArr = plainContent.getBytes("UTF-8");
        final Deflater deflater = new Deflater();
        deflater.setInput(contentArr);

        final ByteArrayOutputStream baos = new ByteArrayOutputStream(
                contentArr.length);

        deflater.finish();
        final byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            baos.write(buffer, 0, count);
        }
        deflater.end();
        baos.close();

        byte[] output = baos.toByteArray();
        logger.debug("Compressed message: " + contentArr.length + "->" + output.length);
        return output;
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable propagates unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(t), which ends the
        // method for flow analysis.
        throw (T) thrown;
    }

}
