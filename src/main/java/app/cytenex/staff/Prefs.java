package app.cytenex.staff;

import android.content.Context;
import android.content.SharedPreferences;

// Small record of what the staff member enrolled with, and of the printer.
final class Prefs {
  private static final String FILE = "pmo_staff";

  private Prefs() {}

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  static String token(Context ctx) {
    // Null means the device is not enrolled; getState then leaves the watcher alone.
    return prefs(ctx).getString("token", null);
  }

  static String api(Context ctx) {
    return prefs(ctx).getString("api", "https://shop.example/wp-json/pmo/v1/staff");
  }

  // What the printer answered the last time it was asked.
  static String printer(Context ctx) {
    // Empty until a status has been stored, which the page reads as no printer.
    return prefs(ctx).getString("printer", "");
  }

  static synchronized void save(Context ctx, String token, String api) {
    prefs(ctx).edit()
      .putString("token", token)
      .putString("api", api)
      .apply();
  }

  // The printer the staff member chose: "net:<address>", "bt:<address>", a
  // USB printer id, or empty for the printer built into the tablet.
  static String printerChoice(Context ctx) {
    // An empty default means the built-in printer is used.
    return prefs(ctx).getString("printer_choice", "");
  }

  static void setPrinterChoice(Context ctx, String choice) {
    prefs(ctx).edit().putString("printer_choice", choice).apply();
  }

  static void setPrinter(Context ctx, String status) {
    prefs(ctx).edit().putString("printer", status).apply();
  }

  static synchronized void clear(Context ctx) {
    // Only the token is removed; the API address and printer choice are kept.
    prefs(ctx).edit().remove("token").apply();
  }

  // Remove the enrolment only if the token still matches; commit() writes it
  // at once rather than in the background.
  static synchronized boolean clearIf(Context ctx, String expected) {
    // A token saved by a later enrolment does not match, so it is not removed.
    if (expected != null && expected.equals(token(ctx))) {
      prefs(ctx).edit().remove("token").commit();
      return true;
    }
    return false;
  }
}
