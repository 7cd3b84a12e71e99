/*
 * Stand-in for a Sunmi device's built-in printer (see InnerPrinterManager): it reports the state a
 * run gives it, 1 (ready) unless set, and keeps what it was sent, in order: text, "qr:" and the
 * code's text, bitmaps, raw bytes, "feed:" and the line count, and "drawer" for each drawer kick.
 */
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SunmiPrinterService {
    public volatile int state = 1;
    public final List<Object> sent = Collections.synchronizedList(new ArrayList<>());

    public int updatePrinterState() {
        return state;
    }

    public void enterPrinterBuffer(boolean clean) {}

    public void exitPrinterBufferWithCallback(boolean commit, InnerResultCallback callback) {
        callback.onPrintResult(0, "");
    }

    public void printerInit(InnerResultCallback callback) {}

    public void setAlignment(int alignment, InnerResultCallback callback) {}

    public void setFontSize(float size, InnerResultCallback callback) {}

    public void printText(String text, InnerResultCallback callback) {
        sent.add(text);
    }

    public void printQRCode(String data, int moduleSize, int errorLevel, InnerResultCallback callback) {
        sent.add("qr:" + data);
    }

    public void printBitmap(Bitmap bitmap, InnerResultCallback callback) {
        sent.add(bitmap);
    }

    public void sendRAWData(byte[] data, InnerResultCallback callback) {
        sent.add(data);
    }

    public void lineWrap(int lines, InnerResultCallback callback) {
        sent.add("feed:" + lines);
    }

    public void openDrawer(InnerResultCallback callback) {
        sent.add("drawer");
        callback.onRunResult(true);
    }
}
