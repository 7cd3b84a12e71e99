package app.cytenex.staff;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page: starts the app as Android does, then calls PmoStaff through the bridge's
 * message handler as the page's JavaScript does, and reads the answer the bridge sends back.
 */
final class Page {
    private static final String ANSWER = "window.Capacitor.fromNative(";

    final MainActivity activity;
    final ShadowWebView webView;
    private int calls;

    Page() {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(provider);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    /** The bridge's answer: {"success": true, "data": ...} or {"success": false, "error": {"message": ...}}. */
    JSONObject call(String method, String options) throws Exception {
        return answer(post(method, options));
    }

    /** Posts a call as the page does and hands back its callback id. */
    String post(String method, String options) throws Exception {
        String id = "page" + ++calls;
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("callbackId", id).put("pluginId", "PmoStaff").put("methodName", method)
                .put("options", new JSONObject(options)).toString());
        return id;
    }

    /** Waits for the answer to the call with that callback id, running the main looper meanwhile. */
    JSONObject answer(String id) throws Exception {
        for (long until = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < until; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = webView.getLastEvaluatedJavascript();
            if (js != null && js.startsWith(ANSWER) && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(ANSWER.length(), js.length() - 1));
            }
        }
        throw new AssertionError(id + " got no answer");
    }

    /** Waits for the app to ask for permissions, then refuses them as the person does. */
    void refusePermissions() throws Exception {
        ShadowActivity screen = shadowOf(activity);
        for (long until = System.currentTimeMillis() + 15_000; screen.getLastRequestedPermission() == null; Thread.sleep(5)) {
            if (System.currentTimeMillis() > until) throw new AssertionError("No permission was asked for");
        }
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        screen.getNextStartedActivityForResult(); // the prompt, now answered
    }

    /** The data of a call that has to succeed. */
    JSONObject data(String method, String options) throws Exception {
        JSONObject answer = call(method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data") != null ? answer.getJSONObject("data") : new JSONObject();
    }

    /** The message of a call that has to be rejected. */
    String rejected(String method, String options) throws Exception {
        JSONObject answer = call(method, options);
        assertTrue(answer.toString(), !answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }
}
