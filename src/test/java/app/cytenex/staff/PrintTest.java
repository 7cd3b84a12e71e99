/*
 * Drives the app's printer requests through Page and checks what reaches each kind of printer: the
 * built-in printer service, a USB printer built on Robolectric's USB shadows, and a network
 * printer that is a loopback ServerSocket. The UsbCable shadow and the built-in service both keep
 * what they were sent in static, shared state, so start() clears them before every test. Requests
 * that wait on a permission answer, or on a socket the test itself must accept, go out with post
 * and are collected later with answer. The other requests use data, which returns the answer's
 * data directly.
 */
package app.cytenex.staff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintTest.UsbCable.class)
public class PrintTest {
    /**
     * Each test compares output against EscPos.receipt of this same array, not literal bytes.
     */
    private static final String LINES = "[{\"text\":\"Order 12\"},{\"qr\":\"https://shop.example/o/12\"},"
            + "{\"image\":\"F0F0\",\"width\":8,\"height\":2}]";

    /** The host's part: keeps what USB bulk transfers send (Robolectric's pipe drops what is unread on release). */
    @Implements(UsbDeviceConnection.class)
    public static class UsbCable extends ShadowUsbDeviceConnection {
        /**
         * Static because Robolectric creates the shadow itself, so tests reach the bytes through
         * the class, and start() resets them.
         */
        static final ByteArrayOutputStream received = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] data, int length, int timeout) {
            // Records the first length bytes and reports all of them as transferred, so the sender
            // sees a complete write.
            received.write(data, 0, length);
            return length;
        }
    }

    /**
     * The manager's single shared printer, the same object the app binds to, so tests can set its
     * state and read what it was sent.
     */
    private final SunmiPrinterService builtIn = InnerPrinterManager.getInstance().printer;
    private Page page;

    @Before
    public void start() {
        page = new Page();
        // State 1 is the ready state; without this reset, a test that sets 4 would leave the
        // printer out of paper for the next test.
        builtIn.state = 1;
        builtIn.sent.clear();
        UsbCable.received.reset();
    }

    private UsbDevice plugInUsbPrinter(boolean allowed) {
        // One printer-class interface with a single bulk endpoint at address 0x01, which USB
        // treats as host-to-device because bit 7 is clear.
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbPrinterRules.PRINTER_CLASS, 1, 2);
        printer.setEndpoints(new Parcelable[] { new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 50);
        configuration.setInterfaces(new Parcelable[] { printer });
        // Vendor 0x0416 and product 0x5011 become the id usb:0416:5011, and POS-80 is the product
        // name the app puts in the printer's name.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Winbee", "POS-80",
                "1.0", new UsbConfiguration[] { configuration }, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // allowed becomes the shadow's permission flag, so with false the device is still listed
        // but can't be used until permission is granted.
        shadowOf(page.activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, allowed);
        return device;
    }

    // What one connection to the listener sends, up to its end.
    private static byte[] received(ServerSocket listener) throws Exception {
        // readAllBytes returns only once the app closes its side, so this also checks that the app
        // ends the connection after each job.
        try (Socket printer = listener.accept()) {
            return printer.getInputStream().readAllBytes();
        }
    }

    private static ServerSocket listener() throws Exception {
        // Port 0 takes any free port, with a backlog of 1, bound to the loopback address only.
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @Test
    public void choosesOnlyPrinterAddressesAndReportsEachKind() throws Exception {
        assertEquals("That isn't a printer address. It looks like 192.168.1.50 (or 192.168.1.50:9100).",
                page.rejected("choosePrinter", "{\"id\":\"net:192.168.1.300\"}"));
        page.data("choosePrinter", "{\"id\":\"net:192.0.2.7:9100\"}");
        JSONObject network = page.data("printer", "{}");
        assertEquals("network", network.getString("kind"));
        assertEquals("Network printer 192.0.2.7:9100", network.getString("name"));

        // An empty id selects the built-in printer, whose state 4 the app reports as out of paper.
        page.data("choosePrinter", "{\"id\":\"\"}");
        builtIn.state = 4;
        JSONObject builtin = page.data("printer", "{}");
        assertEquals("builtin", builtin.getString("kind"));
        assertEquals("out of paper", builtin.getString("status"));

        plugInUsbPrinter(true);
        page.data("choosePrinter", "{\"id\":\"usb:0416:5011\"}");
        JSONObject usb = page.data("printer", "{}");
        assertEquals("usb", usb.getString("kind"));
        assertEquals("USB printer POS-80 (0416:5011)", usb.getString("name"));
        assertEquals("ok", usb.getString("status"));
    }

    @Test
    public void listsEveryPrinterAndBluetoothAsDeniedWhenRefused() throws Exception {
        // The device is not allowed, yet the test still expects it in the list, so listing doesn't
        // need USB permission.
        plugInUsbPrinter(false);
        page.data("choosePrinter", "{\"id\":\"net:192.0.2.7\"}");
        // Posted so the Bluetooth permission question can be refused before the answer is read;
        // refusal gives bluetooth denied while the printers are still listed.
        String id = page.post("printers", "{}");
        page.refusePermissions();
        JSONObject list = page.answer(id).getJSONObject("data");
        assertEquals("denied", list.getString("bluetooth"));
        JSONArray printers = list.getJSONArray("printers");
        // Expected order: the built-in printer first, then the chosen network printer, then USB
        // devices.
        assertEquals("", printers.getJSONObject(0).getString("id"));
        assertEquals("net:192.0.2.7", printers.getJSONObject(1).getString("id"));
        assertEquals("usb:0416:5011", printers.getJSONObject(2).getString("id"));
        assertEquals(3, printers.length());
    }

    @Test
    public void printsOnANetworkPrinterAndSaysWhenNothingTakesIt() throws Exception {
        String port;
        // Inside the try the listener accepts the print; once it closes, nothing listens on that
        // port, so the second print must fail and name the address.
        try (ServerSocket listener = listener()) {
            port = "127.0.0.1:" + listener.getLocalPort();
            page.data("choosePrinter", "{\"id\":\"net:" + port + "\"}");
            // Posted so this thread is free to accept the connection while the print is under way.
            String id = page.post("print", "{\"lines\":" + LINES + "}");
            // A network print with no copies field must equal one copy built with the third flag
            // set.
            assertArrayEquals(EscPos.receipt(new JSONArray(LINES), 1, true, false), received(listener));
            assertTrue(page.answer(id).getJSONObject("data").getBoolean("ok"));
        }
        JSONObject refused = page.data("print", "{\"lines\":" + LINES + "}");
        assertFalse(refused.getBoolean("ok"));
        assertTrue(refused.getString("message"), refused.getString("message").contains("127.0.0.1"));
    }

    @Test
    public void printsOnAUsbPrinterOnceAllowed() throws Exception {
        UsbDevice device = plugInUsbPrinter(false);
        page.data("choosePrinter", "{\"id\":\"usb:0416:5011\"}");
        // Without permission the print fails with a message telling the user to allow USB access
        // and print again.
        JSONObject refused = page.data("print", "{\"lines\":" + LINES + "}");
        assertFalse(refused.getBoolean("ok"));
        assertEquals("Allow PMO Orders to use the USB printer (tap OK on the question), then print again.",
                refused.getString("message"));

        page.activity.getSystemService(UsbManager.class).grantPermission(device);
        // With copies 2 the bytes must equal EscPos.receipt for 2 copies, all of them carried by
        // bulk transfers that UsbCable captured.
        assertTrue(page.data("print", "{\"lines\":" + LINES + ",\"copies\":2}").getBoolean("ok"));
        assertArrayEquals(EscPos.receipt(new JSONArray(LINES), 2, true, false), UsbCable.received.toByteArray());
    }

    @Test
    public void printsOnTheBuiltInPrinterUnlessItIsOutOfPaper() throws Exception {
        // The built-in printer gets calls, not bytes: text ends in a newline, the QR code arrives
        // as qr: plus its text, and the image as a Bitmap.
        assertTrue(page.data("print", "{\"lines\":" + LINES + "}").getBoolean("ok"));
        assertTrue(builtIn.sent.contains("Order 12\n"));
        assertTrue(builtIn.sent.contains("qr:https://shop.example/o/12"));
        assertTrue(builtIn.sent.stream().anyMatch(sent -> sent instanceof Bitmap));

        // State 4 makes the same print fail, and the status text appears in the message.
        builtIn.state = 4;
        JSONObject refused = page.data("print", "{\"lines\":" + LINES + "}");
        assertFalse(refused.getBoolean("ok"));
        assertEquals("Printer: out of paper.", refused.getString("message"));
    }

    @Test
    public void opensTheDrawerThroughTheChosenPrinterAndTheTabletsOwn() throws Exception {
        // With no printer chosen, the drawer opens through the built-in printer.
        assertEquals("Drawer opened.", page.data("drawer", "{}").getString("message"));
        try (ServerSocket listener = listener()) {
            page.data("choosePrinter", "{\"id\":\"net:127.0.0.1:" + listener.getLocalPort() + "\"}");
            String id = page.post("drawer", "{}");
            // With a network printer chosen, the drawer bytes go to it, and the count below shows
            // the built-in drawer is opened too, two times in all.
            assertArrayEquals(EscPos.drawer(), received(listener));
            assertTrue(page.answer(id).getJSONObject("data").getBoolean("ok"));
        }
        assertEquals(2, builtIn.sent.stream().filter("drawer"::equals).count());
    }
}
