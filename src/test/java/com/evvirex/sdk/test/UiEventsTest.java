/*
 * Checks that a reported click, a reported text change and the activity's resume, pause and stop
 * all arrive as named events in one AppEvents post. The test checks the context fields each event
 * carries.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.Button;

import com.evvirex.gateway.Gateway;
import com.evvirex.sdk.EvvirexUIReports;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UiEventsTest {
    @Test
    public void clicksAndLifecycleBecomeUiEvents() throws Exception {
        Sdk.init(Sdk.ALL_EVENTS);
        Sdk.first("KeepAlive");
        // setup drives the activity to resumed, which yields onActivityResumed. pause().stop()
        // then adds the paused and stopped events before the pass.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        Button pay = new Button(activity);
        pay.setText("Pay");
        pay.setId(42);
        EvvirexUIReports.reportOnClick(activity, pay);
        EvvirexUIReports.reportSetText(activity, "Total: 12");
        controller.pause().stop();

        // One pass sends every event queued so far, so all the lookups below read this one
        // message.
        Gateway.Message message = Sdk.pass("AppEvents");
        JSONObject click = Sdk.event(message, "OnClick");
        // The click's label is the button's text, its type is the view's class name, its id is the
        // numeric id as text, and handler_type is the activity's class.
        assertEquals("Pay", click.getString("label"));
        assertEquals("android.widget.Button", click.getString("type"));
        assertEquals("42", click.getString("id"));
        assertEquals(Activity.class.getName(), click.getString("handler_type"));
        assertEquals("Total: 12", Sdk.event(message, "SetText").getString("text"));
        JSONObject resumed = Sdk.event(message, "onActivityResumed");
        assertEquals(Activity.class.getName(), resumed.getString("type"));
        assertNotNull(resumed.getString("activityClass"));
        assertNotNull(Sdk.event(message, "onActivityPaused"));
        assertNotNull(Sdk.event(message, "onActivityStopped"));
    }
}
