package com.elmeza.member;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * বকেয়ার notification — সাইটের api.php?a=dues (WebView কুকি দিয়ে) থেকে তথ্য এনে দেখানো হয়।
 * background-এ JobScheduler (DuesJobService) এটা ডাকে।
 *
 * দু-ধরনের নোটিশ:
 *  - নতুন বকেয়া → সতর্ক (শব্দ+কম্পন, CH_ALERT)
 *  - শুধু তালিকা হালনাগাদ → শান্ত (শব্দ/কম্পন নেই, CH_SILENT)
 * প্রতিটির আলাদা channel + badge।
 */
public final class Dues {
    private Dues() {}

    /** সতর্ক করা নতুন বকেয়া notification */
    public static final String CH_ALERT = "dues_alert";
    /** শান্ত তালিকা-হালনাগাদ notification */
    public static final String CH_SILENT = "dues_silent";
    public static final int NOTIF = 3001;
    private static final String PREFS = "bmf_dues";
    /** tap করলে অ্যাপ খুলবে এই রুটে ("route" extra) */
    public static final String EXTRA_ROUTE = "route";
    public static final String ROUTE_ME = "#/me";
    private static final long DAY = 24L * 60 * 60 * 1000; // দিনে একবার পুনরায় মনে করানো

    /** দুটি notification channel বানায়। Android 8+ */
    public static void channels(Context ctx) {
        // Channels exist only from API 26. Creating one that already exists does not change its
        // importance or sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // সতর্ক করা নতুন বকেয়া — শব্দ+কম্পন
        NotificationChannel a = new NotificationChannel(CH_ALERT,
                "\u09a8\u09a4\u09c1\u09a8 \u09ac\u0995\u09c7\u09af\u09bc\u09be", NotificationManager.IMPORTANCE_DEFAULT);
        a.setShowBadge(true);
        nm.createNotificationChannel(a);
        // শান্ত তালিকা-হালনাগাদ — নিঃশব্দ, কম্পন নেই
        NotificationChannel s = new NotificationChannel(CH_SILENT,
                "\u09ac\u0995\u09c7\u09af\u09bc\u09be\u09b0 \u09b0\u09bf\u09ae\u09be\u0987\u09a8\u09cd\u09a1\u09be\u09b0",
                NotificationManager.IMPORTANCE_LOW);
        s.setShowBadge(true);
        s.setSound(null, null);
        s.enableVibration(false);
        nm.createNotificationChannel(s);
    }

    /**
     * সাইট থেকে বকেয়া এনে দরকার হলে notification দেখায়। mayAlert=false হলে কেবল শান্ত নোটিশ।
     * নেটওয়ার্ক কাজ ব্লক করে — main thread-এ ডাকা যাবে না।
     */
    public static void refresh(Context ctx, boolean mayAlert) {
        long[] r = fetch();
        if (r == null) return; // নেটওয়ার্ক/লগইন/পার্স সমস্যা — চুপচাপ, পরেরবার চেষ্টা
        // The array order is count, total, latest_id, as built in fetch.
        int count = (int) r[0]; long total = r[1]; long latest = r[2];
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (count <= 0) {
            // বকেয়া শেষ — ট্রে পরিষ্কার; latest ধরে রাখি যাতে পরের নতুন বকেয়া চেনা যায়
            nm.cancel(NOTIF);
            // Zeroing total and posted makes the next positive count always post, because changed
            // and daily are then both true.
            p.edit().putLong("latest", latest).putLong("total", 0).putLong("posted", 0).apply();
            return;
        }
        long seen = p.getLong("latest", 0);
        // Parsed totals are never negative, so the -1 default makes the first positive total count
        // as changed.
        long last = p.getLong("total", -1);
        long posted = p.getLong("posted", 0);
        long now = System.currentTimeMillis();
        // seen > 0 keeps the first fetch from alerting: with nothing stored (seen 0, latest 42) it
        // only records 42, and a later latest of 45 alerts.
        boolean isNewArrival = latest > seen && seen > 0; // আগে দেখা latest-এর চেয়ে বড় id
        boolean newer = mayAlert && isNewArrival;         // সতর্ক — প্রতিটি নতুন বকেয়ায় একবার
        boolean changed = total != last;                  // তালিকা হালনাগাদ — শান্ত
        // শেষ notification-এর পর এক দিন পেরোলে আবার দেখাই
        boolean daily = (now - posted) >= DAY;
        if (!newer && !changed && !daily) {
            // কিছু দেখানোর নেই, তবু latest তুলে রাখি
            if (latest > seen) p.edit().putLong("latest", latest).apply();
            return;
        }
        post(ctx, nm, count, total, newer);
        // State is saved even when notify was refused inside post, so a missing permission does
        // not cause a retry every run.
        p.edit().putLong("latest", latest).putLong("total", total).putLong("posted", now).apply();
    }

    private static void post(Context ctx, NotificationManager nm, int n, long total, boolean newer) {
        // tap → অ্যাপ খুলে "আমার" ট্যাব
        Intent open = new Intent(ctx, MainActivity.class);
        open.putExtra(EXTRA_ROUTE, ROUTE_ME);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE exists only from API 23.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open, piFlags);

        String title = newer
                ? "\u09a8\u09a4\u09c1\u09a8 \u09ac\u0995\u09c7\u09af\u09bc\u09be \u2014 \u09f3" + total
                : "\u09ac\u0995\u09c7\u09af\u09bc\u09be \u0986\u099b\u09c7 \u2014 \u09f3" + total;
        String text = "\u0986\u09aa\u09a8\u09be\u09b0 " + n
                + "\u099f\u09bf \u09ac\u0995\u09c7\u09af\u09bc\u09be \u0986\u099b\u09c7\u0964 \u09aa\u09b0\u09bf\u09b6\u09cb\u09a7 \u0995\u09b0\u09a4\u09c7 \u099f\u09cd\u09af\u09be\u09aa \u0995\u09b0\u09c1\u09a8\u0964";
        // From API 26 the channel decides sound and importance. The priority and defaults below
        // apply only on older versions.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, newer ? CH_ALERT : CH_SILENT)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFF00A651)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setNumber(n)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setContentIntent(pi);
        if (newer) {
            // সতর্ক: শব্দ+কম্পন
            b.setPriority(NotificationCompat.PRIORITY_DEFAULT).setDefaults(NotificationCompat.DEFAULT_ALL);
        } else {
            // শান্ত তালিকা-হালনাগাদ: নিঃশব্দ, কম্পন নেই, বারবার সতর্ক করবে না
            b.setPriority(NotificationCompat.PRIORITY_LOW).setOnlyAlertOnce(true).setSilent(true);
        }
        try {
            nm.notify(NOTIF, b.build());
        } catch (SecurityException ignored) {
            // notification-এর অনুমতি নেই — চুপ
        }
    }

    /**
     * api.php?a=dues থেকে count/total/latest_id তোলে। নেটওয়ার্ক কাজ ব্লক করে, তাই worker
     * thread থেকে ডাকতে হয়। লগইন না করা, 200 ছাড়া অন্য উত্তর বা পার্স ব্যর্থ হলে null।
     */
    private static long[] fetch() {
        HttpURLConnection con = null;
        try {
            String base = MainActivity.siteUrl();
            String cookie = CookieManager.getInstance().getCookie(base);
            if (cookie == null || cookie.isEmpty()) return null; // সাইটে লগইন করা নেই
            con = (HttpURLConnection) new URL(base + "api.php?a=dues").openConnection();
            con.setRequestProperty("Cookie", cookie);
            con.setRequestProperty("Accept", "application/json");
            // A redirect becomes a non-200 code and returns null instead of reading the redirected
            // page.
            con.setInstanceFollowRedirects(false); // লগইন পাতায় redirect মানে কুকি অচল — অনুসরণ না করে null
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            StringBuilder sb = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            String ln;
            while ((ln = r.readLine()) != null) sb.append(ln);
            r.close();
            // JSON {"count":N,"total":T,"latest_id":I} থেকে regex দিয়ে মান তোলা
            Matcher mc = Pattern.compile("\"count\"\\s*:\\s*(\\d+)").matcher(sb);
            // Only count is required; total and latest_id fall back to 0 when absent.
            if (!mc.find()) return null; // error body/malformed JSON → চুপ skip
            Matcher mt = Pattern.compile("\"total\"\\s*:\\s*(\\d+)").matcher(sb);
            Matcher mi = Pattern.compile("\"latest_id\"\\s*:\\s*(\\d+)").matcher(sb);
            return new long[]{Long.parseLong(mc.group(1)),
                    mt.find() ? Long.parseLong(mt.group(1)) : 0,
                    mi.find() ? Long.parseLong(mi.group(1)) : 0};
        } catch (Throwable t) {
            // This also catches a number too long for a long. Returning null leaves the stored
            // state unchanged.
            return null;
        } finally {
            // This runs on every path, including the early null returns.
            if (con != null) con.disconnect();
        }
    }
}
