/*
 * Checks that breadcrumbs left before a crash are uploaded with it, each with its source, and that
 * a dump made unreadable does not stop the uploader. The crash is staged with Sdk.crash, and the
 * next AppEvents pass leads the gateway to ask for breadcrumbs. The breadcrumb part of that upload
 * is parsed into a map from description to source.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evvirex.gateway.Gateway;
import com.evvirex.sdk.Evvirex;
import com.evvirex.sdk.FolderManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The shadow answers getProcessMemoryInfo with one entry per pid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceActivityManager.class)
public class BreadcrumbsTest {
    @Test
    public void breadcrumbsGoWithTheCrash() throws Exception {
        Sdk.init("");
        Sdk.first("KeepAlive");
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(Evvirex.getInstance().leaveBreadcrumb("Opened cart"));
        Sdk.crash("cart is empty");

        // await skips the messages counted here, so the Breadcrumb upload it finds is the one this
        // crash caused.
        int from = Sdk.gateway().messages().size();
        Sdk.pass("AppEvents");
        Gateway.Message upload = Sdk.gateway().await("Breadcrumb", from);
        JSONArray crumbs = new JSONArray(upload.part("breadcrumb"));
        // The map is keyed by description, so if two crumbs share a description only the last
        // one's source is kept.
        Map<String, String> sources = new HashMap<>();
        for (int i = 0; i < crumbs.length(); i++) {
            JSONObject crumb = crumbs.getJSONObject(i);
            sources.put(crumb.getString("Desc"), crumb.getString("Source"));
        }
        assertEquals("Tag", sources.get("Opened cart"));
        // Setting up the activity leaves a View Navigation crumb that names the activity's class.
        assertEquals("View Navigation", sources.get("Navigate to view of type <android.app.Activity>"));
        assertEquals("BuiltIn", sources.get("App crashed"));
        assertEquals("BuiltIn", sources.get("App launched"));

        // The gateway asks for the crumbs of a dump that is no longer JSON when the uploader
        // reads it.
        assertTrue(Sdk.uploaderDone());
        // While the folders are locked, the second crash's dump is still on disk after the pass,
        // so it can be overwritten with "{" before unlocking lets the uploader read it.
        FolderManager.lockFolders();
        Sdk.crash("cart is empty again");
        Sdk.pass("AppEvents");
        for (File dump : Sdk.dumps(Evvirex.getInstance().GetBaseDir())) {
            Files.write(dump.toPath(), "{".getBytes("UTF-8"));
        }
        FolderManager.unlockFolders();
        // uploaderDone must still become true even though the dump it reads is not JSON.
        assertTrue(Sdk.uploaderDone());
    }
}
