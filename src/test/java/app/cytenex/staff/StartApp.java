/*
 * Runs the app's start-up under Robolectric as a plain program. main runs the start test through
 * JUnit, prints each failure's trace and exits with 0 on success or 1 otherwise. The test prints
 * the URL the web view loaded and the getState answer.
 */
package app.cytenex.staff;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric, the host's part only (README: the start command). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Page page = new Page();
        System.out.println("The web view loaded " + page.webView.getLastLoadedUrl());
        System.out.println("PmoStaff answered getState: " + page.data("getState", "{}"));
    }
}
