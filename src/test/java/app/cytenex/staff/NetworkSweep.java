package app.cytenex.staff;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import cloud.printer.CloudPrinter;

/** Run by NetworkSweepTest inside the network namespace it makes, never on a real network. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSweep {
    @Test
    public void listsThePrintersFoundThenTheOtherAddressesCloudPrintersGave() throws Exception {
        Page page = new Page();
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(page.activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("12:34:56:78:9A:BC");
        for (String ip : new String[] { "10.9.9.2", "10.9.9.40" }) {
            // Each join is answered by a new CloudPrinter that gives its own address, so the
            // joined list ends up holding both.
            new CloudPrinter(ip, Map.of("Shop Wi-Fi", "espresso")).answerNext(device);
            page.data("cloudPrinterJoin", "{\"id\":\"12:34:56:78:9A:BC\",\"index\":0,\"password\":\"espresso\"}");
        }
        try (ServerSocket printer = new ServerSocket(NetworkPrinter.PORT, 50, InetAddress.getByName("10.9.9.2"))) {
            assertEquals("[\"10.9.9.2\",\"10.9.9.40\"]", page.data("findNetworkPrinters", "{}").getJSONArray("ips").toString());
        }
    }
}
