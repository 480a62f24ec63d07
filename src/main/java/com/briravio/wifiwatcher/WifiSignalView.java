/*
 * Draws a Wi-Fi fan icon of four concentric arcs above a dot, lit according to a level from 0 to 5
 * derived from RSSI. setRssi buckets the reading, updates the accessibility description and
 * invalidates; onDraw reads only level to choose colours and alphas. Level 0 means no usable
 * reading.
 */
package com.briravio.wifiwatcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public final class WifiSignalView extends View {
    // Marker value for "no signal reading available"
    private static final int NO_SIGNAL_RSSI = -127;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Ranges from 0 to 5 and stays 0 until setRssi is first called.
     */
    private int level;

    public WifiSignalView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
        setContentDescription(AppText.localize(context, "Wi-Fi 信号强度"));
    }

    public void setRssi(int rssi) {
        // Checked from strongest to weakest. For example, -72 fails >= -67 but passes >= -80,
        // giving level 3; -95 gives level 1.
        if (rssi <= -100 || rssi == NO_SIGNAL_RSSI) {
            level = 0;
        } else if (rssi >= -50) {
            level = 5;
        } else if (rssi >= -67) {
            level = 4;
        } else if (rssi >= -80) {
            level = 3;
        } else if (rssi >= -90) {
            level = 2;
        } else {
            level = 1;
        }
        setContentDescription(AppText.localizeComposite(getContext(), level == 0 ? "Wi-Fi 信号暂不可用" : "Wi-Fi 信号 " + level + " 格"));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Preferred size is 116 by 88 dp, which the parent's measure specs may override.
        int width = Math.round(116 * getResources().getDisplayMetrics().density);
        int height = Math.round(88 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float centerX = getWidth() * 0.5f;
        // The dot sits at 72% of the height, leaving room for the arcs to rise above it.
        float centerY = getHeight() * 0.72f;
        // Levels 4 and 5 share one colour, level 3 gets another and lower levels a third; the dot
        // reuses the same colour.
        int activeColor = level >= 4 ? 0xff43D9A3 : level >= 3 ? 0xffFFC76A : 0xffFF7A7A;
        int inactiveColor = 0xff334657;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5 * density);
        for (int index = 0; index < 4; index++) {
            float radius = (12 + index * 9) * density;
            // Arc index i lights when level >= i + 2, so level 1 lights only the dot and level 5
            // lights all four arcs. The inner radius is 12 dp, and each further arc is 9 dp wider.
            paint.setColor(level >= index + 2 ? activeColor : inactiveColor);
            // setAlpha must follow setColor, because setColor replaces the paint's alpha.
            paint.setAlpha(level >= index + 2 ? 255 : 190);
            RectF bounds = new RectF(centerX - radius, centerY - radius,
                    centerX + radius, centerY + radius);
            // Android measures angles clockwise from three o'clock, so a start of 225 with a sweep
            // of 90 centres the arc straight up.
            canvas.drawArc(bounds, 225, 90, false, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        paint.setColor(level > 0 ? activeColor : 0xff64788B);
        canvas.drawCircle(centerX, centerY, 5 * density, paint);
        paint.setColor(Color.WHITE);
        // The centre highlight dims to 70 when there is no signal; the final reset leaves the
        // paint opaque for the next draw.
        paint.setAlpha(level > 0 ? 150 : 70);
        canvas.drawCircle(centerX, centerY, 1.4f * density, paint);
        paint.setAlpha(255);
    }
}
