/*
 * Builds a tiled watermark drawable off the main thread and sets it as a view's background.
 * setWaterMarkBackground passes the view's context and text to executeGenerateTask. That method
 * measures the text, draws a two-by-two tile on a bitmap, wraps the tile in a repeating
 * BitmapDrawable and hands it to a callback, which posts setBackground to the view's thread. Each
 * tile puts the given text and the default text in diagonally opposite cells, so the repeated
 * tiles alternate the two.
 */
package com.ixtalor.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;

import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.provider.ApplicationProvider;

/**
 * 水印辅助类
 */
public class WaterMarkHelper {

    private static final String WATER_MARK_DEFAULT_TEXT = "3011游戏";
    /**
     * Degrees. Each text is drawn rotated counter-clockwise by this angle, then the canvas is
     * rotated back so the next translation stays axis-aligned.
     */
    private static final float WATER_MARK_DEFAULT_ROTATE = 33.0f;
    // 水印之间的间距
    private static final int WATER_MARK_DEFAULT_OFFSET = 30;
    // 右侧空出部分
    private static final int WATER_MARK_DEFAULT_RIGHT = 75;
    // 每行上方空出部分
    private static final int WATER_MARK_DEFAULT_TOP = 75;

    public static void setWaterMarkBackground(View view, String text) {
        // The callback runs on a pool thread, not the view's thread. A null result means
        // generation threw, and the background is left unchanged.
        executeGenerateTask(view.getContext(), text, result -> {
            if (result == null) return;
            view.post(() -> view.setBackground(result));
        });
    }

    private static void executeGenerateTask(Context context, String text, Callback.Callable<Drawable> onGenerateCompletedCallback) {
        ApplicationProvider.getDefaultPoolExecutor().execute(() -> {
            try {
                TextPaint measurementTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                measurementTextPaint.density = context.getResources().getDisplayMetrics().density;
                float textSize = DisplayHelper.dp2px(context, 10.0f);
                measurementTextPaint.setTextSize(textSize);

                int textWidth = (int) measurementTextPaint.measureText(text);
                int defaultTextWidth = (int) measurementTextPaint.measureText(WATER_MARK_DEFAULT_TEXT);
                int defaultWaterMarkWidth = measurementWidth(defaultTextWidth);
                int waterMarkWidth = measurementWidth(textWidth);
                int waterMarkHeight = measurementHeight(textWidth);
                // Example with textSize 30, text width 100 and default width 80: the widths give
                // 95 and 76, so bitmapWidth is 76+95+60+30+75=336. With height 32, bitmapHeight is
                // (32+30)*2+150=274.
                int bitmapWidth = (int) (defaultWaterMarkWidth + waterMarkWidth + textSize * 2 + WATER_MARK_DEFAULT_OFFSET + WATER_MARK_DEFAULT_RIGHT);
                int bitmapHeight = (int) ((waterMarkHeight + textSize) * 2 + WATER_MARK_DEFAULT_TOP * 2);
                Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_4444); //建立一个空的Bitmap
                Canvas canvas = new Canvas(bitmap);//初始化画布，绘制到bitmap上
                canvas.drawColor(0x00FFFFFF);//清空画布背景为透明色

                TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                textPaint.density = context.getResources().getDisplayMetrics().density;
                //设置画笔
                textPaint.setColor(0xB3DEDEDE);
                // Replaces the 0xB3 alpha set on the line above, so the text is drawn at alpha 105
                // of 255.
                textPaint.setAlpha(105);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);//设置填充样式
                textPaint.setAntiAlias(true);//消除锯齿
                textPaint.setTextAlign(Paint.Align.LEFT);//左对齐
                textPaint.setFakeBoldText(false);     //不加粗
                textPaint.setTextSkewX(0.0f);//不倾斜
                textPaint.setTextSize(textSize);//设置字体大小
                //左上角文字
                canvas.translate(textSize, waterMarkHeight + textSize + WATER_MARK_DEFAULT_TOP);
                canvas.rotate(-WATER_MARK_DEFAULT_ROTATE);
                canvas.drawText(text, 0, 0, textPaint);
                canvas.rotate(WATER_MARK_DEFAULT_ROTATE);
                //右上角文字
                canvas.translate(waterMarkWidth + WATER_MARK_DEFAULT_OFFSET + textSize, 0);
                canvas.rotate(-WATER_MARK_DEFAULT_ROTATE);
                canvas.drawText(WATER_MARK_DEFAULT_TEXT, 0, 0, textPaint);
                canvas.rotate(WATER_MARK_DEFAULT_ROTATE);
                //左下角文字
                canvas.translate(-(waterMarkWidth + WATER_MARK_DEFAULT_OFFSET + textSize), waterMarkHeight + textSize + WATER_MARK_DEFAULT_TOP);
                canvas.rotate(-WATER_MARK_DEFAULT_ROTATE);
                canvas.drawText(WATER_MARK_DEFAULT_TEXT, 0, 0, textPaint);
                canvas.rotate(WATER_MARK_DEFAULT_ROTATE);
                //右下角文字
                canvas.translate(defaultWaterMarkWidth + WATER_MARK_DEFAULT_OFFSET + textSize, 0);
                canvas.rotate(-WATER_MARK_DEFAULT_ROTATE);
                canvas.drawText(text, 0, 0, textPaint);

                canvas.save();
                canvas.restore();

                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                // Repeating the tile on both axes lets one small bitmap fill a view of any size.
                bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                bitmapDrawable.setDither(true);
                if (onGenerateCompletedCallback != null) {
                    onGenerateCompletedCallback.call(bitmapDrawable);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Reports failure as null so the caller can skip applying a background.
                if (onGenerateCompletedCallback != null) {
                    onGenerateCompletedCallback.call(null);
                }
            }
        });
    }

    private static int measurementWidth(int textLength) {
        // Integer math on the squared width, then scaling by 9/10. For 100: 10000/10*9=9000,
        // sqrt≈94.87, ceil gives 95.
        return (int) Math.ceil(Math.sqrt((textLength * textLength) / 10 * 9));
    }

    private static int measurementHeight(int textLength) {
        // Scales the squared width by 1/10. For 100: 10000/10=1000, sqrt≈31.62, ceil gives 32.
        return (int) Math.ceil(Math.sqrt((textLength * textLength) / 10));
    }
}
