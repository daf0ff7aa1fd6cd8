// Stand-in for com.github.anastr.speedviewlib.SpeedView 1.4 (arc gauge, not served here): the members the tuner calls, drawn as a plain arc.
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import net.zennedor.app.scarlettmusician.R;

public class SpeedView extends View {

    public interface OnPrintTickLabel {
        CharSequence getTickLabel(int tickPosition, float tick);
    }

    private static final float START_ANGLE = 135f, SWEEP_ANGLE = 270f;

    private float minSpeed = 0f, maxSpeed = 100f, speed = 0f;
    private float[] ticks = new float[0];
    private OnPrintTickLabel onPrintTickLabel;
    private int lowSpeedPercent = 60, mediumSpeedPercent = 87;
    private float speedometerWidth = 30f;
    private int tickPadding = 0;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public SpeedView(Context context) {
        this(context, null);
    }

    public SpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int tickNumber = 0;
        if (attrs != null) {
            // Only sv_minSpeed, sv_maxSpeed and sv_tickNumber are read in this stub. The library's
            // SpeedView also takes colours, widths, units and text settings from its sv_
            // attributes, and those have no effect here.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpeedView);
            minSpeed = a.getFloat(R.styleable.SpeedView_sv_minSpeed, minSpeed);
            maxSpeed = a.getFloat(R.styleable.SpeedView_sv_maxSpeed, maxSpeed);
            tickNumber = a.getInt(R.styleable.SpeedView_sv_tickNumber, 0);
            a.recycle();
        }
        if (minSpeed >= maxSpeed) throw new IllegalArgumentException("minSpeed must be below maxSpeed");
        speed = minSpeed;
        ticks = new float[tickNumber];
        for (int i = 0; i < tickNumber; i++) {
            ticks[i] = tickNumber == 1 ? minSpeed : minSpeed + i * (maxSpeed - minSpeed) / (tickNumber - 1);
        }
        arcPaint.setStyle(Paint.Style.STROKE);
        needlePaint.setColor(Color.RED);
        needlePaint.setStrokeWidth(6f);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(28f);
    }

    /** Moves the needle at once, clamped to minSpeed..maxSpeed. */
    public void setSpeedAt(float speed) {
        this.speed = Math.max(minSpeed, Math.min(maxSpeed, speed));
        invalidate();
    }

    public float getSpeed() {
        return speed;
    }

    public void setTicks(float... ticks) {
        for (float tick : ticks) {
            if (tick < minSpeed || tick > maxSpeed)
                throw new IllegalArgumentException("tick " + tick + " is outside " + minSpeed + ".." + maxSpeed);
        }
        this.ticks = ticks.clone();
        invalidate();
    }

    public void setOnPrintTickLabel(OnPrintTickLabel onPrintTickLabel) {
        this.onPrintTickLabel = onPrintTickLabel;
        invalidate();
    }

    /** End of the low section, in percent of the arc (0..100, at most the medium end). */
    public void setLowSpeedPercent(int percent) {
        if (percent < 0 || percent > 100 || percent > mediumSpeedPercent)
            throw new IllegalArgumentException("lowSpeedPercent must be in 0..mediumSpeedPercent");
        lowSpeedPercent = percent;
        invalidate();
    }

    /** End of the medium section, in percent of the arc (lowSpeedPercent..100). */
    public void setMediumSpeedPercent(int percent) {
        if (percent < lowSpeedPercent || percent > 100)
            throw new IllegalArgumentException("mediumSpeedPercent must be in lowSpeedPercent..100");
        mediumSpeedPercent = percent;
        invalidate();
    }

    public void setSpeedometerWidth(float width) {
        speedometerWidth = width;
        invalidate();
    }

    public void setTickPadding(int padding) {
        tickPadding = padding;
        invalidate();
    }

    private float angleOf(float value) {
        return START_ANGLE + SWEEP_ANGLE * (value - minSpeed) / (maxSpeed - minSpeed);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only three coloured arc sections, the tick labels and a straight red needle are drawn.
        // Unlike the library's SpeedView, this stub shows no speed text or unit in the middle of
        // the gauge.
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f, inset = speedometerWidth / 2f;
        oval.set(cx - size / 2f + inset, cy - size / 2f + inset, cx + size / 2f - inset, cy + size / 2f - inset);
        arcPaint.setStrokeWidth(speedometerWidth);
        float low = SWEEP_ANGLE * lowSpeedPercent / 100f, medium = SWEEP_ANGLE * mediumSpeedPercent / 100f;
        arcPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        canvas.drawArc(oval, START_ANGLE, low, false, arcPaint);
        arcPaint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
        canvas.drawArc(oval, START_ANGLE + low, medium - low, false, arcPaint);
        arcPaint.setColor(Color.rgb(0xFF, 0x98, 0x00));
        canvas.drawArc(oval, START_ANGLE + medium, SWEEP_ANGLE - medium, false, arcPaint);

        float labelRadius = size / 2f - tickPadding - textPaint.getTextSize();
        for (int i = 0; i < ticks.length; i++) {
            double rad = Math.toRadians(angleOf(ticks[i]));
            CharSequence label = onPrintTickLabel != null ? onPrintTickLabel.getTickLabel(i, ticks[i])
                    : Integer.toString(Math.round(ticks[i]));
            if (label == null) continue;
            canvas.drawText(label.toString(), cx + (float) Math.cos(rad) * labelRadius,
                    cy + (float) Math.sin(rad) * labelRadius + textPaint.getTextSize() / 3f, textPaint);
        }
        double rad = Math.toRadians(angleOf(speed));
        float needle = size / 2f - speedometerWidth;
        canvas.drawLine(cx, cy, cx + (float) Math.cos(rad) * needle, cy + (float) Math.sin(rad) * needle, needlePaint);
    }
}
