/*
 * Draws a speed gauge with five parts: a 240° track with a log-scaled fill from 0 to 1000 Mbps,
 * tick marks, a marker dot, a centered number with its unit and phase label, and a progress bar
 * along the bottom. Callers push all state through setState, which clamps it, refreshes the
 * accessibility description and requests a redraw. onDraw then reads those fields. Every draw step
 * shares one Paint and sets only the properties it needs, so some steps rely on settings left by
 * the step before, which makes the call order in onDraw matter.
 */
package com.briravio.wifiwatcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

public final class WifiSpeedGaugeView extends View {
    /**
     * Canvas angles run clockwise from the 3 o'clock direction. The track therefore starts at
     * lower left (150°) and ends at 390°, which is 30° at lower right, leaving a 120° gap at the
     * bottom.
     */
    private static final float START_ANGLE = 150f;
    private static final float SWEEP_ANGLE = 240f;

    private static final int SURFACE = Color.rgb(20, 29, 39);
    private static final int BORDER = Color.rgb(42, 59, 75);
    private static final int TEXT = Color.rgb(241, 245, 249);
    private static final int MUTED = Color.rgb(142, 162, 181);
    private static final int ACCENT = Color.rgb(67, 217, 163);
    private static final int BLUE = Color.rgb(106, 168, 255);
    private static final int AMBER = Color.rgb(255, 199, 106);

    /**
     * These objects are reused on every frame, so onDraw allocates no rect for the arc.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private String phase = "准备测速";
    private double speedMbps;
    /**
     * This flag only changes how the number and labels are shown; speedMbps always stays in
     * megabits per second.
     */
    private boolean megabytesPerSecond;
    private int progress;
    private boolean running;

    public WifiSpeedGaugeView(Context context) {
        super(context);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setContentDescription(AppText.localize(context, "Wi-Fi 测速仪表"));
    }

    public void setState(
        String phase,
        double speedMbps,
        boolean megabytesPerSecond,
        int progress,
        boolean running
    ) {
        // A null phase falls back to the default label. Negative speeds become 0, and progress is
        // clamped to 0..100, e.g. 130 becomes 100 and -5 becomes 0.
        this.phase = phase == null ? "准备测速" : phase;
        this.speedMbps = Math.max(0D, speedMbps);
        this.megabytesPerSecond = megabytesPerSecond;
        this.progress = Math.max(0, Math.min(100, progress));
        this.running = running;
        // The description mirrors the drawn readout, so screen readers announce the phase,
        // formatted speed, progress and whether a test is running.
        setContentDescription(AppText.localizeComposite(
            getContext(),
            this.phase + "，" + SpeedUnitFormatter.format(this.speedMbps, megabytesPerSecond)
                + "，进度 " + this.progress + "%" + (running ? "，测速中" : "")
        ));
        // invalidate schedules onDraw; without it, new values would only appear at the next
        // unrelated redraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);

        float width = getWidth();
        float height = getHeight();
        float cx = width / 2f;
        // The center sits slightly below mid-height, and the radius takes the tighter fit. For
        // example, a 300×240 px view gives radius min(102, 88.8) = 88.8 px.
        float cy = height * 0.51f;
        float radius = Math.min(width * 0.34f, height * 0.37f);

        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Ticks are drawn first and the marker after the arc, so the fill covers the track and the
        // dot sits on top of the fill.
        drawTicks(canvas, cx, cy, radius);
        drawGaugeArc(canvas, radius);
        drawArcMarker(canvas, cx, cy, radius);
        drawCenterReadout(canvas, cx, cy);
        drawScaleLabels(canvas, cx, cy, radius);
        drawProgress(canvas, width, height);
    }

    private void drawBackground(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(SURFACE);
        // The rect is inset by 1dp so the 1dp border stroke, which is centered on the rect edge,
        // stays inside the view.
        canvas.drawRoundRect(new RectF(dp(1f), dp(1f), getWidth() - dp(1f), getHeight() - dp(1f)), dp(8f), dp(8f), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1f));
        paint.setColor(BORDER);
        canvas.drawRoundRect(new RectF(dp(1f), dp(1f), getWidth() - dp(1f), getHeight() - dp(1f)), dp(8f), dp(8f), paint);
    }

    private void drawGaugeArc(Canvas canvas, float radius) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 7.5% of the radius but never thinner than 8dp. The cap is reset to ROUND
        // because drawTicks leaves it SQUARE on the shared Paint.
        paint.setStrokeWidth(Math.max(dp(8f), radius * 0.075f));
        paint.setColor(BORDER);
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE, false, paint);

        float ratio = speedRatio(speedMbps);
        // The ratio is 0 only when the speed is 0, in which case only the grey track shows.
        if (ratio <= 0f) {
            return;
        }
        paint.setColor(phaseColor());
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE * ratio, false, paint);
    }

    private void drawTicks(Canvas canvas, float cx, float cy, float radius) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        paint.setStrokeWidth(dp(1f));
        // The loop draws 21 ticks spaced 12° apart (240 / 20), including both ends. Every fifth
        // tick (at 0°, 60°, …, 240° along the track) starts 8dp instead of 11dp outside the radius
        // and uses the muted color, so it is longer and brighter.
        for (int i = 0; i <= 20; i++) {
            double angle = Math.toRadians(i * SWEEP_ANGLE / 20f + START_ANGLE);
            float outerRadius = radius + dp(17f);
            float innerRadius = radius + dp(i % 5 == 0 ? 8f : 11f);
            float x1 = cx + (float) Math.cos(angle) * innerRadius;
            float y1 = cy + (float) Math.sin(angle) * innerRadius;
            float x2 = cx + (float) Math.cos(angle) * outerRadius;
            float y2 = cy + (float) Math.sin(angle) * outerRadius;
            paint.setColor(i % 5 == 0 ? MUTED : BORDER);
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
    }

    private void drawArcMarker(Canvas canvas, float cx, float cy, float radius) {
        if (speedMbps <= 0D) {
            return;
        }
        // This uses the same speedRatio as the fill, so the dot lands on the fill's end. For
        // example, 100 Mbps gives a ratio of about 0.668 and an angle of 150 + 160 = 310°.
        double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * speedRatio(speedMbps));
        float x = cx + (float) Math.cos(angle) * radius;
        float y = cy + (float) Math.sin(angle) * radius;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(TEXT);
        // A 6dp light disc under a 3dp disc in the phase color reads as a ring.
        canvas.drawCircle(x, y, dp(6f), paint);
        paint.setColor(phaseColor());
        canvas.drawCircle(x, y, dp(3f), paint);
    }

    private void drawCenterReadout(Canvas canvas, float cx, float cy) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);

        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(phaseColor());
        paint.setTextSize(sp(38f));
        canvas.drawText(
            SpeedUnitFormatter.formatNumber(speedMbps, megabytesPerSecond),
            cx,
            cy - dp(19f),
            paint
        );

        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(sp(12f));
        paint.setColor(MUTED);
        canvas.drawText(SpeedUnitFormatter.unit(megabytesPerSecond), cx, cy + dp(5f), paint);

        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(sp(12f));
        paint.setColor(TEXT);
        canvas.drawText(AppText.localizeComposite(getContext(), phase), cx, cy + dp(34f), paint);
    }

    private void drawScaleLabels(Canvas canvas, float cx, float cy, float radius) {
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(sp(10f));
        paint.setColor(MUTED);
        paint.setTextAlign(Paint.Align.CENTER);
        // The style is still FILL from drawCenterReadout. The labels sit just outside and below
        // the track ends, whose y is cy + 0.5 × radius.
        canvas.drawText("0", cx - radius - dp(3f), cy + radius * 0.63f, paint);
        // Both labels name the same scale end, since 1000 Mbps equals 125 MB/s. The fill ratio is
        // computed in Mbps either way.
        String high = megabytesPerSecond ? "125 MB/s" : "1000 Mbps";
        canvas.drawText(high, cx + radius + dp(3f), cy + radius * 0.63f, paint);
    }

    private void drawProgress(Canvas canvas, float width, float height) {
        float left = dp(24f);
        float right = width - dp(24f);
        float top = height - dp(18f);
        float bottom = top + dp(4f);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BORDER);
        canvas.drawRoundRect(new RectF(left, top, right, bottom), dp(2f), dp(2f), paint);

        if (progress <= 0) {
            return;
        }
        paint.setColor(phaseColor());
        // The fill width is proportional to progress. With density 1.0 and a 300 px width, the bar
        // spans 24..276 px, so 40% ends at 24 + 252 × 0.4 = 124.8 px.
        float progressRight = left + (right - left) * progress / 100f;
        canvas.drawRoundRect(new RectF(left, top, progressRight, bottom), dp(2f), dp(2f), paint);
    }

    /**
     * Adding 1 makes 0 Mbps map to 0, and dividing by log10(1001) maps 1000 Mbps to 1. The input
     * is clamped first, so the ratio stays in 0..1. For example, 10 Mbps gives 1.041 / 3.000 ≈
     * 0.35.
     */
    private float speedRatio(double mbps) {
        // Logarithmic scale from 0 to 1000 Mbps.
        return (float) (Math.log10(Math.min(1000D, Math.max(0D, mbps)) + 1D) / Math.log10(1001D));
    }

    /**
     * The color is chosen by finding the upload word or the latency word in the phase text, as
     * used in the speed test's labels. Any other phase, including download and the final summary,
     * gets the accent color.
     */
    private int phaseColor() {
        if (phase.contains("上传")) {
            return AMBER;
        }
        if (phase.contains("延迟")) {
            return BLUE;
        }
        return ACCENT;
    }

    /**
     * This converts density-independent units to pixels. sp uses scaledDensity instead, so text
     * also follows the user's font-size setting.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float sp(float value) {
        return value * getResources().getDisplayMetrics().scaledDensity;
    }
}
