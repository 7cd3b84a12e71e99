/*
 * Stand-in for the printer service of a Sunmi device's built-in printer (a device; no registry
 * serves its SDK). Only what app.cytenex.staff.SunmiPrinter calls. Binding connects, on the main
 * looper as a real bind does, to the device's one printer.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    /** The built-in printer; a run reads what it was sent and may set its state. */
    public final SunmiPrinterService printer = new SunmiPrinterService();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) {
        return new Handler(Looper.getMainLooper()).post(() -> callback.onConnected(printer));
    }

    public boolean hasPrinter(SunmiPrinterService service) {
        return service != null;
    }
}
