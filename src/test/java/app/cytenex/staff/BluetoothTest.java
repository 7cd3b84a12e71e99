/*
 * Robolectric tests for Bluetooth printing and cloud printer setup, driven through Page as the web
 * page calls the plugin. Before each test, permissions are granted, the shadow adapter is switched
 * on and two devices are paired, a printer and a headset. The tests print to the paired printer
 * and read the bytes off its shadow socket, switch Bluetooth or location off to check the failure
 * messages, feed discovery broadcasts to the cloud printer search, and let CloudPrinter answer
 * network and join requests on the paired device.
 */
package app.cytenex.staff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.LocationManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import cloud.printer.CloudPrinter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Two receipt lines, the second bold; the same JSON is sent to print and handed to
     * EscPos.receipt to build the expected bytes.
     */
    private static final String LINES = "[{\"text\":\"Order 12\"},{\"text\":\"Total 9.50\",\"bold\":true}]";

    private Page page;
    private BluetoothAdapter adapter;
    private BluetoothDevice printer;

    /**
     * A shadow device with a name and a Bluetooth class; the class alone decides whether
     * BluetoothPrinter.isPrinter treats it as a printer.
     */
    private static BluetoothDevice device(String address, String name, int kind) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(kind));
        return device;
    }

    @Before
    public void pairAPrinter() {
        page = new Page();
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = page.activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // 0x0680 passes isPrinter because its major class is 0x0600, imaging, and bit 0x80 is set;
        // the headset's 0x0404 has major class 0x0400, so it is listed with printer false.
        printer = device("00:11:22:33:44:55", "Counter printer", 0x0680);
        shadowOf(adapter).setBondedDevices(Set.of(printer, device("66:77:88:99:AA:BB", "Headset", 0x0404)));
    }

    @Test
    public void printsOnTheChosenPairedPrinterAndListsIt() throws Exception {
        page.data("choosePrinter", "{\"id\":\"bt:00:11:22:33:44:55\"}");
        assertTrue(page.data("print", "{\"lines\":" + LINES + "}").getBoolean("ok"));
        byte[] receipt = EscPos.receipt(new JSONArray(LINES), 1, true, false);
        // Reads back from the paired device's RFCOMM socket as many bytes as the expected receipt
        // holds, to compare them with what send wrote.
        byte[] sent = shadowOf(printer.createRfcommSocketToServiceRecord(null)).getOutputStreamSink().readNBytes(receipt.length);
        assertArrayEquals(receipt, sent);

        JSONObject list = page.data("printers", "{}");
        assertEquals("on", list.getString("bluetooth"));
        // The id carries the bt: prefix that paired() adds, and paired() puts likely printers
        // before other devices, so the headset follows at index 2.
        JSONObject first = list.getJSONArray("printers").getJSONObject(1);
        assertEquals("bt:00:11:22:33:44:55", first.getString("id"));
        assertEquals("Counter printer", first.getString("name"));
        assertTrue(first.getBoolean("printer"));
        assertFalse(list.getJSONArray("printers").getJSONObject(2).getBoolean("printer"));
    }

    @Test
    public void withBluetoothOrLocationOffPrintingAndSetupFailAndSayWhy() throws Exception {
        page.data("choosePrinter", "{\"id\":\"bt:00:11:22:33:44:55\"}");
        // With the adapter off, on() is false, so send answers its Bluetooth-off message before
        // looking for the device, and status() reports Bluetooth off.
        shadowOf(adapter).setEnabled(false);
        JSONObject printed = page.data("print", "{\"lines\":" + LINES + "}");
        assertFalse(printed.getBoolean("ok"));
        assertEquals("Bluetooth is off on this phone. Turn it on, then try again.", printed.getString("message"));
        assertEquals("Bluetooth off", page.data("printer", "{}").getString("status"));
        assertEquals("off", page.data("printers", "{}").getString("bluetooth"));
        assertEquals("Bluetooth is off on this phone. Turn it on, then try again.", page.rejected("findCloudPrinters", "{}"));
        // ask throws when Bluetooth is off, and networks() turns any failure before an answer into
        // the unreachable message.
        assertEquals("Couldn't reach the printer over Bluetooth. Check it's switched on and near this phone, then try again.",
                page.rejected("cloudPrinterNetworks", "{\"id\":\"00:11:22:33:44:55\"}"));

        shadowOf(adapter).setEnabled(true);
        shadowOf(page.activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        // With Bluetooth back on but location off, the search is refused for location instead.
        assertTrue(page.rejected("findCloudPrinters", "{}").startsWith("Location is off on this phone."));
    }

    @Test
    public void findsCloudPrintersNearbyButNotOtherDevices() throws Exception {
        // post rather than data: the answer only arrives once discovery finishes, so the
        // broadcasts are sent first and the answer collected after.
        String search = page.post("findCloudPrinters", "{}");
        // Waits up to 10 seconds for discovery to start, which search asks for only after
        // registering its receiver, so the broadcasts below reach it.
        for (long until = System.currentTimeMillis() + 10_000; !adapter.isDiscovering(); Thread.sleep(5)) {
            assertTrue("discovery started", System.currentTimeMillis() < until);
        }
        BluetoothDevice cloud = device("12:34:56:78:9A:BC", "Cloud printer", 0x0680);
        // 0x020C has major class 0x0200, not imaging, so search skips the phone.
        BluetoothDevice phone = device("CC:DD:EE:FF:00:11", "Phone", 0x020C);
        for (BluetoothDevice found : List.of(cloud, phone)) {
            page.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        // The finished broadcast makes search unregister its receiver and hand back what it
        // collected.
        page.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        JSONArray printers = page.answer(search).getJSONObject("data").getJSONArray("printers");
        assertEquals(1, printers.length());
        // Search ids are bare addresses, without the bt: prefix that paired() adds.
        assertEquals("12:34:56:78:9A:BC", printers.getJSONObject(0).getString("id"));
        assertEquals("Cloud printer", printers.getJSONObject(0).getString("name"));
    }

    @Test
    public void showsACloudPrinterItsNetworksAndJoinsItWithTheRightPassword() throws Exception {
        // A LinkedHashMap keeps insertion order, so index 0 is Shop Wi-Fi and index 1 is Back
        // office, the order the networks list shows.
        Map<String, String> networks = new LinkedHashMap<>();
        networks.put("Shop Wi-Fi", "espresso");
        networks.put("Back office", "ledger");
        CloudPrinter cloud = new CloudPrinter("192.0.2.50", networks);
        String id = "{\"id\":\"00:11:22:33:44:55\"";

        // ask opens a fresh socket for each request, so answerNext is called before each of the
        // three calls.
        cloud.answerNext(printer);
        JSONArray seen = page.data("cloudPrinterNetworks", id + "}").getJSONArray("networks");
        assertEquals("[\"Shop Wi-Fi\",\"Back office\"]", seen.toString());
        cloud.answerNext(printer);
        // Index 1 is Back office, whose password is ledger, so espresso is refused and join passes
        // the printer's own message on.
        JSONObject refused = page.data("cloudPrinterJoin", id + ",\"index\":1,\"password\":\"espresso\"}");
        assertFalse(refused.getBoolean("ok"));
        assertEquals("Wrong password for Back office.", refused.getString("message"));
        cloud.answerNext(printer);
        // Index 0, Shop Wi-Fi, takes espresso, and join stores the address the printer answers in
        // its joined list.
        assertTrue(page.data("cloudPrinterJoin", id + ",\"index\":0,\"password\":\"espresso\"}").getBoolean("ok"));

        CompletableFuture<List<String>> ips = new CompletableFuture<>();
        // onNetwork waits at most 1000 ms for an active network, then hands back the joined
        // addresses; only the successful join added one.
        CloudPrinterSetup.onNetwork(page.activity, 1000, ips::complete);
        assertEquals(List.of("192.0.2.50"), ips.get(10, TimeUnit.SECONDS));
    }
}
