/*
 * Checks two helpers the screens depend on. ResHelper looks up layouts, view ids, strings, styles
 * and arrays by resource name, and the test expects an empty result for names that do not exist.
 * QRCodeHelper draws a bitmap that is read back into pixels and decoded with the ZXing QR reader
 * to confirm it carries the given text.
 */
package com.ixtalor.core;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixtalor.SdkTestCase;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.zxing.QRCodeHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * What every screen rests on: resources found by name, and the QR code of the scan-to-pay dialog.
 */
public class ConfigAndResourcesTest extends SdkTestCase {

    @Test
    public void resourcesAreFoundByNameAndAMissingNameGivesNothing() {
        int layout = ResHelper.getLayout(game, "xt_dialog_msg_alert");
        // Inflating with a null parent leaves the tree detached; findViewById below searches this
        // tree by the id's name.
        View root = LayoutInflater.from(game).inflate(layout, null);
        assertNotNull(ResHelper.findViewById(root, "msg_alert_confirm"));
        assertNotEquals(0, ResHelper.getId(game, "msg_alert_confirm"));
        assertEquals("去设置", ResHelper.getString(game, "xt_permissions_to_setting"));
        int style = ResHelper.getStyle(game, "AppTheme.ThemeOverlay.BottomSheetDialog");
        // Mapping the id back to its entry name proves getStyle found this exact style, not just
        // some nonzero id.
        assertEquals("AppTheme.ThemeOverlay.BottomSheetDialog", game.getResources().getResourceEntryName(style));

        // For missing names the asserts expect empty values rather than exceptions: 0 for a
        // layout, null for a view, an empty string and a zero-length array.
        assertEquals(0, ResHelper.getLayout(game, "xt_no_such_layout"));
        assertNull(ResHelper.findViewById(root, "no_such_id"));
        assertEquals("", ResHelper.getString(game, "xt_no_such_string"));
        assertEquals(0, ResHelper.getStringArray(game, "xt_no_such_array").length);
    }

    @Test
    public void qrCodeHasTheAskedSizeAndDecodesToItsContent() throws Exception {
        String payUrl = "weixin://wxpay/bizpayurl?pr=SP2024010100001";
        Bitmap bitmap = QRCodeHelper.createQRCodeBitmap(payUrl, 200, 200, "1");
        assertEquals(200, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        int[] pixels = new int[200 * 200];
        // The stride of 200 equals the width, so row y starts at index y*200 in the array the
        // luminance source reads.
        bitmap.getPixels(pixels, 0, 200, 0, 0, 200, 200);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels)));
        assertEquals(payUrl, new QRCodeReader().decode(image).getText());

        // Empty content is expected to give no bitmap at all.
        assertNull(QRCodeHelper.createQRCodeBitmap("", 200, 200, "1"));
    }
}
