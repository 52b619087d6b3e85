package com.evvirex.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvirex.sdk.Evvirex;
import com.evvirex.sdk.EvvirexUIReports;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Example app. It starts the SDK from a JSON configuration that names the gateway, reports an
 * event, and on a tap on "Buy" leaves a breadcrumb and fetches a page. The intent's extras are its
 * settings: the gateway's address and the page to fetch.
 */
public class ExampleActivity extends Activity {
    public static final String EXTRA_SERVER = "server";
    public static final String EXTRA_PAGE = "page";

    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String config = "{\"Server\":\"" + getIntent().getStringExtra(EXTRA_SERVER) + "\","
                + "\"AccountKey\":\"example\",\"EventFilters\":[{\"INCLUDE_REPORTS\":\"*\"}]}";
        Evvirex.InitResult result = Evvirex.getInstance().parseAndInit(this, config);
        Evvirex.getInstance().tagApplication("ExampleStarted", Evvirex.Phase.Start).reportTag();

        status = new TextView(this);
        status.setText("SDK: " + result);
        Button buy = new Button(this);
        buy.setText("Buy");
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The call that an instrumented app makes for each click.
                EvvirexUIReports.reportOnClick(this, view);
                Evvirex.getInstance().leaveBreadcrumb("Tapped Buy");
                fetch(getIntent().getStringExtra(EXTRA_PAGE));
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(buy);
        layout.addView(status);
        setContentView(layout);
    }

    public TextView getStatus() {
        return status;
    }

    /** Fetches the page off the main thread and shows what came back. */
    private void fetch(final String page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(page).openConnection();
                    try (InputStream in = conn.getInputStream()) {
                        text = "Fetched: " + new String(readAll(in), "UTF-8");
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    text = "Failed: " + e.getMessage();
                }
                final String shown = text;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        status.setText(shown);
                    }
                });
            }
        }).start();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
