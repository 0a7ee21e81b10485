package com.ixtalor.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixtalor.core.provider.ApplicationProvider;

import java.util.Random;

/**
 * Draws a picture verification code. One shared instance keeps the code of the last picture drawn,
 * which getVerifyCode returns.
 */
public class BitmapCodeHelper {
    private static final char[] CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz".toCharArray();
    private static final int CODE_LENGTH = 4;
    private static final int WIDTH_DP = 100;
    private static final int HEIGHT_DP = 40;
    private static final int LINE_COUNT = 4;

    private final Random random = new Random();
    private volatile String verifyCode;

    private static class SingletonHolder {
        private final static BitmapCodeHelper singleton = new BitmapCodeHelper();
    }

    private BitmapCodeHelper() {
    }

    public static BitmapCodeHelper with() {
        return SingletonHolder.singleton;
    }

    /**
     * Draws a new code and replaces the one kept for getVerifyCode.
     */
    public Bitmap createBitmap() {
        Context context = ApplicationProvider.context();
        int width = DisplayHelper.dp2px(context, WIDTH_DP);
        int height = DisplayHelper.dp2px(context, HEIGHT_DP);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < CODE_LENGTH; i++) {
            code.append(CHARS[random.nextInt(CHARS.length)]);
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(238, 238, 238));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(height * 0.6f);
        paint.setFakeBoldText(true);
        float cellWidth = (float) width / CODE_LENGTH;
        float baseline = height * 0.7f;
        for (int i = 0; i < CODE_LENGTH; i++) {
            paint.setColor(randomColor());
            float x = cellWidth * i + cellWidth * 0.2f;
            canvas.save();
            canvas.rotate(random.nextInt(31) - 15, x + cellWidth * 0.3f, baseline);
            canvas.drawText(String.valueOf(code.charAt(i)), x, baseline, paint);
            canvas.restore();
        }

        paint.setStrokeWidth(2);
        for (int i = 0; i < LINE_COUNT; i++) {
            paint.setColor(randomColor());
            canvas.drawLine(random.nextInt(width), random.nextInt(height),
                    random.nextInt(width), random.nextInt(height), paint);
        }

        verifyCode = code.toString();
        return bitmap;
    }

    /**
     * The code of the last picture drawn; null before the first.
     */
    public String getVerifyCode() {
        return verifyCode;
    }

    private int randomColor() {
        return Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160));
    }
}
