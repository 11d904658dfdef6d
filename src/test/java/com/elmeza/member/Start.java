/*
 * For manual runs, prints the URL the WebView loaded and, after each dues job, every notice in the
 * tray with its channel, title, text and number. Unlike DuesTest's notice(), it never empties the
 * tray itself, so the notices it finds stay between runs.
 */
package com.elmeza.member;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on this machine with Robolectric as its host: a launcher, not a test, left out of
 * the test run. mvn -B test -Dtest=Start -Dsite.url=http://127.0.0.1:PORT/ -Dcookie=NAME=VALUE
 * [-Druns=N -Dgap=SECONDS]. It does the host's part: the session cookie as the WebView keeps it
 * after a login, MainActivity launched as the launcher does, then the pending dues job run as
 * JobScheduler does, runs times, gap seconds apart, printing the notice in the tray after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws InterruptedException {
        // The cookie is set before setup() so that the refresh started in onResume already finds
        // it.
        CookieManager.getInstance().setCookie(MainActivity.siteUrl(), System.getProperty("cookie", ""));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, MainActivityTest.LAUNCHER).setup().get();
        System.out.println("loaded: " + MainActivityTest.loaded(a));
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // runs defaults to 1 and gap to 0; the sleep comes only between runs, so runs=3 with
        // gap=10 gives three jobs and two 10 s waits.
        for (int run = 1; run <= Integer.getInteger("runs", 1); run++) {
            if (run > 1) Thread.sleep(Integer.getInteger("gap", 0) * 1000L);
            // Each run waits up to about 20 s for the job to call jobFinished, failing otherwise.
            DuesTest.runJob();
            StatusBarNotification[] tray = nm.getActiveNotifications();
            if (tray.length == 0) System.out.println("run " + run + ": no notice");
            for (StatusBarNotification s : tray) {
                Notification n = s.getNotification();
                System.out.println("run " + run + ": " + n.getChannelId() + " | " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | number " + n.number);
            }
        }
    }
}
