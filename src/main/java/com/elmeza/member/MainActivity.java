/*
 * Opens the member site in a WebView, creates the dues notification channels and schedules the
 * dues job on creation, then loads the site root plus any route the launching intent carries.
 * onNewIntent loads a route that reaches an activity already running. Each resume starts a
 * background Dues refresh that does not alert.
 */
package com.elmeza.member;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * অ্যাপের শুরু — সদস্য সাইট WebView-এ খোলে, notification channel ও বকেয়ার কাজ (DuesJobService) চালু করে।
 * notification-এ tap করলে "route" extra-র রুট (যেমন #/me) খোলে।
 */
public class MainActivity extends Activity {
    private WebView web;

    /** সদস্য সাইটের ঠিকানা, '/' দিয়ে শেষ। The system property site.url points it elsewhere. */
    public static String siteUrl() {
        // This is read on every call, not cached, so a property set after the app starts (as
        // DuesTest does in @Before) takes effect from the next load.
        return System.getProperty("site.url", "https://elmeza.com/");
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        web = findViewById(R.id.webview);
        web.getSettings().setJavaScriptEnabled(true); // the site routes by #/...
        web.setWebViewClient(new WebViewClient()); // its pages open inside the WebView
        Dues.channels(this);
        DuesJobService.schedule(this);
        // From API 33 notifications need this permission; without it Dues.post is refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        open(getIntent());
    }

    /** The notification's intent (CLEAR_TOP | SINGLE_TOP) reaches a running activity here. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls then return this intent rather than the launching one.
        setIntent(intent);
        open(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // অ্যাপ খোলা থাকলে শান্তভাবে হালনাগাদ, সতর্ক নয়; refresh blocks on the network.
        new Thread(() -> Dues.refresh(getApplicationContext(), false)).start();
    }

    private void open(Intent intent) {
        String route = intent.getStringExtra(Dues.EXTRA_ROUTE);
        // With no route the bare root loads; with route "#/me" the root followed by #/me loads.
        web.loadUrl(siteUrl() + (route == null ? "" : route));
    }
}
