/*
 * Stand-in for a cloud printer's Bluetooth side (a device): it holds its own wireless networks and
 * their passwords and answers the phone's JSON lines over Robolectric's shadow RFCOMM socket:
 * {"get":"networks"} with its network names, and {"join":index,"password":...} with ok and its
 * address only for an index in range with that network's password.
 */
package cloud.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

public final class CloudPrinter {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String ip;
    private final List<String> networks;
    private final List<String> passwords;

    /** The address it gets on joining, and its networks with their passwords. */
    public CloudPrinter(String ip, Map<String, String> networks) {
        this.ip = ip;
        this.networks = new ArrayList<>(networks.keySet());
        this.passwords = new ArrayList<>(networks.values());
    }

    /** Answers the next connection that the phone opens to this device. */
    public void answerNext(BluetoothDevice self) throws Exception {
        // Robolectric hands out one socket at a time, and a closed one stays closed.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        BluetoothSocket socket = self.createRfcommSocketToServiceRecord(SERIAL_PORT);
        ShadowBluetoothSocket pipes = Shadow.extract(socket);
        new Thread(() -> {
            try {
                String line = new BufferedReader(new InputStreamReader(pipes.getOutputStreamSink(), StandardCharsets.UTF_8)).readLine();
                pipes.getInputStreamFeeder().write((answer(new JSONObject(line)) + "\n").getBytes(StandardCharsets.UTF_8));
                pipes.getInputStreamFeeder().flush();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
    }

    private JSONObject answer(JSONObject request) throws Exception {
        if ("networks".equals(request.optString("get"))) return new JSONObject().put("networks", new JSONArray(networks));
        int index = request.optInt("join", -1);
        if (index < 0 || index >= networks.size()) return new JSONObject().put("ok", false).put("message", "No such network.");
        if (!passwords.get(index).equals(request.optString("password"))) {
            return new JSONObject().put("ok", false).put("message", "Wrong password for " + networks.get(index) + ".");
        }
        return new JSONObject().put("ok", true).put("ip", ip);
    }
}
