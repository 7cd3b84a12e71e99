package app.cytenex.staff;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sets up a cloud printer from the phone over Bluetooth: finds it nearby, asks which wireless
 * networks it sees, then gives it the one the person picked and its password. Each request and
 * answer is one JSON line on the printer's serial port. Afterwards it prints over the network.
 */
final class CloudPrinterSetup {

    interface Failed { void result(String kind, String message); }

    interface Addresses { void result(List<String> ips); }

    private static final String UNREACHABLE = "Couldn't reach the printer over Bluetooth. "
            + "Check it's switched on and near this phone, then try again.";
    private static final String UNREADABLE = "The printer's answer couldn't be read. "
            + "Switch the printer off and on, then try again.";

    /** The addresses cloud printers gave when they joined a network, kept while the app runs. */
    private static final CopyOnWriteArrayList<String> joined = new CopyOnWriteArrayList<>();

    private CloudPrinterSetup() {}

    /** Classic Bluetooth discovery; hands back the printers it found, on the main thread. */
    static void search(Context context, NetworkPrinter.Done done) {
        Context app = context.getApplicationContext();
        JSONArray found = new JSONArray();
        List<String> seen = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    app.unregisterReceiver(this);
                    done.result(found);
                    return;
                }
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null || !BluetoothPrinter.isPrinter(device) || seen.contains(device.getAddress())) return;
                seen.add(device.getAddress());
                try {
                    found.put(new JSONObject().put("id", device.getAddress()).put("name", BluetoothPrinter.name(device)));
                } catch (Exception e) {
                    // not listed
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
        // A search that can't start finds nothing.
        if (!BluetoothPrinter.adapter(app).startDiscovery()) {
            app.unregisterReceiver(receiver);
            done.result(found);
        }
    }

    /** The wireless networks the printer sees; done and failed are called on a worker thread. */
    static void networks(Context context, String id, NetworkPrinter.Done done, Failed failed) {
        new Thread(() -> {
            String answer;
            try {
                answer = ask(context, id, new JSONObject().put("get", "networks"));
            } catch (Exception e) {
                failed.result("bluetooth", UNREACHABLE);
                return;
            }
            JSONArray networks;
            try {
                networks = new JSONObject(answer).getJSONArray("networks");
            } catch (Exception e) {
                failed.result("printer", UNREADABLE);
                return;
            }
            done.result(networks);
        }).start();
    }

    /** Gives the printer the network at index and its password; the printer decides. */
    static void join(Context context, String id, int index, String password, SunmiPrinter.Done done) {
        new Thread(() -> {
            String answer;
            try {
                answer = ask(context, id, new JSONObject().put("join", index).put("password", password));
            } catch (Exception e) {
                done.result(false, UNREACHABLE);
                return;
            }
            JSONObject result;
            try {
                result = new JSONObject(answer);
            } catch (Exception e) {
                done.result(false, UNREADABLE);
                return;
            }
            if (!result.optBoolean("ok")) {
                done.result(false, result.optString("message", "The printer couldn't join that network."));
                return;
            }
            String ip = result.optString("ip", "");
            if (!ip.isEmpty()) joined.addIfAbsent(ip);
            done.result(true, "The printer is on the network" + (ip.isEmpty() ? "." : " at " + ip + "."));
        }).start();
    }

    /** Waits at most waitMs for the phone to be on a network, then hands back the joined printers' addresses. */
    static void onNetwork(Context context, int waitMs, Addresses done) {
        new Thread(() -> {
            ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
            long until = System.currentTimeMillis() + waitMs;
            try {
                while (connectivity != null && connectivity.getActiveNetwork() == null
                        && System.currentTimeMillis() < until) {
                    Thread.sleep(250);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            done.result(new ArrayList<>(joined));
        }).start();
    }

    // Sends one JSON line to the printer's serial port and returns the line it answers.
    private static String ask(Context context, String id, JSONObject request) throws Exception {
        if (!BluetoothPrinter.on(context)) throw new IOException("Bluetooth is off");
        BluetoothAdapter adapter = BluetoothPrinter.adapter(context);
        try (BluetoothSocket socket = BluetoothPrinter.open(adapter, adapter.getRemoteDevice(id))) {
            OutputStream out = socket.getOutputStream();
            out.write((request + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null) throw new IOException("No answer");
            return line;
        }
    }
}
