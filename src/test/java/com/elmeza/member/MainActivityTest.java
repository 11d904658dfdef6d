/*
 * Checks MainActivity under Robolectric. A launch must load the site root, create the alert and
 * silent channels with their importance, sound, vibration and badge settings, and leave one
 * persisted hourly job that needs any network. A route extra must load both at launch and through
 * onNewIntent. LAUNCHER and loaded() are shared with DuesTest and Start.
 */
package com.elmeza.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This intent carries no route extra, so the bare site root loads.
     */
    static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    static String loaded(MainActivity a) {
        // The shadow records the last URL passed to loadUrl; no page is fetched.
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test public void launchLoadsTheSiteAndSetsUpChannelsAndTheHourlyJob() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, LAUNCHER).setup().get();
        assertEquals(MainActivity.siteUrl(), loaded(a));

        NotificationManager nm = a.getSystemService(NotificationManager.class);
        NotificationChannel alert = nm.getNotificationChannel(Dues.CH_ALERT);
        NotificationChannel silent = nm.getNotificationChannel(Dues.CH_SILENT);
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, alert.getImportance());
        assertTrue(alert.canShowBadge());
        assertEquals(NotificationManager.IMPORTANCE_LOW, silent.getImportance());
        assertNull(silent.getSound());
        assertFalse(silent.shouldVibrate());
        assertTrue(silent.canShowBadge());

        // A second launch must still leave one pending job, because scheduling the same job id
        // 6101 again replaces the job instead of adding one.
        Robolectric.buildActivity(MainActivity.class, LAUNCHER).setup();
        JobScheduler js = a.getSystemService(JobScheduler.class);
        assertEquals(1, js.getAllPendingJobs().size());
        JobInfo job = js.getPendingJob(6101);
        // 60 * 60 * 1000 = 3,600,000 ms, one hour.
        assertEquals(60L * 60 * 1000, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    }

    @Test public void routeLoadsAtLaunchAndThroughOnNewIntent() {
        // The flags are the CLEAR_TOP | SINGLE_TOP pair the notification's intent uses, plus
        // NEW_TASK.
        Intent route = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(Dues.EXTRA_ROUTE, Dues.ROUTE_ME)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        assertEquals(MainActivity.siteUrl() + "#/me",
                loaded(Robolectric.buildActivity(MainActivity.class, route).setup().get()));

        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class, LAUNCHER).setup();
        // Delivering to a running activity goes through onNewIntent, not onCreate.
        running.newIntent(route);
        assertEquals(MainActivity.siteUrl() + "#/me", loaded(running.get()));
    }
}
