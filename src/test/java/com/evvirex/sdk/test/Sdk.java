package com.evvirex.sdk.test;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.evvirex.gateway.Gateway;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.evvirex.sdk.Evvirex;
import com.evvirex.sdk.FolderManager;
import com.evvirex.sdk.ReportWorker;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part for the tests as a device would, and talks to the gateway stand-in that
 * each test JVM starts once.
 */
final class Sdk {
    static final String ALL_EVENTS = ",\"EventFilters\":[{\"INCLUDE_REPORTS\":\"*\"}]";
    private static Gateway gateway;

    private Sdk() {
    }

    static synchronized Gateway gateway() throws Exception {
        if (gateway == null) {
            gateway = Gateway.start(0);
        }
        return gateway;
    }

    /** Answers "hello" on every path. */
    static final HttpHandler HELLO = exchange -> {
        byte[] body = "hello".getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    };

    /**
     * A web server of the app's own on 127.0.0.2, which the SDK monitors (it leaves out
     * 127.0.0.1, localhost and its gateway). It answers "hello" on every path.
     */
    static String page() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
        server.createContext("/", HELLO);
        server.start();
        return "http://127.0.0.2:" + server.getAddress().getPort();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants INTERNET as the install does, and has the battery's sticky broadcast. */
    static void prepareDevice() {
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        app().sendStickyBroadcast(battery);
    }

    /** A configuration naming the gateway, with more members (",\"K\":V...") appended. */
    static String config(String members) throws Exception {
        return "{\"Server\":\"" + gateway().url() + "\",\"AccountKey\":\"acme\"" + members + "}";
    }

    static Evvirex.InitResult init(String members) throws Exception {
        prepareDevice();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        return Evvirex.getInstance().parseAndInit(app(), config(members));
    }

    static ReportWorker worker() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ReportWorker) {
                return (ReportWorker) thread;
            }
        }
        throw new IllegalStateException("no worker");
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the first message of the type from the start of the run, and for the worker to
     * have handled the answer.
     */
    static Gateway.Message first(String type) throws Exception {
        Gateway.Message message = gateway().await(type, 0);
        settle();
        return message;
    }

    /**
     * Wakes the worker from its sleep, as the SDK does when the app goes to the background. An
     * interrupt that arrives while it works can be taken by a wait inside that work.
     */
    static void wake() throws Exception {
        settle();
        worker().interrupt();
    }

    /** Waits until the worker sleeps, its pass done. */
    static void settle() throws Exception {
        ReportWorker worker = worker();
        long end = System.currentTimeMillis() + 30000;
        while (!isSleeping(worker)) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the worker does not sleep");
            }
            Thread.sleep(20);
        }
    }

    private static boolean isSleeping(Thread worker) {
        StackTraceElement[] stack = worker.getStackTrace();
        return worker.getState() == Thread.State.TIMED_WAITING && stack.length > 0
                && stack[0].getMethodName().startsWith("sleep");
    }

    /** Wakes the worker for one pass and waits for the message of the type that it sends. */
    static Gateway.Message pass(String type) throws Exception {
        idleMain();
        int from = gateway().messages().size();
        wake();
        Gateway.Message message = gateway().await(type, from);
        settle();
        return message;
    }

    /** The context maps of all events of that name. */
    static java.util.List<JSONObject> all(Gateway.Message message, String name) throws Exception {
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        JSONArray events = events(message);
        for (int i = 0; i < events.length(); i++) {
            if (name.equals(events.getJSONObject(i).optString("APP_EVENT_NAME"))) {
                found.add(events.getJSONObject(i).getJSONObject("APP_CONTEXT_MAP"));
            }
        }
        return found;
    }

    static JSONArray events(Gateway.Message message) throws Exception {
        return new JSONArray(message.part("events"));
    }

    /** The context map of the first event of that name, or null. */
    static JSONObject event(Gateway.Message message, String name) throws Exception {
        java.util.List<JSONObject> found = all(message, name);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Crashes a thread of the app. The runtime's default handler, which the SDK chains to, is a
     * quiet one here.
     */
    static void crash(String message) throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "checkout");
        thread.start();
        thread.join();
    }

    /** The crash dumps in the folder. */
    static java.io.File[] dumps(java.io.File folder) {
        return folder.listFiles((dir, name) -> name.endsWith(".dump"));
    }

    /** Waits until the folder holds no crash dump. */
    static boolean dumpsRemoved(java.io.File folder) throws Exception {
        for (int i = 0; i < 500; i++) {
            if (dumps(folder).length == 0) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Waits for the crash dump uploader, if one runs, and tells whether the dump folders are free
     * after it.
     */
    static boolean uploaderDone() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getSimpleName().equals("CrashDumpUploader")) {
                thread.join(10_000);
            }
        }
        FolderManager manager = new FolderManager(Evvirex.getInstance().GetBaseDir(), Evvirex.getInstance().GetPendingDir());
        manager.start();
        manager.join(10_000);
        return !manager.isAlive();
    }

    /** Reads the whole answer of a plain GET. */
    static String get(String url) throws Exception {
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try (java.io.InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
