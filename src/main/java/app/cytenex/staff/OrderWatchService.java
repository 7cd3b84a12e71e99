/*
 * Keeps a foreground service alive that polls the shop server every 10 seconds for orders waiting
 * to be accepted, rings and notifies when an unalerted order appears, and posts a problem notice
 * when the server stays unreachable. onCreate creates the channels, posts the ongoing notice,
 * takes a wake lock and schedules check on one background thread. check fetches the waiting ids
 * and passes them to onWaiting, which compares them with the static seen set under the class lock.
 * The static silence and waitingNow methods share that lock and the seen and lastWaiting sets, so
 * they can be called from outside the service.
 */
package app.cytenex.staff;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service: polls the server for orders waiting to be accepted. On a new order it starts
 * the looping alarm tone (Alarm.start) and posts a notification that opens New Orders.
 * Also alerts loudly if it can't reach the server for ~1 min.
 *
 * Only order IDs not yet seen trigger an alarm. An order stays "seen" until it leaves the
 * waiting list, so it never retriggers the alarm while it is still waiting.
 */
public class OrderWatchService extends Service {

    /**
     * The delay counts from the end of one check to the start of the next, so a slow request (up
     * to 8 s to connect plus 8 s to read) stretches the cycle instead of overlapping it.
     */
    private static final int EVERY_SECONDS = 10;
    /**
     * Measured from lastOk, so with a 10 s cadence the first failing check after a full minute
     * without a good reply raises the notice.
     */
    private static final long OFFLINE_AFTER_MS = 60_000;

    /**
     * Each id is reused on every notify call, so a new notice replaces the old one with the same
     * id instead of stacking beside it.
     */
    private static final int ID_WATCH = 1;
    private static final int ID_ORDER = 2;
    private static final int ID_PROBLEM = 3;

    /** Orders we've already alerted about (or silenced) while still waiting. */
    private static final Set<Integer> seen = new HashSet<>();
    /** What the server was showing as waiting as of the last sweep. */
    private static Set<Integer> lastWaiting = new HashSet<>();

    static volatile boolean openRequested = false;

    /**
     * Only openNewOrder sets this extra, and it is the only difference between its intent and the
     * one from openApp.
     */
    static final String EXTRA_OPEN_NEW = "pmo_open_new";

    static final String CHANNEL_WATCH = "watch";
    static final String CHANNEL_ORDER = "orders";
    static final String CHANNEL_PROBLEM = "problems";

    /**
     * A single thread, so check never runs concurrently with itself, and lastOk and
     * lastProblemSound are touched only from that thread.
     */
    private ScheduledExecutorService loop;
    private PowerManager.WakeLock wake;
    /**
     * Starts at construction, which gives a freshly started service a one-minute grace before it
     * reports being offline.
     */
    private long lastOk = System.currentTimeMillis();
    /**
     * Zero makes the first offline notice loud, since the current time minus zero is far beyond
     * two minutes.
     */
    private long lastProblemSound = 0;

    static void start(Context c) {
        Intent i = new Intent(c, OrderWatchService.class);
        // On Android O and later the service must be started this way, and it must then call
        // startForeground promptly, which onCreate does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
        else c.startService(i);
    }

    static void stop(Context c) { c.stopService(new Intent(c, OrderWatchService.class)); }

    /** Silence and forget: don't re-ring for anything pending now. */
    static void silence(Context c) {
        // Marks every order from the last sweep as alerted. For example, if the last sweep
        // returned {5,7}, seen becomes {5,7}; if the next sweep returns {5,7,9}, only 9 is unseen,
        // so the alarm rings again.
        synchronized (OrderWatchService.class) { seen.addAll(lastWaiting); }
        Alarm.stop(c);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(ID_ORDER);
    }

    /** The server's live waiting list. */
    static synchronized void waitingNow(Context c, Set<Integer> ids) {
        seen.retainAll(ids);               // forget orders the server no longer has waiting
        // Only an empty list stops the alarm here; with a non-empty list the tone keeps ringing.
        // retainAll with an empty set also clears seen entirely.
        if (ids.isEmpty()) {
            Alarm.stop(c);
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(ID_ORDER);
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        channels(this);
        NotificationCompat.Builder n = new NotificationCompat.Builder(this, CHANNEL_WATCH)
                .setSmallIcon(R.drawable.ic_stat_order)
                .setColor(0xFF6A2F6B)
                .setContentTitle("PMO Orders is on")
                .setContentText("Watching for new orders")
                .setOngoing(true)
                .setContentIntent(openApp(this));
        // The special-use type is passed only on Android 14 and later, which require a type;
        // earlier versions get 0.
        ServiceCompat.startForeground(this, ID_WATCH, n.build(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0);

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The wake lock is acquired without a timeout and held for the service's whole life, so
        // polling continues with the screen off. onDestroy releases it.
        if (pm != null) { wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pmo:watch"); wake.acquire(); }

        loop = Executors.newSingleThreadScheduledExecutor();
        // An initial delay of 0 makes the first poll run immediately.
        loop.scheduleWithFixedDelay(this::check, 0, EVERY_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * START_STICKY lets the system recreate the service after a kill. onCreate then runs again and
     * builds a new loop and wake lock.
     */
    @Override public int onStartCommand(Intent i, int flags, int id) { return START_STICKY; }
    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onDestroy() {
        // shutdownNow interrupts any check that is in flight, and stopping the alarm keeps the
        // tone from outliving the service.
        if (loop != null) loop.shutdownNow();
        if (wake != null && wake.isHeld()) wake.release();
        Alarm.stop(this);
        super.onDestroy();
    }

    private void check() {
        String tok = Prefs.token(this);
        // stopSelf leads to onDestroy, which tears down the loop, the wake lock and the alarm.
        if (tok == null) { stopSelf(); return; }   // unpaired — nothing to do
        SunmiPrinter.bind(this);
        // The printer status is refreshed before the URL is built, so each poll reports the
        // current status.
        Prefs.setPrinter(this, SunmiPrinter.status());

        HttpURLConnection c = null;
        try {
            String url = Prefs.api(this) + "/poll?version=" + URLEncoder.encode("1.0.20", "UTF-8")
                    + "&printer=" + URLEncoder.encode(Prefs.printer(this), "UTF-8");
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            c.setRequestProperty("X-PMO-Device", tok);
            c.setRequestProperty("Cache-Control", "no-store");   // never let a stale answer through
            int code = c.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // The notice and stopSelf happen only when clearIf returns true. Either way a 401
                // returns without touching lastOk and bypasses the offline handling.
                if (Prefs.clearIf(this, tok)) {
                    problem("This phone was unpaired", "Pair it again from Shop settings → Staff app.", true);
                    stopSelf();
                }
                return;
            }
            // Any other non-200 status is thrown so that the catch block counts it as a failed
            // contact.
            if (code != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + code);

            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                String ln; while ((ln = r.readLine()) != null) sb.append(ln);
            }
            // The reply must be an object with a "placed" array of integers; a missing key or a
            // non-integer entry throws and is treated like being offline.
            JSONArray placed = new JSONObject(sb.toString()).getJSONArray("placed");
            Set<Integer> ids = new HashSet<>();
            for (int i = 0; i < placed.length(); i++) ids.add(placed.getInt(i));

            // Updated only after the whole reply has parsed, so only a usable answer resets the
            // offline timer.
            lastOk = System.currentTimeMillis();
            clearProblem();
            onWaiting(ids);
        } catch (Exception e) {
            // Couldn't reach the server (or a bad reply). If that lasts ~1 min, alert loudly,
            // re-alerting every 2 min so the shop knows it's still down.
            if (System.currentTimeMillis() - lastOk > OFFLINE_AFTER_MS) {
                // Loud at most once every two minutes. The checks in between still repost the
                // notice, but silently, through setOnlyAlertOnce.
                boolean loud = System.currentTimeMillis() - lastProblemSound > 2 * 60_000;
                if (loud) lastProblemSound = System.currentTimeMillis();
                problem("No internet", "New orders can't reach this phone. Check the Wi-Fi.", loud);
            }
        } finally { if (c != null) c.disconnect(); }
    }

    /** Decide from the server's current waiting list and the orders already seen. */
    private void onWaiting(Set<Integer> ids) {
        boolean fresh;
        synchronized (OrderWatchService.class) {
            // A copy, so that silence works from a stable snapshot even if the caller's set
            // changes.
            lastWaiting = new HashSet<>(ids);
            seen.retainAll(ids);                 // orders that left the waiting list are forgotten
            Set<Integer> unseen = new HashSet<>(ids);
            // For example, ids {3,4} with seen {3} leaves unseen {4}, so fresh is true.
            unseen.removeAll(seen);
            fresh = !unseen.isEmpty();
        }

        if (ids.isEmpty()) { waitingNow(this, ids); return; }
        // Nothing here the staff haven't already been alerted about.
        if (!fresh) return;
        // While the alarm is ringing, no notification is posted, so the count in the title is not
        // refreshed.
        if (Alarm.ringing()) return;   // already ringing for orders on board

        Alarm.start(this);
        Notification n = new NotificationCompat.Builder(this, CHANNEL_ORDER)
                .setSmallIcon(R.drawable.ic_stat_order)
                .setColor(0xFF6A2F6B)
                .setContentTitle(ids.size() > 1 ? ids.size() + " new orders" : "New order")
                .setContentText("Tap to open and accept")
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(openNewOrder(this))
                .setOngoing(true).setAutoCancel(true)
                .build();
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(ID_ORDER, n);
    }

    /** Problem notice; alerts again only when sound is asked for. */
    private void problem(String title, String text, boolean sound) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_PROBLEM)
                .setSmallIcon(R.drawable.ic_stat_order)
                .setColor(0xFF6A2F6B)
                .setContentTitle(title).setContentText(text)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOnlyAlertOnce(!sound)
                .setContentIntent(openApp(this));
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(ID_PROBLEM, b.build());
    }

    private void clearProblem() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Runs after every good poll, so any offline or unpaired notice disappears once the server
        // answers.
        if (nm != null) nm.cancel(ID_PROBLEM);
    }

    static PendingIntent openNewOrder(Context c) {
        Intent i = new Intent(c, MainActivity.class)
                .putExtra(EXTRA_OPEN_NEW, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The two methods use request codes 1 and 0 because PendingIntent matching ignores extras;
        // with a shared code, FLAG_UPDATE_CURRENT would make one intent overwrite the other's
        // extras.
        return PendingIntent.getActivity(c, 1, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static PendingIntent openApp(Context c) {
        Intent i = new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void channels(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel watch = new NotificationChannel(CHANNEL_WATCH, "Watching for orders", NotificationManager.IMPORTANCE_LOW);
        watch.setShowBadge(false);
        NotificationChannel order = new NotificationChannel(CHANNEL_ORDER, "New orders", NotificationManager.IMPORTANCE_HIGH);
        // No channel sound, so the only sound for an order comes from Alarm.
        order.setSound(null, null);
        NotificationChannel problem = new NotificationChannel(CHANNEL_PROBLEM, "Problems (no internet, unpaired)", NotificationManager.IMPORTANCE_HIGH);
        problem.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        // If a channel with the same id already exists, this call leaves its importance and sound
        // as they are, so changing these settings affects only new installs.
        nm.createNotificationChannel(watch); nm.createNotificationChannel(order); nm.createNotificationChannel(problem);
    }
}
