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
import com.ixtalor.sdk.Option;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * What the start and every screen rest on: the game's config asset, resources found by name, and
 * the QR code of the scan-to-pay dialog.
 */
public class ConfigAndResourcesTest extends SdkTestCase {

    @Test
    public void configAssetIsReadAndEveryFieldIsRequired() {
        Option option = Option.getOption("xt_config.json");
        assertEquals("101", option.getGameId());
        assertEquals("测试游戏", option.getGameName());
        assertEquals("http://127.0.0.1:1", option.getIpAddress());
        assertTrue(option.isDebug());

        assertThrows(NullPointerException.class, () -> Option.getOption(" "));
        assertThrows(IllegalArgumentException.class, () -> Option.getOption("xt_config.txt"));
        assertEquals("缺少配置参数，请完善配置文件。",
                assertThrows(NullPointerException.class, () -> Option.getOption("no_such_config.json")).getMessage());
        assertEquals("配置文件缺少gameId值",
                assertThrows(NullPointerException.class, () -> Option.getOption("xt_config_no_game_id.json")).getMessage());
    }

    @Test
    public void resourcesAreFoundByNameAndAMissingNameGivesNothing() {
        int layout = ResHelper.getLayout(game, "xt_dialog_msg_alert");
        View root = LayoutInflater.from(game).inflate(layout, null);
        assertNotNull(ResHelper.findViewById(root, "msg_alert_confirm"));
        assertNotEquals(0, ResHelper.getId(game, "msg_alert_confirm"));
        assertEquals("去设置", ResHelper.getString(game, "xt_permissions_to_setting"));
        int style = ResHelper.getStyle(game, "AppTheme.ThemeOverlay.BottomSheetDialog");
        assertEquals("AppTheme.ThemeOverlay.BottomSheetDialog", game.getResources().getResourceEntryName(style));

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
        bitmap.getPixels(pixels, 0, 200, 0, 0, 200, 200);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels)));
        assertEquals(payUrl, new QRCodeReader().decode(image).getText());

        assertNull(QRCodeHelper.createQRCodeBitmap("", 200, 200, "1"));
    }
}
