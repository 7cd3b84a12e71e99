/* Stand-in for a Sunmi device's printer SDK (see InnerPrinterManager): the bind callback. */
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
