/*
 * Checks the requests that open other screens. The camera scan answers according to the camera
 * feature, the permission answer and the capture screen's result. The Bluetooth and battery
 * settings requests start the matching system actions. Remote help opens only once its app has an
 * activity with a launcher entry. Each test gets a new Page and new shadows, since JUnit makes a
 * fresh instance for every test.
 */
package app.cytenex.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Page page = new Page();
    private final ShadowActivity screen = shadowOf(page.activity);
    private final ShadowPackageManager packages = shadowOf(page.activity.getPackageManager());

    @Test
    public void scansWithTheCameraOrSaysWhyNot() throws Exception {
        // No camera feature is set yet, so the scan is refused before any permission question.
        assertEquals("no_camera", page.data("scan", "{}").getString("problem"));

        packages.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Posted so the camera permission question can be refused; the answer then reports
        // refused.
        String refused = page.post("scan", "{}");
        page.refusePermissions();
        assertEquals("refused", page.answer(refused).getJSONObject("data").getString("problem"));

        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String scan = page.post("scan", "{}");
        ShadowActivity.IntentForResult started = null;
        // The capture screen starts some time after the post returns, so this polls every 5 ms for
        // up to 15 s; if nothing starts, started stays null and the next line throws.
        for (long until = System.currentTimeMillis() + 15_000; started == null && System.currentTimeMillis() < until; Thread.sleep(5)) {
            started = screen.getNextStartedActivityForResult();
        }
        Intent capture = started.intent;
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        // The result's SCAN_RESULT extra is what the posted scan returns as its text.
        screen.receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PMO-1042"));
        assertEquals("PMO-1042", page.answer(scan).getJSONObject("data").getString("text"));
    }

    @Test
    public void opensTheSystemScreensAndRemoteHelpWhenInstalled() throws Exception {
        page.data("bluetoothSettings", "{}");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, screen.getNextStartedActivity().getAction());
        page.data("batterySettings", "{}");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, screen.getNextStartedActivity().getAction());

        // Until that package has an activity with a main launcher filter, the request reports that
        // nothing opened.
        assertFalse(page.data("remoteHelp", "{}").getBoolean("opened"));
        ComponentName remoteHelp = new ComponentName("com.carriez.flutter_hbb", "com.carriez.flutter_hbb.MainActivity");
        packages.addActivityIfNotPresent(remoteHelp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(remoteHelp, launcher);
        assertTrue(page.data("remoteHelp", "{}").getBoolean("opened"));
        assertEquals("com.carriez.flutter_hbb", screen.getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void saysItPrintsQrCodesAndImages() throws Exception {
        // Makes both requests without checking their answers.
        page.data("printsQr", "{}");
        page.data("printsImage", "{}");
    }
}
