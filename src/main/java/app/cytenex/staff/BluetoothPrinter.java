package app.cytenex.staff;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// Drives paired Bluetooth receipt printers over the serial-port profile (RFCOMM).
final class BluetoothPrinter {

    /** The serial-port profile that Bluetooth receipt printers speak. */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothPrinter() {}

    static BluetoothAdapter adapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /** The phone has Bluetooth and it is on. */
    static boolean on(Context context) {
        BluetoothAdapter adapter = adapter(context);
        return adapter != null && adapter.isEnabled();
    }

    /** A device whose Bluetooth class is an imaging device that prints. */
    static boolean isPrinter(BluetoothDevice device) {
        BluetoothClass kind = device.getBluetoothClass();
        // Bit 7 of the imaging minor class marks a printer.
        return kind != null && kind.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING
                && (kind.getDeviceClass() & 0x80) != 0;
    }

    static String name(BluetoothDevice device) {
        String name = device.getName();
        return name == null || name.trim().isEmpty() ? "Bluetooth printer " + device.getAddress() : name.trim();
    }

    // The paired device at the address; null when Bluetooth is off or it isn't paired.
    private static BluetoothDevice bonded(Context context, String address) {
        if (!on(context)) return null;
        for (BluetoothDevice device : adapter(context).getBondedDevices()) {
            if (device.getAddress().equalsIgnoreCase(address)) return device;
        }
        return null;
    }

    /** The paired devices, likely printers first; empty when Bluetooth is off or missing. */
    static JSONArray paired(Context context) {
        JSONArray printers = new JSONArray();
        JSONArray others = new JSONArray();
        if (!on(context)) return printers;
        try {
            for (BluetoothDevice device : adapter(context).getBondedDevices()) {
                boolean printer = isPrinter(device);
                (printer ? printers : others).put(new JSONObject()
                        .put("id", "bt:" + device.getAddress())
                        .put("name", name(device))
                        .put("printer", printer));
            }
        } catch (Exception e) {
            // keep whatever was listed before the failure
        }
        for (int i = 0; i < others.length(); i++) printers.put(others.opt(i));
        return printers;
    }

    /** "ok" when it can print now; otherwise why not, in plain words. */
    static String status(Context context, String address) {
        if (!on(context)) return "Bluetooth off";
        return bonded(context, address) != null ? "ok" : "not paired";
    }

    static String name(Context context, String address) {
        BluetoothDevice device = bonded(context, address);
        return device != null ? name(device) : "Bluetooth printer " + address;
    }

    /** A connected socket to the device's serial port; discovery is cancelled first, as it slows connecting. */
    static BluetoothSocket open(BluetoothAdapter adapter, BluetoothDevice device) throws IOException {
        adapter.cancelDiscovery();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        try {
            socket.connect();
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    /** Sends raw receipt bytes on a background thread; done is called from that thread. */
    static void send(Context context, String address, byte[] data, SunmiPrinter.Done done) {
        new Thread(() -> {
            if (!on(context)) {
                done.result(false, "Bluetooth is off on this phone. Turn it on, then try again.");
                return;
            }
            BluetoothDevice device = bonded(context, address);
            if (device == null) {
                done.result(false, "That Bluetooth printer isn't paired with this phone. "
                        + "Pair it in Bluetooth settings, then try again.");
                return;
            }
            boolean connected = false;
            try (BluetoothSocket socket = open(adapter(context), device)) {
                connected = true;
                socket.getOutputStream().write(data);
                socket.getOutputStream().flush();
            } catch (Exception e) {
                done.result(false, connected
                        ? "The Bluetooth printer dropped the connection while printing. Try again."
                        : "Couldn't connect to the Bluetooth printer. Check it's switched on and near this phone, then try again.");
                return;
            }
            done.result(true, "Printed.");
        }).start();
    }
}
