/*
 * Pure helpers that build and parse "usb:VVVV:PPPP" ids, name devices and score interfaces;
 * UsbPrinter uses them to sort and label what is attached.
 */
package app.cytenex.staff;

import java.util.Locale;

final class UsbPrinterRules {

    static final int SUNMI_VENDOR = 0x324F;
    static final int SUNMI_58_PRODUCT = 0x00D2;
    static final int PRINTER_CLASS = 7;
    static final int VENDOR_CLASS = 255;

    private UsbPrinterRules() {}

    // True unless the id names the known Sunmi printer.
    static boolean hasCutter(String id) {
        // An id that is null or doesn't parse also counts as having a cutter.
        int[] ids = parse(id);
        return ids == null || !known(ids[0], ids[1]);
    }

    static boolean known(int vendorId, int productId) {
        return vendorId == SUNMI_VENDOR && productId == SUNMI_58_PRODUCT;
    }

    static String id(int vendorId, int productId) {
        // Masks to 16 bits and uses four uppercase hex digits, for example vendor 0x324F and
        // product 0x00D2 give "usb:324F:00D2".
        return String.format(Locale.ROOT, "usb:%04X:%04X", vendorId & 0xFFFF, productId & 0xFFFF);
    }

    static int[] parse(String id) {
        // Either letter case is accepted; the fixed positions 4 to 8 and 9 to 13 hold the vendor
        // and product digits.
        if (id == null || !id.matches("(?i)usb:[0-9a-f]{4}:[0-9a-f]{4}")) return null;
        return new int[]{
                Integer.parseInt(id.substring(4, 8), 16),
                Integer.parseInt(id.substring(9, 13), 16)
        };
    }

    static String name(String product, int vendorId, int productId) {
        if (known(vendorId, productId)) return "Sunmi receipt printer";
        String ids = String.format(Locale.ROOT, "%04X:%04X", vendorId & 0xFFFF, productId & 0xFFFF);
        // A blank product gives, say, "USB printer 0416:5011"; otherwise the trimmed name is
        // followed by the ids in brackets.
        return product == null || product.trim().isEmpty()
                ? "USB printer " + ids
                : "USB printer " + product.trim() + " (" + ids + ")";
    }

    /**
     * Printer-likeness of one interface: 0 without a bulk-out endpoint,
     * 2 for the printer class, 1 for vendor-specific, 0 otherwise.
     */
    static int printerLikeness(int interfaceClass, boolean hasBulkOut) {
        if (!hasBulkOut) return 0;
        if (interfaceClass == PRINTER_CLASS) return 2;
        if (interfaceClass == VENDOR_CLASS) return 1;
        return 0;
    }
}
