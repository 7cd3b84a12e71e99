/*
 * Robolectric tests of the order watcher service against StaffApi. Enrolling through Page starts
 * the service; the test then stops its scheduled loop and runs check itself, one sweep per poll.
 * Between sweeps it changes the waiting orders or the tokens StaffApi knows, then checks Alarm,
 * the notifications by id and whether the service stopped itself. A ShadowMediaPlayer create
 * listener records every player, so their looping and state can be read.
 */
package app.cytenex.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import shop.example.StaffApi;

@RunWith(RobolectricTestRunner.class)
public class OrderWatchTest {
    /**
     * Every MediaPlayer created during a test, in order, filled by the create listener.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private StaffApi shop;
    private Page page;
    private ServiceController<OrderWatchService> watcher;

    @Before
    public void enrol() throws Exception {
        // Each tone gets a 500 ms duration and no preparation delay, so the shadow player can be
        // created and started.
        ShadowMediaPlayer.setMediaInfoProvider(tone -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        shop = new StaffApi();
        // StaffApi accepts the device-1 token until forget removes it.
        shop.know("device-1");
        page = new Page();
        page.data("start", "{\"token\":\"device-1\",\"api\":\"" + shop.api() + "\"}");
        Intent started = shadowOf(page.activity.getApplication()).getNextStartedService();
        // The service is built from the intent that start asked Android to run, as Android would
        // start it.
        watcher = Robolectric.buildService(OrderWatchService.class, started).create();
        // The test runs the sweeps in the loop's place, once the loop's first sweep is done.
        ScheduledExecutorService loop = ReflectionHelpers.getField(watcher.get(), "loop");
        // By default shutdown cancels the repeating sweep, and awaitTermination lets a sweep
        // already running finish, for at most 20 seconds.
        loop.shutdown();
        loop.awaitTermination(20, TimeUnit.SECONDS);
    }

    @After
    public void close() {
        watcher.destroy();
        shop.close();
    }

    // One sweep of the watcher's loop.
    private void poll() {
        ReflectionHelpers.callInstanceMethod(watcher.get(), "check");
    }

    /**
     * The active notification with that id, or null when none is shown; in these tests 2 is the
     * new-order notice and 3 the unpaired notice.
     */
    private Notification notice(int id) {
        for (StatusBarNotification shown : page.activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (shown.getId() == id) return shown.getNotification();
        }
        return null;
    }

    private String title(int id) {
        Notification shown = notice(id);
        return shown == null ? null : shown.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void ringsForNewOrdersOnlyAndGoesQuietWhenSilencedOrEmpty() throws Exception {
        shop.waiting(5);
        poll();
        // Each sweep's request sends the app version and the printer status as its query.
        assertEquals("version=1.0.20&printer=ok", shop.lastQuery());
        assertTrue(Alarm.ringing());
        assertEquals("New order", title(2));
        assertEquals("orders", notice(2).getChannelId());
        assertTrue(players.get(0).isLooping());

        page.data("stopAlarm", "{}");
        assertFalse(Alarm.ringing());
        assertNull(notice(2));
        // Order 5 still waits, but the sweep after stopAlarm stays quiet, so an order already rung
        // for does not ring again.
        poll();
        assertFalse(Alarm.ringing());

        shop.waiting(5, 7);
        poll();
        // Order 7 is new, and the title counts both waiting orders.
        assertEquals("2 new orders", title(2));
        shop.waiting();
        // An empty waiting list silences the alarm and clears the notice with no action from
        // staff.
        poll();
        assertFalse(Alarm.ringing());
        assertNull(notice(2));

        shop.waiting(8);
        poll();
        assertTrue(Alarm.ringing());
        // placed with an empty id list still silences the alarm and clears the notice.
        page.data("placed", "{\"ids\":[]}");
        assertFalse(Alarm.ringing());
        assertNull(notice(2));
    }

    @Test
    public void anUnknownTokenUnpairsThePhoneAndStopsTheWatcher() {
        shop.forget("device-1");
        // The sweep finds the token unknown, so the watcher clears it, posts notice 3 and stops
        // itself.
        poll();
        assertNull(Prefs.token(page.activity));
        assertEquals("This phone was unpaired", title(3));
        assertTrue(shadowOf(watcher.get()).isStoppedBySelf());
    }

    @Test
    public void aTapOnTheNotificationSilencesAndAsksOnceToOpenTheOrder() throws Exception {
        shop.waiting(9);
        poll();
        // The saved intent behind the notice's content intent is the one a tap would deliver to
        // the activity.
        Intent tap = shadowOf(notice(2).contentIntent).getSavedIntent();
        page.activity.onNewIntent(tap);
        assertFalse(Alarm.ringing());
        assertTrue(page.data("takeOpen", "{}").getBoolean("open"));
        // takeOpen answers true once after the tap, then false, so the tapped order is opened only
        // once.
        assertFalse(page.data("takeOpen", "{}").getBoolean("open"));
    }

    @Test
    public void testAlarmPlaysTheToneOnce() throws Exception {
        page.data("testAlarm", "{}");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        // Alarm.test uses its own player rather than the looping one, so the tone plays once and
        // ringing stays false.
        assertFalse(players.get(0).isLooping());
        assertFalse(Alarm.ringing());
    }
}
