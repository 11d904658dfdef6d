/*
 * Drives Dues.refresh and DuesJobService under Robolectric against an in-process HttpServer on a
 * free local port. Each test picks the server's answer through the fields code and body. Before
 * each test, site.url points at that server and a session cookie is set; after it, the server
 * stops and the property is cleared. Tests read the tray through notice(), which also empties it,
 * and check the dues state kept in the "bmf_dues" preferences.
 */
package com.elmeza.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The dues jobs through Dues and DuesJobService, against a small site on 127.0.0.1 that answers each case. */
@RunWith(RobolectricTestRunner.class)
public class DuesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * The test reads this state to compare it and backdates its "posted" key to force a daily
     * reminder.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("bmf_dues", 0);
    private HttpServer site;
    /**
     * Applied only to the dues query; any other request gets 200.
     */
    private int code = 200;
    private String body;

    @Before public void startSite() throws IOException {
        // Port 0 lets the system pick a free port, which is read back for site.url.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/api.php", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // A redirect leads to a page that would post if it were followed.
            ex.getResponseHeaders().set("Location", "/api.php?a=login");
            // A length of 0 makes the body chunked, so it can be of any size.
            ex.sendResponseHeaders(ex.getRequestURI().getQuery().equals("a=dues") ? code : 200, 0);
            ex.getResponseBody().write(b);
            ex.close();
        });
        site.start();
        System.setProperty("site.url", "http://127.0.0.1:" + site.getAddress().getPort() + "/");
        // The cookie is set after the property so that it belongs to the local server's URL; one
        // test removes it to cover a logged-out member.
        CookieManager.getInstance().setCookie(MainActivity.siteUrl(), "PHPSESSID=abc");
        Dues.channels(app);
    }

    @After public void stopSite() {
        site.stop(0);
        System.clearProperty("site.url");
    }

    /** Runs the dues job as JobScheduler does, until it calls jobFinished. */
    static void runJob() throws InterruptedException {
        DuesJobService job = Robolectric.buildService(DuesJobService.class).create().get();
        assertTrue(job.onStartJob(null));
        // onStartJob returning true means the work goes on after it returns, so this polls up to
        // 400 times 50 ms, about 20 s.
        for (int i = 0; i < 400 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(50);
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    /** The notice in the tray, or null; the tray is emptied for the next step. */
    private Notification notice() {
        StatusBarNotification[] tray = nm.getActiveNotifications();
        // Cancelling all notices means the next call sees only notices posted after this one.
        nm.cancelAll();
        return tray.length == 0 ? null : tray[0].getNotification();
    }

    private void answer(int count, long total, long latest) {
        // For example, answer(2, 500, 42) gives {"count":2,"total":500,"latest_id":42}.
        body = "{\"count\":" + count + ",\"total\":" + total + ",\"latest_id\":" + latest + "}";
    }

    @Test public void hourlyJobIsQuietFirstAlertsOnANewDueAndRemindsDaily() throws InterruptedException {
        answer(2, 500, 42);
        runJob();
        assertEquals(Dues.CH_SILENT, notice().getChannelId());

        runJob();
        assertNull(notice()); // the same answer within a day

        // latest_id rises from 42 to 45, a new due, so this run is expected to alert, with a title
        // ending in the total 800 and number equal to count 3.
        answer(3, 800, 45);
        runJob();
        Notification alert = notice();
        assertEquals(Dues.CH_ALERT, alert.getChannelId());
        assertTrue(alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith("800"));
        assertEquals(3, alert.number);

        // Moving "posted" back 24 hours makes the unchanged answer due for its daily reminder,
        // which is expected on the silent channel.
        prefs.edit().putLong("posted", System.currentTimeMillis() - 24L * 60 * 60 * 1000).apply();
        runJob();
        assertEquals(Dues.CH_SILENT, notice().getChannelId()); // the daily reminder
    }

    @Test public void openAppStaysQuietAndPaidDuesClearTheNotice() {
        answer(2, 500, 42);
        Dues.refresh(app, false);
        notice();
        answer(3, 800, 45);
        // With alert false, even the new due 45 is expected on the silent channel.
        Dues.refresh(app, false);
        assertEquals(Dues.CH_SILENT, nm.getActiveNotifications()[0].getNotification().getChannelId());

        // A count of 0 is expected to cancel the notice; count 1 with the same latest_id 45 then
        // posts again with number 1.
        answer(0, 0, 45);
        Dues.refresh(app, true);
        assertEquals(0, nm.getActiveNotifications().length);
        answer(1, 500, 45);
        Dues.refresh(app, true);
        assertEquals(1, notice().number);
    }

    @Test public void noCookieRedirectOrCountlessBodyPostNothingAndKeepTheState() {
        answer(2, 500, 42);
        Dues.refresh(app, true);
        notice();
        // This snapshot is taken after one good answer; the three failed refreshes below must
        // leave the state exactly equal to it.
        Map<String, ?> state = prefs.getAll();

        // The values 9, 900 and 99 would alert if any failed response were taken as valid.
        answer(9, 900, 99);
        CookieManager.getInstance().removeAllCookies(null);
        Dues.refresh(app, true);
        CookieManager.getInstance().setCookie(MainActivity.siteUrl(), "PHPSESSID=abc");
        code = 302;
        Dues.refresh(app, true);
        code = 200;
        body = "{\"total\":900,\"latest_id\":99}";
        Dues.refresh(app, true);
        assertNull(notice());
        assertEquals(state, prefs.getAll());
    }

    @Test public void tapOpensTheAppOnMe() throws PendingIntent.CanceledException {
        answer(2, 500, 42);
        Dues.refresh(app, true);
        // Robolectric records the activity this starts; that intent is then used to build
        // MainActivity, which is expected to load the #/me route.
        notice().contentIntent.send();
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(MainActivity.siteUrl() + "#/me", MainActivityTest.loaded(a));
    }
}
