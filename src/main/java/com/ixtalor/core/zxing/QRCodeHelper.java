package com.ixtalor.core.zxing;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a QR code (black on white) for a text, such as a pay page address to be scanned.
 */
public class QRCodeHelper {

    /**
     * @param margin the quiet zone around the code, in modules, e.g. "1"
     * @return a width x height bitmap, or null when the content cannot be encoded (empty, null or
     * too long)
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height, String margin) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // The margin is passed as text and ZXing parses it as a whole number, so "1" works; a
            // non-numeric margin fails the parse and the method returns null.
            hints.put(EncodeHintType.MARGIN, margin);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // Take the size from the matrix, not the arguments: when width or height is below what
            // the code needs, ZXing returns a larger matrix and the bitmap follows it.
            int matrixWidth = matrix.getWidth();
            int matrixHeight = matrix.getHeight();
            int[] pixels = new int[matrixWidth * matrixHeight];
            for (int y = 0; y < matrixHeight; y++) {
                for (int x = 0; x < matrixWidth; x++) {
                    // Row-major order as createBitmap expects, e.g. (2, 1) in a 5-wide matrix is
                    // index 1 * 5 + 2 = 7.
                    pixels[y * matrixWidth + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
