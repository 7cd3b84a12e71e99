/*
 * Hosts the Capacitor web app as the staff screen and wires it to the device. onCreate registers
 * the plugin and can swap the server config before super.onCreate builds the bridge. It then
 * colours the system bars, keeps the screen awake and visible over the lock screen, and installs
 * the inset and back handlers. Last it sets up the order channels and the printer binding, and
 * starts the watch service once a token is stored. Notification taps, at launch or later through
 * onNewIntent, both go through fromNotification.
 */
package app.cytenex.staff;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    @Override public void onCreate(Bundle savedState) {
        // Plugins and config must be in place before super.onCreate, which creates the bridge from
        // them.
        registerPlugin(PmoStaffPlugin.class);
        String developmentServer = "";
        // With the empty string the packaged config is used unchanged; any non-empty URL replaces
        // it.
        if (!developmentServer.isEmpty()) config = otherServer(developmentServer);
        super.onCreate(savedState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(0xFF57265A);
        getWindow().setNavigationBarColor(0xFF241B26);
        // Zero clears any light-bar flag, so the bar icons draw light on the dark colours set
        // above.
        getWindow().getDecorView().setSystemUiVisibility(0);
        keepClearOfBars();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        backToScreens();
        OrderWatchService.channels(this);
        SunmiPrinter.bind(this);
        if (Prefs.token(this) != null) OrderWatchService.start(this);
        fromNotification(getIntent());
    }

    /** Loads capacitor.config.json with server.url replaced and web debugging turned on. */
    private CapConfig otherServer(String url) {
        try (InputStream in = getAssets().open("capacitor.config.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the asset in 4 KB chunks until read signals the end of the stream.
            for (int read; (read = in.read(buffer)) > 0; ) bytes.write(buffer, 0, read);
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // getJSONObject throws if the asset lacks a server or android object, which surfaces
            // as the IllegalStateException below and stops startup.
            json.getJSONObject("server").put("url", url);
            json.getJSONObject("android").put("webContentsDebuggingEnabled", true);
            return new CapConfig(getAssets(), json);
        } catch (Exception e) {
            throw new IllegalStateException("Couldn't point the app at " + url, e);
        }
    }

    // Keep the web view clear of system bars and cutouts, and fill the
    // exposed padding with the bar colours.
    private void keepClearOfBars() {
        View root = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
            // The insets become padding, so the content view's own background shows in the
            // uncovered strips.
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            view.setBackground(barColours(insets.top));
            // Consuming the insets stops child views, including the web view, from padding
            // themselves a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Forces a first inset pass so the padding is applied without waiting for a later
        // dispatch.
        ViewCompat.requestApplyInsets(root);
    }

    // Back asks the web app (window.pmoBack) first and only falls through to
    // the default handling when the web app doesn't take it.
    private void backToScreens() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // The !! turns the result into a boolean, so the callback receives the JSON text
                // true or false; anything but true falls through.
                getBridge().getWebView().evaluateJavascript("!!(window.pmoBack && window.pmoBack())", answer -> {
                    if (!"true".equals(answer)) {
                        // Disabling this callback for the re-dispatch lets the default handling
                        // run instead of looping back here; it is re-enabled for the next press.
                        setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                        setEnabled(true);
                    }
                });
            }
        });
    }

    // The navigation bar colour fills the background and the status bar colour
    // covers the top inset.
    private static Drawable barColours(int topInset) {
        // These colours match the navigation and status bar colours set in onCreate, so a change
        // to one pair should be made to both.
        LayerDrawable split = new LayerDrawable(new Drawable[] { new ColorDrawable(0xFF241B26), new ColorDrawable(0xFF57265A) });
        split.setLayerGravity(1, Gravity.TOP | Gravity.FILL_HORIZONTAL);
        // Layer 1 spans only the top inset, so with a zero top inset only the navigation colour
        // shows.
        split.setLayerHeight(1, topInset);
        return split;
    }

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); fromNotification(intent); }

    // A tap on a new-order notification silences the alarm and asks for the new order to be opened.
    private void fromNotification(Intent tap) {
        if (tap == null || !tap.getBooleanExtra(OrderWatchService.EXTRA_OPEN_NEW, false)) return;
        // Removing the extra keeps the same intent, still returned by getIntent after recreation,
        // from triggering again.
        tap.removeExtra(OrderWatchService.EXTRA_OPEN_NEW);
        OrderWatchService.silence(this);
        OrderWatchService.openRequested = true;
    }
}
