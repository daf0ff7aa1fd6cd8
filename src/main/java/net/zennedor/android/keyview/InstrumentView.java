/*
 * Holds one paint per key state, picks one by state code, and supplies static helpers that
 * subclasses call from onDraw to draw rotated, mirrored or tinted shapes inside a rect. While
 * attached it listens to the shared Flasher; each callback flips the phase used by the flashing
 * states and schedules a redraw. setColour applies colours as SRC_IN filters.
 */
package net.zennedor.android.keyview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public abstract class InstrumentView extends View {

    /**
     * Any code outside these five falls back to mContourPaint.
     */
    private static final int KEY_OFF = 0;
    private static final int KEY_ON = 1;
    private static final int KEY_FLASH_1 = 2;
    private static final int KEY_FLASH_2 = 3;
    private static final int KEY_HALF = 4;

    Paint mOnPaint;
    Paint mOffPaint;
    Paint mHalfPaint;
    Paint mContourPaint;
    Paint mRubberPaint;

    Paint getPaint(int paintType) {
        switch (paintType) {
            case KEY_ON:
                return mOnPaint;
            case KEY_OFF:
                return mOffPaint;
            case KEY_HALF:
                return mHalfPaint;
            case KEY_FLASH_1:
                // The two flash states run in opposite phases, so one shows on while the other
                // shows off, and they swap on every flash callback.
                return mFlashState ? mOffPaint : mOnPaint;
            case KEY_FLASH_2:
                return mFlashState ? mOnPaint : mOffPaint;
            default:
                return mContourPaint;
        }
    }


    private boolean mFlashState;
    public abstract void setFingering(String code);
    /**
     * Static, so it is hidden rather than overridden: callers must name the subclass, as in
     * FluteView.getInfo(), to get real data.
     */
    public static Info getInfo(){
        return null;
    }

    Flasher.OnFlashListener mFlashListener;

    public InstrumentView(Context context) {
        super(context);
        init();
    }

    public InstrumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InstrumentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public InstrumentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {

        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mFlashListener = flashOn -> {
            mFlashState = flashOn;
            // post runs the invalidate on the view's UI thread, whichever thread delivers the
            // flash.
            post(this::invalidate);
        };                                    // Store the flash state and redraw

        mOnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOnPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        mOnPaint.setColor(Color.BLACK);

        mOffPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOffPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        mOffPaint.setColor(Color.BLACK);

        mHalfPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHalfPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        mHalfPaint.setColor(Color.BLACK);

        mContourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mContourPaint.setColor(Color.argb(255, 0, 0, 0));
        mContourPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        mRubberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRubberPaint.setColor(Color.BLACK);
        mRubberPaint.setMaskFilter(null);
        mRubberPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // All state paints start black until a caller sets colours.
        setColour(Color.BLACK, Color.BLACK, Color.BLACK);
    }

    /**
     * Returns a new rect shrunk by margin on every side, for example (0, 0, 100, 50) with 5 gives
     * (5, 5, 95, 45); a margin over half the width or height yields an inverted rect.
     */
    static RectF padRect(RectF rectF, float margin) {

        RectF resRect = new RectF();

        resRect.left = rectF.left + margin;
        resRect.right = rectF.right - margin;
        resRect.top = rectF.top + margin;
        resRect.bottom = rectF.bottom - margin;

        return resRect;
    }

    static void drawRotatedOval(Canvas canvas, RectF rect, float angle, Paint paint) {

        // save and restore keep the rotation from leaking into later draws.
        canvas.save();

        // Rotate @ current key centre

        rotateCanvas(canvas, angle, rect);
        canvas.drawOval(rect, paint);

        canvas.restore();

    }

    static void rotateCanvas(Canvas canvas, float angle, RectF rect) {
        canvas.rotate(angle, (rect.right + rect.left) / 2, (rect.top + rect.bottom) / 2);
    }

    /**
     * Unlike rotateCanvas, this saves first, so the caller must make a matching canvas.restore
     * call.
     */
    static void saveAndRotateCanvas(Canvas canvas, float angle, RectF rect) {
        canvas.save();
        canvas.rotate(angle, (rect.right + rect.left) / 2, (rect.top + rect.bottom) / 2);
    }

    static void reflectCanvasX(Canvas canvas, RectF rect) {
        // Mirrors horizontally about the rect's centre without saving, so the caller must save and
        // restore around it.
        canvas.scale(-1, 1, (rect.right + rect.left) / 2, (rect.top + rect.bottom) / 2);
    }

    static void setDrawableBounds(Drawable drawable, RectF rect) {
        // Edges are truncated, so 618.75 becomes 618.
        drawable.setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
    }

    static void drawDrawable(Canvas canvas, Drawable drawable, RectF rect, Paint paint) {

        setDrawableBounds(drawable, rect);
        // Only the paint's colour filter is carried over; its xfermode and other settings do not
        // reach the drawable.
        drawable.setColorFilter(paint.getColorFilter());
        drawable.draw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        Flasher.getInstance().addOnFlashListener(mFlashListener);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        Flasher.getInstance().removeOnFlashListener(mFlashListener);
        super.onDetachedFromWindow();
    }

    public void setColour(final int on, final int off, final int halfOn) {

        // SRC_IN keeps each drawn pixel's alpha and replaces its colour, so the paints' black base
        // only supplies alpha; nothing is invalidated here.
        mOnPaint.setColorFilter(new PorterDuffColorFilter(on, PorterDuff.Mode.SRC_IN));
        mOffPaint.setColorFilter(new PorterDuffColorFilter(off, PorterDuff.Mode.SRC_IN));
        mHalfPaint.setColorFilter(new PorterDuffColorFilter(halfOn, PorterDuff.Mode.SRC_IN));
    }

}
