/*
 * Talks to the built-in printer on Sunmi hardware through the Sunmi peripheral library. bind must
 * run first, because its callback fills the shared static service that available, status, drawer
 * and print all read. Until the service connects, those methods report no printer or no drawer.
 * print takes receipt lines as a JSON array of objects and checks status first. It then queues
 * every copy in the printer buffer and reports once through Done when the buffered job ends.
 * bitmap turns packed one-bit rows into the images those lines can carry.
 */
package app.cytenex.staff;

import android.content.Context;
import android.graphics.Bitmap;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import org.json.JSONArray;
import org.json.JSONObject;

// Drives the built-in receipt printer when this app is running on a Sunmi device.
final class SunmiPrinter {

    /**
     * Result callback also used by UsbPrinter.send; ok tells success and message is text meant for
     * the user.
     */
    interface Done { void result(boolean ok, String message); }

    /**
     * Stays null until the bind callback connects, so calls made right after bind still see no
     * printer; it is cleared again on disconnection.
     */
    private static SunmiPrinterService service;
    /**
     * Holds what bindService returned, so a refused or failed bind lets a later call try again; it
     * is never reset on disconnection, so bind then does nothing.
     */
    private static boolean bound;

    private SunmiPrinter() {}

    // Binds to the printer service once; later calls do nothing while bound.
    static synchronized void bind(Context context) {
        if (bound) return;
        try {
            bound = InnerPrinterManager.getInstance().bindService(
                    context.getApplicationContext(), new InnerPrinterCallback() {
                        @Override
                        protected void onConnected(SunmiPrinterService connected) {
                            // Assigned before Prefs.setPrinter because status reads this field and
                            // would return an empty string without it.
                            service = connected;
                            Prefs.setPrinter(context.getApplicationContext(), status());
                        }

                        @Override
                        protected void onDisconnected() {
                            service = null;
                        }
                    });
        } catch (Exception e) {
            bound = false;
        }
    }

    static boolean available() {
        if (service == null) return false;
        try {
            // Any library error counts as no printer, so status and print treat it like a device
            // without one.
            return InnerPrinterManager.getInstance().hasPrinter(service);
        } catch (Exception e) {
            return false;
        }
    }

    // Plain-language printer state; empty when there is no printer.
    static String status() {
        if (!available()) return "";
        try {
            // The five listed codes get their own words; every other code, and any thrown error,
            // gives "printer error".
            switch (service.updatePrinterState()) {
                case 1: return "ok";
                case 2: return "starting";
                case 4: return "out of paper";
                case 5: return "too hot";
                case 6: return "cover open";
                default: return "printer error";
            }
        } catch (Exception e) {
            return "printer error";
        }
    }

    static boolean hasDrawerPort() {
        // Only checks that the service is connected, not that a drawer is actually wired to it.
        return service != null;
    }

    static void drawer(Done done) {
        if (!hasDrawerPort()) {
            done.result(false, "No drawer port on this device.");
            return;
        }
        try {
            // The outcome arrives later through onRunResult or onRaiseException, so done is called
            // from the library's callback rather than before drawer returns.
            service.openDrawer(new InnerResultCallback() {
                @Override public void onRunResult(boolean isSuccess) {
                    done.result(isSuccess, isSuccess ? "Drawer opened." : "The drawer didn't open.");
                }
                @Override public void onReturnString(String result) {}
                @Override public void onRaiseException(int code, String msg) {
                    done.result(false, "Drawer: " + msg);
                }
                @Override public void onPrintResult(int code, String msg) {}
            });
        } catch (Exception e) {
            done.result(false, "Drawer: " + e.getMessage());
        }
    }

    static void print(JSONArray items, int times, Done done) {
        // An empty state means no printer, and any word but "ok" is passed to the user, for
        // example "Printer: out of paper.".
        String state = status();
        if (state.isEmpty()) {
            done.result(false, "No printer on this device.");
            return;
        }
        if (!"ok".equals(state)) {
            done.result(false, "Printer: " + state + ".");
            return;
        }
        try {
            // All copies are queued and sent together on exit, so the result comes from the exit
            // callback and not from the individual calls.
            service.enterPrinterBuffer(true);
            // The copy count is clamped to 1 through 9: times 0 prints once and times 12 prints
            // nine.
            for (int printed = 0; printed < Math.max(1, Math.min(times, 9)); printed++) {
                // Each copy starts from a reset so alignment, size and bold left by the previous
                // copy don't carry over.
                service.printerInit(null);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (item.has("feed")) {
                        service.lineWrap(item.getInt("feed"), null);
                        continue;
                    }
                    if (item.has("image")) {
                        // An image with a malformed bit string or wrong size gives null and is
                        // skipped silently, and images always print left-aligned.
                        Bitmap picture = bitmap(item.optString("image", ""),
                                item.optInt("width"), item.optInt("height"));
                        if (picture == null) continue;
                        service.setAlignment(0, null);
                        service.printBitmap(picture, null);
                        continue;
                    }
                    String align = item.optString("align", "left");
                    // Alignment becomes 1 for "center", 2 for "right" and 0 for anything else,
                    // including a missing key.
                    service.setAlignment("center".equals(align) ? 1 : "right".equals(align) ? 2 : 0, null);
                    if (item.has("qr")) {
                        service.printQRCode(item.getString("qr"), 6, 1, null);
                        service.lineWrap(1, null);
                        continue;
                    }
                    // Bold is sent for every text item, so a plain line after a bold one turns it
                    // off again; the size defaults to 24.
                    service.sendRAWData(new byte[]{0x1B, 0x45, (byte) (item.optBoolean("bold") ? 1 : 0)}, null);
                    service.setFontSize(item.optInt("size", 24), null);
                    service.printText(item.optString("text", "") + "\n", null);
                }
                // Bold is cleared after each copy so the next job doesn't inherit it, then four
                // blank lines follow.
                service.sendRAWData(new byte[]{0x1B, 0x45, 0}, null);
                service.lineWrap(4, null);
            }
            service.exitPrinterBufferWithCallback(true, new InnerResultCallback() {
                @Override public void onRunResult(boolean isSuccess) {}
                @Override public void onReturnString(String result) {}
                @Override public void onRaiseException(int code, String msg) {
                    done.result(false, "Printer: " + msg);
                }
                @Override public void onPrintResult(int code, String msg) {
                    // A print result code of 0 counts as success; any other code passes the
                    // library's message on.
                    done.result(code == 0, code == 0 ? "Printed." : "Printer: " + msg);
                }
            });
        } catch (Exception e) {
            // A malformed item, such as a "feed" that isn't a number, throws here and is reported
            // with the exception's message.
            done.result(false, "Printer: " + e.getMessage());
        }
    }

    /**
     * Rows are padded to whole bytes, with the high bit as the leftmost pixel. Width 10 gives 2
     * bytes per row, so 10 by 3 needs 6 bytes. Pixel x 9 reads byte 1 with mask 0x40, and a set
     * bit is opaque black.
     */
    static Bitmap bitmap(String hexBits, int widthPixels, int heightPixels) {
        int lineBytes = (widthPixels + 7) / 8;
        byte[] data = EscPos.bits(hexBits);
        // Zero or negative sizes, or a byte count that doesn't match, give null instead of an
        // image.
        if (widthPixels < 1 || heightPixels < 1 || data.length != lineBytes * heightPixels) return null;
        int[] pixels = new int[widthPixels * heightPixels];
        for (int y = 0; y < heightPixels; y++)
            for (int x = 0; x < widthPixels; x++)
                pixels[y * widthPixels + x] = (data[y * lineBytes + x / 8] & (0x80 >> (x % 8))) != 0
                        ? 0xFF000000 : 0xFFFFFFFF;
        return Bitmap.createBitmap(pixels, widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
    }
}
