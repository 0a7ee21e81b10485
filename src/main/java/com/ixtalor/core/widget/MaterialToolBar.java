/*
 * Builds both children in code: a square ImageView of buttonSize pinned to the start, and a
 * single-line TextView. Their content is read from the title and navigationIcon attributes of the
 * layout tag. Each call to setTitleCentered replaces the title's layout params, always keeping a
 * start margin of buttonSize so the title stays clear of the button. The constructor calls it with
 * false, so a new bar starts with the title at the start. BackArrowDrawable is used only when no
 * navigationIcon is given.
 */
package com.ixtalor.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Top bar of a screen: a back button at the start and a title. The layout gives the title with
 * android:title and may give the button's icon with android:navigationIcon (a back arrow
 * otherwise); the screen sets the click on the button and the title's size, place and style.
 */
public class MaterialToolBar extends FrameLayout {

    /**
     * Shared by the title text and the default arrow so both match.
     */
    private static final int TEXT_COLOR = 0xFF333333;

    private final ImageView navigationView;
    private final TextView titleView;
    private final int buttonSize;

    public MaterialToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 48 dp in pixels, e.g. 144 at density 3. Sets the button's width and height and the
        // title's margins.
        buttonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                getResources().getDisplayMetrics());

        navigationView = new ImageView(context);
        navigationView.setScaleType(ImageView.ScaleType.CENTER);
        Drawable icon = readDrawable(context, attrs, android.R.attr.navigationIcon);
        // The default arrow is half the button, e.g. 72 px inside a 144 px button. CENTER leaves
        // it at that intrinsic size in the middle.
        navigationView.setImageDrawable(icon != null ? icon : new BackArrowDrawable(buttonSize / 2));
        addView(navigationView, new LayoutParams(buttonSize, buttonSize, Gravity.START | Gravity.CENTER_VERTICAL));

        titleView = new TextView(context);
        titleView.setTextColor(TEXT_COLOR);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Null when the attribute is absent, leaving the title empty until setTitle is called.
        titleView.setText(readText(context, attrs, android.R.attr.title));
        addView(titleView);
        setTitleCentered(false);
    }

    private static CharSequence readText(Context context, AttributeSet attrs, int attr) {
        // Index 0 of the result is the single requested attribute. The TypedArray must be recycled
        // once read.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
        CharSequence text = a.getText(0);
        a.recycle();
        return text;
    }

    private static Drawable readDrawable(Context context, AttributeSet attrs, int attr) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
        Drawable drawable = a.getDrawable(0);
        a.recycle();
        return drawable;
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * Title size in sp.
     */
    public void setTitleSize(float size) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * Centred in the bar, or at the start just after the back button.
     */
    public void setTitleCentered(boolean centered) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                centered ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
        params.setMarginStart(buttonSize);
        // When centred, equal margins on both sides centre the text area on the bar itself. At the
        // start, an end margin of 0 lets a long title use the full remaining width before it is
        // ellipsized.
        params.setMarginEnd(centered ? buttonSize : 0);
        titleView.setLayoutParams(params);
    }

    /**
     * A Typeface style such as Typeface.BOLD.
     */
    public void setTitleStyle(int style) {
        // Replaces the whole typeface with the default family in that style.
        titleView.setTypeface(Typeface.defaultFromStyle(style));
    }

    public void setNavigationOnClickListener(OnClickListener listener) {
        navigationView.setOnClickListener(listener);
    }

    /**
     * The default back icon: a "<" drawn in the title colour.
     */
    private static class BackArrowDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int size;

        BackArrowDrawable(int size) {
            this.size = size;
            paint.setColor(TEXT_COLOR);
            paint.setStyle(Paint.Style.STROKE);
            // A stroke of size / 12, e.g. 6 px for a 72 px arrow.
            paint.setStrokeWidth(size / 12f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            float left = getBounds().left;
            float top = getBounds().top;
            path.reset();
            // Points are fractions of size measured from the bounds' top-left corner, not of the
            // bounds' width. For size 72 this gives (45, 14.4), (23.4, 36), (45, 57.6): a chevron
            // whose tip points to the start.
            path.moveTo(left + size * 0.625f, top + size * 0.2f);
            path.lineTo(left + size * 0.325f, top + size * 0.5f);
            path.lineTo(left + size * 0.625f, top + size * 0.8f);
            canvas.drawPath(path, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Only the stroke is painted, so the rest of the bounds stays transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
