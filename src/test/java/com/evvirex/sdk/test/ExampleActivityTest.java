/*
 * Starts ExampleActivity with the gateway's URL and a page URL in its intent, presses its first
 * button and waits for the fetch to finish. It then checks the events the example reported.
 */
package com.evvirex.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evvirex.example.ExampleActivity;
import com.evvirex.gateway.Gateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs the example app as Android would, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {
    @Test
    public void theExampleReportsToTheGateway() throws Exception {
        Sdk.prepareDevice();
        String page = Sdk.page() + "/catalog";
        Intent intent = new Intent(Sdk.app(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_SERVER, Sdk.gateway().url())
                .putExtra(ExampleActivity.EXTRA_PAGE, page);
        // setup runs the activity through create, start and resume, so the example has started the
        // SDK by the time it returns.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        assertEquals("SDK: OK", activity.getStatus().getText().toString());
        Sdk.first("KeepAlive");

        // The button is the first child of the layout that holds the status view.
        Button buy = (Button) ((LinearLayout) activity.getStatus().getParent()).getChildAt(0);
        buy.performClick();
        // Waits up to 500 rounds of 20 ms, about ten seconds, for the status to begin with
        // Fetched; idling the main looper each round lets results posted to the main thread show
        // up.
        for (int i = 0; i < 500 && !activity.getStatus().getText().toString().startsWith("Fetched"); i++) {
            Thread.sleep(20);
            Sdk.idleMain();
        }
        assertEquals("Fetched: hello", activity.getStatus().getText().toString());

        Gateway.Message message = Sdk.pass("AppEvents");
        assertNotNull(Sdk.event(message, "ExampleStarted"));
        assertEquals("Buy", Sdk.event(message, "OnClick").getString("label"));
        // The page the button fetched is the URL of the HTTP event.
        assertEquals(page, Sdk.event(message, "HTTP").getString("13.5"));
    }
}
