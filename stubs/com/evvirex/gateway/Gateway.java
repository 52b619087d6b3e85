package com.evvirex.gateway;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * STAND-IN for the data-collector gateway that the SDK posts to, which can't be had here. It is
 * not the real server: it accepts what DcGatewayClient sends, decodes and keeps it, prints one
 * line per message, and answers with the configuration its operator set (from a JSON settings
 * file or a test's call) plus the instructions that follow from what it holds.
 *
 * Run: java stubs/com/evvirex/gateway/Gateway.java PORT [settings.json]
 * settings.json holds the Configuration object (cfg_ver, Operational, General, Monitoring).
 */
public final class Gateway {

    /** One message as received and decoded. */
    public static final class Message {
        /** msg_type of a /Mobile/DCGateway post, or "Logs" for a log upload. */
        public final String type;
        public final String path;
        public final Map<String, String> query;
        /** Part name to decoded text: deflated parts inflated, a zip's entries as text. */
        public final Map<String, String> parts = new LinkedHashMap<>();
        /** The request's headers as they arrived. */
        public Headers headers;

        Message(String type, String path, Map<String, String> query) {
            this.type = type;
            this.path = path;
            this.query = query;
        }

        public String param(String name) {
            return query.get(name);
        }

        public String part(String name) {
            return parts.get(name);
        }
    }

    private static final Pattern QUOTED = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern BREADCRUMB_ID = Pattern.compile("\"breadcrumb\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern EVENT_NAME = Pattern.compile("\"APP_EVENT_NAME\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final HttpServer server;
    private final List<Message> received = new ArrayList<>();
    private final Set<String> dumps = new LinkedHashSet<>();
    private final Set<String> breadcrumbs = new LinkedHashSet<>();
    private String configuration = "{\"cfg_ver\":\"1\",\"Operational\":{\"Mode\":\"Active\"}}";
    private String sendLogsUrl;
    private boolean sendHandshake;
    private boolean failing;

    private Gateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/Mobile/", this::handle);
        server.start();
    }

    /** Starts on the loopback address; port 0 takes a free one. */
    public static Gateway start(int port) throws IOException {
        return new Gateway(port);
    }

    public static void main(String[] args) throws IOException {
        Gateway gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        if (args.length > 1) {
            gateway.setConfiguration(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        }
        System.out.println("Gateway stand-in listening on " + gateway.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The Configuration object (JSON text) sent with every answer. */
    public synchronized void setConfiguration(String json) {
        configuration = json.trim();
    }

    /** Asks once for the SDK's logs, uploaded to /Mobile/{url}. */
    public synchronized void requestLogs(String url) {
        sendLogsUrl = url;
    }

    /** Asks once for the handshake attributes. */
    public synchronized void requestHandshake() {
        sendHandshake = true;
    }

    /** While set, every post is answered 503. */
    public synchronized void setFailing(boolean failing) {
        this.failing = failing;
    }

    public synchronized List<Message> messages() {
        return new ArrayList<>(received);
    }

    /** Waits up to 30 s for a message of the type at index from or later. */
    public synchronized Message await(String type, int from) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            for (int i = from; i < received.size(); i++) {
                if (received.get(i).type.equals(type)) {
                    return received.get(i);
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new IllegalStateException("no " + type + " message arrived");
            }
            wait(left);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        boolean gateway = path.equals("/Mobile/DCGateway");
        Message message = new Message(gateway ? String.valueOf(query.get("msg_type")) : "Logs", path, query);
        message.headers = exchange.getRequestHeaders();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.contains("boundary=")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), message);
        } else if (body.length > 0) {
            message.parts.put("body", unzip(body));
        }

        String answer;
        int status;
        synchronized (this) {
            status = failing ? 503 : 200;
            answer = failing ? "" : answer(message);
            received.add(message);
            notifyAll();
        }
        System.out.println(summary(message) + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Keeps what arrived and builds the instructions; runs under the lock. */
    private String answer(Message message) {
        if ("CrashDump".equals(message.type) && message.param("crash_hash") != null) {
            dumps.add(message.param("crash_hash"));
        }
        if ("Breadcrumb".equals(message.type) && message.param("breadcrumb_hash") != null) {
            breadcrumbs.add(message.param("breadcrumb_hash"));
        }
        StringBuilder instructions = new StringBuilder("\"Configuration\":").append(configuration);
        if (sendLogsUrl != null) {
            instructions.append(",\"SendLogs\":{\"sendLogsURL\":\"").append(sendLogsUrl).append("\"}");
            sendLogsUrl = null;
        }
        if (sendHandshake) {
            instructions.append(",\"SendHandshakeAttributes\":{}");
            sendHandshake = false;
        }
        List<String> missingDumps = missing(QUOTED, message.part("crash-hashes"), dumps);
        if (!missingDumps.isEmpty()) {
            instructions.append(",\"SendCrash\":{\"crash-hashes\":").append(jsonArray(missingDumps)).append("}");
        }
        List<String> missingCrumbs = missing(BREADCRUMB_ID, message.part("breadcrumb-hashes"), breadcrumbs);
        if (!missingCrumbs.isEmpty()) {
            instructions.append(",\"SendBreadcrumbs\":{\"breadcrumb-hashes\":").append(jsonArray(missingCrumbs)).append("}");
        }
        return "{\"instructions\":{" + instructions + "}}";
    }

    private static List<String> missing(Pattern pattern, String text, Set<String> held) {
        List<String> result = new ArrayList<>();
        if (text != null) {
            Matcher m = pattern.matcher(text);
            while (m.find()) {
                if (!held.contains(m.group(1)) && !result.contains(m.group(1))) {
                    result.add(m.group(1));
                }
            }
        }
        return result;
    }

    private static String jsonArray(List<String> values) {
        StringBuilder sb = new StringBuilder("[");
        for (String value : values) {
            sb.append(sb.length() > 1 ? "," : "").append('"').append(value).append('"');
        }
        return sb.append(']').toString();
    }

    private static String summary(Message message) {
        StringBuilder line = new StringBuilder(message.type);
        if (message.param("device_id") != null) {
            line.append(" device=").append(message.param("device_id"));
        }
        for (Map.Entry<String, String> part : message.parts.entrySet()) {
            line.append(' ').append(part.getKey()).append('=');
            List<String> names = new ArrayList<>();
            Matcher m = EVENT_NAME.matcher(part.getValue());
            while (m.find()) {
                names.add(m.group(1));
            }
            line.append(names.isEmpty() ? part.getValue().length() + " chars" : names.toString());
        }
        return line.toString();
    }

    /**
     * Splits a multipart body on its boundary. Bytes map one to one onto ISO-8859-1 chars, so the
     * binary parts survive the split.
     */
    private static void parseMultipart(byte[] body, String boundary, Message message) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int partStart = start + delimiter.length();
            int next = text.indexOf(delimiter, partStart);
            if (next < 0) {
                break;
            }
            String part = text.substring(partStart, next);
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd >= 0) {
                String headers = part.substring(0, headersEnd);
                String content = part.substring(headersEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                Matcher name = PART_NAME.matcher(headers);
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                String value;
                if (headers.contains("application/dc-zlib-compress")) {
                    value = new String(readAll(new InflaterInputStream(new ByteArrayInputStream(bytes))), StandardCharsets.UTF_8);
                } else if (headers.contains("application/octet-stream")) {
                    value = unzip(bytes);
                } else {
                    value = new String(bytes, StandardCharsets.UTF_8);
                }
                message.parts.put(name.find() ? name.group(1) : "part", value);
            }
            start = next;
        }
    }

    /** The text of each zip entry, headed by its name; bytes that are no zip as text. */
    private static String unzip(byte[] bytes) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                sb.append("== ").append(entry.getName()).append('\n');
                sb.append(new String(readAll(zip), StandardCharsets.UTF_8)).append('\n');
            }
        }
        return sb.length() > 0 ? sb.toString() : new String(bytes, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
