/*
 * Builds ESC/POS byte streams for receipt printers from a JSON array of line objects. receipt
 * walks the lines once per copy and treats each as a feed, a raster image, a QR code or a text
 * line, setting alignment, bold and size before each text line so it never inherits another line's
 * style. qr and image both emit the same raster header followed by packed one-bit rows, and bits
 * turns hex into those rows. Text goes out either as raw UTF-8 after the UTF-8 prelude or through
 * text's single-byte mapping after the plain prelude.
 */
package app.cytenex.staff;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class EscPos {
    private EscPos() {}

    static byte[] receipt(JSONArray lines, int copies) { return receipt(lines, copies, true); }
    static byte[] receipt(JSONArray lines, int copies, boolean cut) { return receipt(lines, copies, cut, false); }

    /**
     * A line object with several keys is handled by the first match in the order feed, image, qr,
     * text; array entries that are not objects are skipped.
     */
    static byte[] receipt(JSONArray lines, int copies, boolean cut, boolean utf8) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] init = utf8 ? startUtf8() : start();
        // Copies are clamped to 1..9, so 0 or a negative count still prints one copy and 12 prints
        // nine; the prelude is repeated so each copy starts from a reset printer.
        for (int c = 0; c < Math.max(1, Math.min(copies, 9)); c++) {
            out.write(init, 0, init.length);
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.optJSONObject(i);
                if (line == null) continue;
                // The feed count is clamped to 0..10 lines, so a value of 25 feeds ten.
                if (line.has("feed")) { write(out, 0x1B, 0x64, Math.max(0, Math.min(line.optInt("feed"), 10))); continue; }
                if (line.has("image")) {
                    // Images always print left-aligned, and an invalid image writes nothing after
                    // this alignment command.
                    write(out, 0x1B, 0x61, 0x00);
                    byte[] img = image(line.optString("image", ""), line.optInt("width"), line.optInt("height"));
                    out.write(img, 0, img.length);
                    continue;
                }
                if (line.has("qr")) {
                    String align = line.optString("align", "center");
                    // QR defaults to centre while text defaults to left; any value other than
                    // center or right means left.
                    write(out, 0x1B, 0x61, "center".equals(align) ? 1 : "right".equals(align) ? 2 : 0);
                    byte[] q = qr(line.optString("qr", ""));
                    out.write(q, 0, q.length);
                    out.write('\n');
                    continue;
                }
                String align = line.optString("align", "left");
                write(out, 0x1B, 0x61, "center".equals(align) ? 1 : "right".equals(align) ? 2 : 0);
                write(out, 0x1B, 0x45, line.optBoolean("bold") ? 1 : 0);
                int size = line.optInt("size", 24);
                // Only three sizes exist: 48 and up gives 0x11, 32 to 47 gives 0x01, and anything
                // smaller, including the default 24, gives 0x00.
                write(out, 0x1D, 0x21, size >= 48 ? 0x11 : size >= 32 ? 0x01 : 0x00);
                String text = line.optString("text", "");
                byte[] encoded = utf8 ? text.getBytes(StandardCharsets.UTF_8) : text(text);
                out.write(encoded, 0, encoded.length);
                out.write('\n');
            }
            // Resets size, bold and alignment and feeds four lines after each copy, so the cut
            // falls below the last line and the next copy starts unstyled.
            write(out, 0x1D, 0x21, 0x00, 0x1B, 0x45, 0x00, 0x1B, 0x61, 0x00, 0x1B, 0x64, 0x04);
            if (cut) write(out, 0x1D, 0x56, 0x42, 0x00);
        }
        return out.toByteArray();
    }

    static byte[] startUtf8() { return new byte[] { 0x1B, 0x40, 0x1C, 0x26, 0x1C, 0x43, (byte) 0xFF }; }
    static byte[] start() { return new byte[] { 0x1B, 0x40, 0x1C, 0x2E, 0x1B, 0x74, 0x00 }; }
    static byte[] drawer() {
        return new byte[] {
            0x1B, 0x70, 0x00, 0x32, (byte) 0xFA, 0x1B, 0x70, 0x01, 0x32, (byte) 0xFA,
            0x10, 0x14, 0x01, 0x00, 0x05, 0x10, 0x14, 0x01, 0x01, 0x05
        };
    }
    /**
     * ByteArrayOutputStream.write(int) keeps only the low eight bits, which is why callers can
     * pass command bytes and masked length bytes as ints.
     */
    private static void write(ByteArrayOutputStream out, int... bytes) { for (int b : bytes) out.write(b); }

    /**
     * Returns an empty array when encoding fails (an empty value included), and the caller then
     * prints only the newline.
     */
    static byte[] qr(String data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 2);
            // A requested size of 0 by 0 gives the symbol's natural size, one matrix cell per
            // module including the two-module margin.
            BitMatrix matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 0, 0, hints);
            // Each module becomes a 6 by 6 block of dots; a 21-module symbol plus margin is 25
            // cells, so 150 dots square, packed into (150 + 7) / 8 = 19 bytes per row.
            int scale = 6, width = matrix.getWidth() * scale, height = matrix.getHeight() * scale, row = (width + 7) / 8;
            // Bytes per row and row count follow as little-endian pairs, low byte first.
            write(out, 0x1D, 0x76, 0x30, 0x00, row & 255, (row >> 8) & 255, height & 255, (height >> 8) & 255);
            for (int y = 0; y < height; y++) {
                byte[] line = new byte[row];
                // The leftmost dot of each group of eight is the most significant bit, so x = 9
                // sets bit 0x40 of byte 1.
                for (int x = 0; x < width; x++) if (matrix.get(x / scale, y / scale)) line[x / 8] |= (byte) (0x80 >> (x % 8));
                out.write(line, 0, line.length);
            }
            return out.toByteArray();
        } catch (WriterException | IllegalArgumentException e) { return new byte[0]; }
    }

    static byte[] image(String hex, int width, int height) {
        int row = (width + 7) / 8; byte[] bits = bits(hex);
        // The hex must hold exactly one packed row per line of height: width 10 needs 2 bytes per
        // row, so height 3 needs 6 bytes or 12 hex digits; anything else, or a zero size, gives an
        // empty result.
        if (width < 1 || height < 1 || bits.length != row * height) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, 0x1D, 0x76, 0x30, 0x00, row & 255, (row >> 8) & 255, height & 255, (height >> 8) & 255);
        out.write(bits, 0, bits.length); return out.toByteArray();
    }
    static byte[] bits(String hex) {
        // An odd length or any non-hex character yields an empty array rather than a partial one;
        // upper- and lower-case digits are both accepted.
        if (hex.length() % 2 != 0) return new byte[0]; byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16), lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) return new byte[0]; out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
    static byte[] text(String value) { ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Printable ASCII passes through unchanged, the listed characters in the switch map to
        // single bytes, dashes and curly quotes fold to ASCII, the euro sign becomes the three
        // letters EUR, and everything else prints as a question mark.
        for (int i = 0; i < value.length(); i++) { char c = value.charAt(i); if (c >= 32 && c < 127) out.write(c);
        else switch (c) { case 'é': out.write(130); break; case 'è': out.write(138); break; case 'ê': out.write(136); break;
        case 'à': out.write(133); break; case 'â': out.write(131); break;
        case 'ö': out.write(148); break;
        case 'ç': out.write(135); break; case 'É': out.write(144); break; case 'ü': out.write(129); break;
        case 'ä': out.write(132); break; case 'ñ': out.write(164); break; case 'á': out.write(160); break;
        case 'í': out.write(161); break; case 'ó': out.write(162); break; case 'ú': out.write(163); break; case '£': out.write(156); break;
        case '°': out.write(248); break; case '×': out.write(120); break; case '½': out.write(171); break; case '¼': out.write(172); break;
        case '—': case '–': out.write('-'); break; case '‘': case '’': out.write('\''); break; case '“': case '”': out.write('"'); break;
        case '€': out.write('E'); out.write('U'); out.write('R'); break; default: out.write('?'); } }
        return out.toByteArray(); }
}
