/*
 * Checks the app's plain rules, with no Android runtime: EscPos bytes for receipts and images,
 * hex-to-bitmap parsing, USB printer ids, names and cutters, and network address checks.
 */
package app.cytenex.staff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.junit.Test;

public class RulesTest {
    @Test
    public void receiptsSpeakEscPosInThePrintersCodePageAndClampCopies() throws Exception {
        // Mixed input: a styled text line with an accented letter and a euro sign, a feed, a bare
        // string that isn't an object, and an empty QR.
        JSONArray lines = new JSONArray("[{\"text\":\"Café 5€\",\"align\":\"right\",\"bold\":true,\"size\":48},"
                + "{\"feed\":20},\"not a line\",{\"qr\":\"\"}]");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(EscPos.start());
        expected.write(new byte[] { 0x1B, 0x61, 2, 0x1B, 0x45, 1, 0x1D, 0x21, 0x11, 'C', 'a', 'f', (byte) 130 });
        // The euro sign is expected to print as the letters EUR.
        expected.write(" 5EUR\n".getBytes());
        expected.write(new byte[] { 0x1B, 0x64, 10, 0x1B, 0x61, 1, '\n', 0x1D, 0x21, 0, 0x1B, 0x45, 0, 0x1B, 0x61, 0, 0x1B, 0x64, 4 });
        byte[] one = EscPos.receipt(lines, 1, false, false);
        assertArrayEquals(expected.toByteArray(), one);
        // Zero copies is expected to be raised to one, and twelve capped at nine; with the third
        // flag set each copy is four bytes longer, giving 9 × (one.length + 4).
        assertArrayEquals(one, EscPos.receipt(lines, 0, false, false));
        assertEquals(9 * (one.length + 4), EscPos.receipt(lines, 12, true, false).length);
    }

    @Test
    public void imagesPrintOnlyWhenTheirBitsFillTheirSize() {
        // Four hex digits are expected to print at width 10 and height 1, but to give nothing at
        // width 8 or when the digits aren't hex.
        assertArrayEquals(new byte[] { 0x1D, 0x76, 0x30, 0, 2, 0, 1, 0, (byte) 0xF0, 0x0F }, EscPos.image("f00f", 10, 1));
        assertEquals(0, EscPos.image("f00f", 8, 1).length);
        assertEquals(0, EscPos.image("f0zz", 10, 1).length);
        // Three hex digits can't form whole bytes, so no bitmap is made.
        assertNull(SunmiPrinter.bitmap("f00", 10, 1));
    }

    @Test
    public void usbPrinterIdsRoundTripAndOnlyTheSunmiPrinterHasNoCutter() {
        String sunmi = UsbPrinterRules.id(UsbPrinterRules.SUNMI_VENDOR, UsbPrinterRules.SUNMI_58_PRODUCT);
        assertEquals("usb:324F:00D2", sunmi);
        // An id pads each part to four upper-case hex digits; parsing accepts lower case but
        // rejects an unpadded part.
        assertArrayEquals(new int[] { 0x324F, 0xD2 }, UsbPrinterRules.parse(sunmi.toLowerCase()));
        assertNull(UsbPrinterRules.parse("usb:324F:D2"));
        // The Sunmi id is expected to have no cutter, while another USB id has one.
        assertFalse(UsbPrinterRules.hasCutter(sunmi));
        assertTrue(UsbPrinterRules.hasCutter("usb:0416:5011"));
        assertEquals("Sunmi receipt printer", UsbPrinterRules.name("Printer", 0x324F, 0xD2));
        assertEquals(1, UsbPrinterRules.printerLikeness(UsbPrinterRules.VENDOR_CLASS, true));
        assertEquals(0, UsbPrinterRules.printerLikeness(UsbPrinterRules.PRINTER_CLASS, false));
        assertTrue(NetworkPrinter.validIp("10.0.0.9:9100"));
        // An octet with a leading zero is rejected.
        assertFalse(NetworkPrinter.validIp("10.0.0.09"));
    }
}
