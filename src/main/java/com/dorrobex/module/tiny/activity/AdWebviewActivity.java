/*
 * Shows an ad page in a WebView under a bar whose colour and title come from the starting intent.
 * actionStart stores url, topBarColor and title as extras, and onCreate reads them back under the
 * same keys.
 */
package com.dorrobex.module.tiny.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dorrobex.sdk.tinyplayer.R;

/**
 * 广告页: a top bar in the ad's colour with its title and a back button, over the ad's page.
 */
public class AdWebviewActivity extends Activity {

    public static void actionStart(Context context, String url, String topBarColor, String title) {
        Intent intent = new Intent(context, AdWebviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("topBarColor", topBarColor);
        intent.putExtra("title", title);
        // A context that is not an activity can start an activity only with
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_webview);
        Intent intent = getIntent();
        // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB"; a missing or malformed
        // colour makes onCreate throw.
        findViewById(R.id.top_bar).setBackgroundColor(Color.parseColor(intent.getStringExtra("topBarColor")));
        ((TextView) findViewById(R.id.ad_title)).setText(intent.getStringExtra("title"));
        findViewById(R.id.ad_back).setOnClickListener(v -> finish());
        WebView webView = findViewById(R.id.ad_webview);
        // A plain WebViewClient keeps links loading inside this WebView rather than handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(intent.getStringExtra("url"));
    }
}
