/*
 * Draws a horizontal Wi-Fi signal scale from -100 to -30 dBm as four coloured bands inside a
 * rounded bar, with a text label centred under each band and a marker at the current reading.
 * setRssi stores the value, rebuilds the accessibility description and invalidates, so onDraw
 * repaints from the stored value. positionFor maps a dBm value linearly onto the bar's width, and
 * the band, label and marker drawing all share it. A reading of -100 or lower, or the no-signal
 * marker, draws no marker.
 */
package com.briravio.wifiwatcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public final class WifiSignalScaleView extends View {
    private static final int MIN_RSSI = -100;
    private static final int MAX_RSSI = -30;
    // Marker value for "no signal reading available"
    private static final int NO_SIGNAL_RSSI = -127;
    /**
     * Band edges in dBm, where each adjacent pair bounds one band. It must hold one more entry
     * than COLORS and LABEL_RESOURCES so that index + 1 stays in range. Its first and last entries
     * equal MIN_RSSI and MAX_RSSI, so the bands fill the whole bar.
     */
    private static final int[] LIMITS = {-100, -80, -67, -50, -30};
    private static final int[] LABEL_RESOURCES = {
            R.string.signal_scale_weak,
            R.string.signal_scale_fair,
            R.string.signal_scale_good,
            R.string.signal_scale_excellent
    };
    private static final int[] COLORS = {
            Color.rgb(255, 107, 107),
            Color.rgb(255, 199, 106),
            Color.rgb(106, 168, 255),
            Color.rgb(67, 217, 163)
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clipPath = new Path();
    private int rssi = NO_SIGNAL_RSSI;

    public WifiSignalScaleView(Context context) {
        super(context);
        setContentDescription(AppText.localize(context, "Wi-Fi 信号强度范围"));
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        // Exactly -100 counts as unavailable here, which matches the condition onDraw uses to skip
        // the marker.
        setContentDescription(AppText.localizeComposite(getContext(), rssi <= MIN_RSSI || rssi == NO_SIGNAL_RSSI
                ? "Wi-Fi 信号范围，当前值不可用"
                : "Wi-Fi 信号 " + rssi + " dBm，" + quality(rssi)));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is fixed at 44 dp, while width resolves against the suggested minimum, so the
        // parent's constraints decide it.
        int height = Math.round(44 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        // The bar is inset 4 dp from each side and spans 15 to 22 dp from the top; labels sit 17
        // dp below its bottom.
        float left = 4 * density;
        float right = getWidth() - left;
        float top = 15 * density;
        float bottom = 22 * density;
        float radius = 3.5f * density;
        clipPath.reset();
        clipPath.addRoundRect(new RectF(left, top, right, bottom), radius, radius, Path.Direction.CW);
        canvas.save();
        // Clipping to the rounded rectangle lets each band be a plain rectangle while the bar's
        // outer ends still get rounded corners; restore drops the clip before the labels are
        // drawn.
        canvas.clipPath(clipPath);
        for (int index = 0; index < COLORS.length; index++) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(COLORS[index]);
            float segmentLeft = positionFor(LIMITS[index], left, right);
            float segmentRight = positionFor(LIMITS[index + 1], left, right);
            canvas.drawRect(segmentLeft, top, segmentRight, bottom, paint);
        }
        canvas.restore();

        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // scaledDensity makes the label size follow the user's font scale setting.
        paint.setTextSize(9 * scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.rgb(142, 162, 181));
        for (int index = 0; index < LABEL_RESOURCES.length; index++) {
            float segmentLeft = positionFor(LIMITS[index], left, right);
            float segmentRight = positionFor(LIMITS[index + 1], left, right);
            float centerX = (segmentLeft + segmentRight) * 0.5f;
            canvas.drawText(getContext().getString(LABEL_RESOURCES[index]),
                    centerX, bottom + 17 * density, paint);
        }

        if (rssi > MIN_RSSI && rssi != NO_SIGNAL_RSSI) {
            // A reading stronger than -30, such as -20, is pinned to the right end of the bar
            // instead of being drawn past it.
            int clampedRssi = Math.max(MIN_RSSI, Math.min(MAX_RSSI, rssi));
            float markerX = positionFor(clampedRssi, left, right);
            paint.setColor(Color.WHITE);
            // drawLine always strokes with this width, whatever fill style the band loop left on
            // the paint.
            paint.setStrokeWidth(1.5f * density);
            canvas.drawLine(markerX, top - 7 * density, markerX, bottom + 2 * density, paint);
            paint.setStyle(Paint.Style.FILL);
            float centerY = (top + bottom) * 0.5f;
            // A white dot with a smaller dark dot on top forms a ring marker centred on the bar's
            // height.
            canvas.drawCircle(markerX, centerY, 3.2f * density, paint);
            paint.setColor(Color.rgb(12, 17, 23));
            canvas.drawCircle(markerX, centerY, 1.5f * density, paint);
        }
    }

    private float positionFor(int signalRssi, float left, float right) {
        // The float cast avoids integer division. For example, with left 0 and right 700, a
        // reading of -67 gives 33 * 700 / 70 = 330.
        return left + (signalRssi - MIN_RSSI) * (right - left) / (float) (MAX_RSSI - MIN_RSSI);
    }

    private String quality(int signalRssi) {
        // These thresholds match the inner LIMITS edges, inclusive at each band's lower bound, so
        // -67 falls in the third band.
        if (signalRssi >= -50) return "优秀";
        if (signalRssi >= -67) return "良好";
        if (signalRssi >= -80) return "一般";
        return "较弱";
    }
}
