package com.elmeza.member;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * বকেয়া যাচাই করে notification দেওয়ার পর্যায়ক্রমিক কাজ — Android-এর JobScheduler দিয়ে,
 * ঘণ্টায় একবার, নেটওয়ার্ক থাকলে।
 *
 * আসল কাজ Dues.refresh()-এ; নেটওয়ার্ক কাজ ব্লক করে বলে এখানে আলাদা worker thread-এ চালানো হয়।
 */
public class DuesJobService extends JobService {
    private static final int JOB_ID = 6101; // pending কাজ খোঁজার জন্য
    private static final long PERIOD_HOURS = 1;

    public static void schedule(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        // Skipping an existing job keeps each call from rescheduling and resetting the period.
        for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == JOB_ID) return; // ইতিমধ্যেই রয়েছে
        JobInfo.Builder job = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, DuesJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY) // যেকোনো নেটওয়ার্ক লাগবে
                .setPersisted(true) // reboot-এর পরও থাকে
                .setPeriodic(PERIOD_HOURS * 60L * 60 * 1000);
        try {
            js.schedule(job.build());
        } catch (Exception ignored) { // scheduler কাজ না নিলে চুপ
        }
    }

    @Override public boolean onStartJob(JobParameters params) {
        // onStartJob runs on the main thread, and refresh blocks on the network.
        new Thread(() -> {
            Dues.refresh(getApplicationContext(), true);
            // false means no retry. The periodic job still runs next period.
            jobFinished(params, false);
        }).start();
        // true keeps the job open until jobFinished.
        return true; // কাজ চলছে
    }

    /**
     * true asks for a retry. The worker thread keeps running.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; } // থামানো হলে আবার চেষ্টা
}
