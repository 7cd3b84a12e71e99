/*
 * Finds, names and writes to wired USB receipt printers through Android's USB host API. list
 * scores each attached device's interfaces with UsbPrinterRules and returns JSON entries whose ids
 * look like "usb:VVVV:PPPP". name, status, ask and send take such an id back, and each of them
 * finds the device again by its vendor and product ids. Permission must be granted before send can
 * write. ask starts that request, and the answer comes later as a broadcast carrying the ALLOW
 * action. send opens the device on its own thread and writes the bytes in chunks to the chosen
 * bulk OUT endpoint.
 */
package app.cytenex.staff;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

// Drives wired USB receipt printers directly through Android's USB host API.
// Failures are reported as a status string or through the Done callback.
final class UsbPrinter {

    /**
     * Action of the permission-result broadcast; ask limits it to this app's package.
     */
    private static final String ALLOW = "app.cytenex.staff.USB_PRINTER_ALLOWED";
    /**
     * Largest number of bytes handed to one bulk transfer.
     */
    private static final int CHUNK = 16384;
    /**
     * Time allowed for each chunk, not for the whole job.
     */
    private static final int TIMEOUT_MS = 5000;

    private UsbPrinter() {}

    private static UsbManager manager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** Finds the bulk OUT endpoint of the best printer-shaped interface. */
    private static Object[] target(UsbDevice device) {
        // The result is an array of interface, first bulk OUT endpoint and score, or null when no
        // interface scores above zero.
        Object[] best = null;
        int bestScore = 0;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            UsbEndpoint out = null;
            for (int e = 0; e < iface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = iface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    out = endpoint;
                    break;
                }
            }
            int score = UsbPrinterRules.printerLikeness(iface.getInterfaceClass(), out != null);
            // Strictly greater, so among equal scores the first interface wins.
            if (score > bestScore) {
                best = new Object[]{iface, out, score};
                bestScore = score;
            }
        }
        return best;
    }

    private static String product(UsbDevice device) {
        // Any failure reading the product name becomes null, and UsbPrinterRules.name then falls
        // back to an ids-only label.
        try {
            return device.getProductName();
        } catch (Exception e) {
            return null;
        }
    }

    /** Attached USB devices with a bulk-out endpoint; likely printers first, the rest after. */
    static JSONArray list(Context context) {
        // Order of the result: known Sunmi printers first, then printer-class devices in list
        // order, then vendor-specific ones.
        JSONArray confident = new JSONArray();
        JSONArray vendorSpecific = new JSONArray();
        UsbManager manager = manager(context);
        // With no USB service the result is an empty array.
        if (manager == null) return confident;
        try {
            for (UsbDevice device : manager.getDeviceList().values()) {
                Object[] target = target(device);
                if (target == null) continue;
                // A device counts as a printer when its best interface has the printer class or it
                // is the known Sunmi model.
                boolean printer = (Integer) target[2] == 2
                        || UsbPrinterRules.known(device.getVendorId(), device.getProductId());
                JSONObject entry = new JSONObject()
                        .put("id", UsbPrinterRules.id(device.getVendorId(), device.getProductId()))
                        .put("name", UsbPrinterRules.name(product(device), device.getVendorId(), device.getProductId()))
                        .put("printer", printer);
                // Known Sunmi printers go to the front, so a later one ends up ahead of an earlier
                // one; other printer-class devices keep list order.
                if (UsbPrinterRules.known(device.getVendorId(), device.getProductId()))
                    confident = prepend(entry, confident);
                else (printer ? confident : vendorSpecific).put(entry);
            }
        } catch (Exception e) {
            // keep whatever was listed before the failure
        }
        // Vendor-specific devices are added last, including when an exception stopped the loop
        // early.
        for (int i = 0; i < vendorSpecific.length(); i++) confident.put(vendorSpecific.opt(i));
        return confident;
    }

    private static JSONArray prepend(JSONObject first, JSONArray rest) {
        // Builds a new array because JSONArray has no insert-at-front.
        JSONArray out = new JSONArray().put(first);
        for (int i = 0; i < rest.length(); i++) out.put(rest.opt(i));
        return out;
    }

    private static UsbDevice find(Context context, String id) {
        // An id that doesn't parse, or a missing USB service, gives null, which callers report as
        // unplugged or as an empty name.
        int[] ids = UsbPrinterRules.parse(id);
        UsbManager manager = manager(context);
        if (ids == null || manager == null) return null;
        for (UsbDevice device : manager.getDeviceList().values()) {
            // Two identical models share an id, so whichever the device map yields first is used.
            if (device.getVendorId() == ids[0] && device.getProductId() == ids[1]) return device;
        }
        return null;
    }

    static String name(Context context, String id) {
        UsbDevice device = find(context, id);
        if (device == null) return "";
        return UsbPrinterRules.name(product(device), device.getVendorId(), device.getProductId());
    }

    /** "ok" when it will print now; otherwise why not, in plain words. */
    static String status(Context context, String id) {
        UsbDevice device = find(context, id);
        // The device was found, so the manager is known to be non-null here.
        if (device == null) return "unplugged";
        return manager(context).hasPermission(device) ? "ok" : "not allowed yet";
    }

    /** Requests USB permission for the device; the answer arrives later as a broadcast. */
    static void ask(Context context, String id) {
        UsbDevice device = find(context, id);
        UsbManager manager = manager(context);
        // Does nothing when permission is already granted or the device is gone.
        if (device == null || manager == null || manager.hasPermission(device)) return;
        // On Android 12 and later the intent must be mutable so the system can add the result
        // extras.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        Intent done = new Intent(ALLOW).setPackage(context.getPackageName());
        manager.requestPermission(device,
                PendingIntent.getBroadcast(context.getApplicationContext(), 0, done, flags));
    }

    /** Sends raw receipt bytes on a background thread. */
    static void send(Context context, String id, byte[] data, SunmiPrinter.Done done) {
        // Each call starts its own thread, and done runs on that thread, not the caller's.
        new Thread(() -> {
            UsbDevice device = find(context, id);
            UsbManager manager = manager(context);
            if (device == null || manager == null) {
                done.result(false, "The USB printer isn't plugged in. "
                        + "Check its cable and that it's on, then try again.");
                return;
            }
            if (!manager.hasPermission(device)) {
                // Asks for permission and fails this job; the user must print again after allowing
                // it.
                ask(context, id);
                done.result(false, "Allow PMO Orders to use the USB printer "
                        + "(tap OK on the question), then print again.");
                return;
            }
            Object[] target = target(device);
            if (target == null) {
                done.result(false, "That USB device doesn't take receipts. "
                        + "Choose another printer in Settings.");
                return;
            }
            UsbInterface iface = (UsbInterface) target[0];
            UsbEndpoint out = (UsbEndpoint) target[1];
            UsbDeviceConnection connection = null;
            try {
                connection = manager.openDevice(device);
                // Passing true forces the interface away from any kernel driver holding it.
                if (connection == null || !connection.claimInterface(iface, true)) {
                    done.result(false, "Couldn't open the USB printer. "
                            + "Unplug it, plug it back in, then try again.");
                    return;
                }
                // 40000 bytes go out as 16384, 16384 and 7232. Empty data sends nothing yet still
                // reports success.
                for (int offset = 0; offset < data.length; offset += CHUNK) {
                    int length = Math.min(CHUNK, data.length - offset);
                    byte[] part = new byte[length];
                    System.arraycopy(data, offset, part, 0, length);
                    // A negative count means the transfer failed or timed out, and the remaining
                    // chunks are not sent.
                    if (connection.bulkTransfer(out, part, length, TIMEOUT_MS) < 0) {
                        done.result(false, "The USB printer stopped answering. "
                                + "Check its paper and that it's on, then try again.");
                        return;
                    }
                }
                done.result(true, "");
            } catch (Exception e) {
                done.result(false, "Couldn't print on the USB printer: " + e.getMessage());
            } finally {
                // Runs after every return inside the try, so the interface is released and the
                // connection closed on success and on failure.
                if (connection != null) {
                    try { connection.releaseInterface(iface); } catch (Exception ignore) {}
                    connection.close();
                }
            }
        }).start();
    }
}
