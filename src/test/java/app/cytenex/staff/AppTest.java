/*
 * Robolectric tests that start MainActivity through Page and check start-up, back handling and
 * enrolment. Each test builds a fresh Page, calls the PmoStaff plugin through the bridge as the
 * web page does, then checks the services started and stopped, the web view, the notification
 * channels and the token in Prefs.
 */
package app.cytenex.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startsWithTheBridgeAndPmoStaffColouredBarsChannelsAndTheWatcher() throws Exception {
        // Saving a token and API address before the activity starts makes it start enrolled, so
        // the first service it starts is the order watcher.
        Prefs.save(RuntimeEnvironment.getApplication(), "t-1", "https://shop.example/api");
        Page page = new Page();
        assertEquals(OrderWatchService.class.getName(),
                shadowOf(page.activity.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals("https://shop.example/staff", page.webView.getLastLoadedUrl());
        assertEquals("1.0.20", page.data("getState", "{}").getString("nativeVersion"));
        // Android 15 draws apps edge to edge, so the bar colours fill the padding behind the bars.
        LayerDrawable bars = (LayerDrawable) page.activity.findViewById(android.R.id.content).getBackground();
        assertEquals(0xFF241B26, ((ColorDrawable) bars.getDrawable(0)).getColor());
        assertEquals(0xFF57265A, ((ColorDrawable) bars.getDrawable(1)).getColor());
        NotificationManager notifications = page.activity.getSystemService(NotificationManager.class);
        assertEquals(3, notifications.getNotificationChannels().size());
        // Three channels exist and the orders channel has no sound of its own, while
        // OrderWatchTest shows new orders ringing through Alarm instead.
        assertNull(notifications.getNotificationChannel("orders").getSound());
    }

    @Test
    public void backAsksThePageFirstAndFallsThroughWhenItAnswersFalse() {
        Page page = new Page();
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        // The double negation turns whatever pmoBack returns, or a missing pmoBack, into a
        // JavaScript boolean, so the callback receives exactly "true" or "false".
        assertEquals("!!(window.pmoBack && window.pmoBack())", page.webView.getLastEvaluatedJavascript());
        page.webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // An answer of true means the page dealt with back itself and the activity stays open;
        // false then lets back finish it.
        assertFalse(page.activity.isFinishing());
        page.webView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void enrolsOnlyWithATokenAndAnHttpsAddressAndUnpairs() throws Exception {
        Page page = new Page();
        ShadowApplication app = shadowOf(page.activity.getApplication());
        // A missing token and a plain http address are refused with the same message, and neither
        // saves a token nor starts the watcher.
        assertEquals("Missing token or API address.", page.rejected("start", "{\"api\":\"https://shop.example/api\"}"));
        assertEquals("Missing token or API address.",
                page.rejected("start", "{\"token\":\"t-1\",\"api\":\"http://shop.example/api\"}"));
        assertNull(Prefs.token(page.activity));
        assertNull(app.getNextStartedService());

        page.data("start", "{\"token\":\"t-1\",\"api\":\"https://shop.example/api\"}");
        assertEquals("t-1", page.data("getState", "{}").getString("token"));
        assertEquals(OrderWatchService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        // Unpairing clears the saved token and stops the same watcher service that start began.
        page.data("unpair", "{}");
        assertNull(Prefs.token(page.activity));
        assertEquals(OrderWatchService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }
}
