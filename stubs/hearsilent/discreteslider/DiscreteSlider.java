// Stand-in for hearsilent's DiscreteSlider (com.github.hearsilent:DiscreteSlider, JitPack only, not served).
package hearsilent.discreteslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A track of ds_count steps with one thumb (ds_mode 0, normal) or two (ds_mode 1, range). A touch
 * moves the nearest thumb to the nearest step and tells the listener; thumbs show their labels.
 */
public class DiscreteSlider extends View {
    public abstract static class ValueLabelFormatter {
        public abstract String getLabel(int input);
    }

    public static class OnValueChangedListener {
        public void onValueChanged(int progress, boolean fromUser) {
        }

        public void onValueChanged(int minProgress, int maxProgress, boolean fromUser) {
        }
    }

    private int count = 8;
    private int mode = 0;
    private int minProgress = 0;
    private int maxProgress = 0;
    private ValueLabelFormatter formatter;
    private OnValueChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DiscreteSlider(Context context) {
        this(context, null);
    }

    public DiscreteSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only ds_count and ds_mode are read, matched by attribute name. The library's other ds_
        // attributes, such as its colours and sizes, are ignored in this stub, and thumbs and
        // labels always use the fixed paints set below.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("ds_count".equals(attrs.getAttributeName(i))) {
                count = Math.max(2, attrs.getAttributeIntValue(i, count));
            } else if ("ds_mode".equals(attrs.getAttributeName(i))) {
                mode = attrs.getAttributeIntValue(i, mode);
            }
        }
        maxProgress = mode == 1 ? count - 1 : 0;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setValueLabelFormatter(ValueLabelFormatter formatter) {
        this.formatter = formatter;
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        minProgress = clamp(progress);
        invalidate();
    }

    public void setMinProgress(int progress) {
        minProgress = clamp(progress);
        invalidate();
    }

    public void setMaxProgress(int progress) {
        if (mode != 1) {
            throw new IllegalStateException("Set max progress must be range mode.");
        }
        maxProgress = clamp(progress);
        invalidate();
    }

    private int clamp(int progress) {
        return Math.max(0, Math.min(count - 1, progress));
    }

    private float stepX(int step) {
        float start = getPaddingLeft() + getHeight() / 4f;
        float end = getWidth() - getPaddingRight() - getHeight() / 4f;
        return start + (end - start) * step / (count - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(Color.GRAY);
        canvas.drawRect(stepX(0), y - 2, stepX(count - 1), y + 2, paint);
        drawThumb(canvas, minProgress, y);
        if (mode == 1) {
            paint.setColor(Color.BLUE);
            canvas.drawRect(stepX(minProgress), y - 3, stepX(maxProgress), y + 3, paint);
            drawThumb(canvas, maxProgress, y);
        }
    }

    private void drawThumb(Canvas canvas, int step, float y) {
        paint.setColor(Color.BLUE);
        canvas.drawCircle(stepX(step), y, getHeight() / 6f, paint);
        paint.setColor(Color.BLACK);
        String label = formatter != null ? formatter.getLabel(step) : Integer.toString(step);
        canvas.drawText(label, stepX(step), y - getHeight() / 5f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int step = 0;
        for (int i = 1; i < count; i++) {
            if (Math.abs(stepX(i) - event.getX()) < Math.abs(stepX(step) - event.getX())) {
                step = i;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) {
            if (mode == 1) {
                if (Math.abs(step - minProgress) <= Math.abs(step - maxProgress) && step <= maxProgress) {
                    minProgress = step;
                } else {
                    maxProgress = Math.max(step, minProgress);
                }
                if (listener != null) {
                    listener.onValueChanged(minProgress, maxProgress, true);
                }
            } else if (step != minProgress || event.getAction() == MotionEvent.ACTION_UP) {
                minProgress = step;
                if (listener != null) {
                    listener.onValueChanged(minProgress, true);
                }
            }
            invalidate();
        }
        return true;
    }
}
