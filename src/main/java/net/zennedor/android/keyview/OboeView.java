/*
 * Draws an oboe fingering chart as a custom view: each of 26 keys is a shape placed on a grid
 * derived from the view height, filled with a paint chosen by that key's state digit. setFingering
 * fills the per-key state list from a 26-digit string. onSizeChanged computes every key rectangle
 * and a prerendered backdrop bitmap for key 23. onDraw paints the keys from those rectangles
 * through the inherited getPaint, padRect and rotation helpers, so it depends on a layout pass
 * having run first.
 */
package net.zennedor.android.keyview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.ArrayList;

public class OboeView extends InstrumentView {

    /**
     * Number of keys, which is also the size of mKeyStates and the exact string length
     * setFingering accepts.
     */
    private static final int KEY_COUNT = 26;
    private static final int MIN_NOTE = 58;
    private static final int MAX_NOTE = 97;
    private static final int DEF_NOTE = 69;
    /**
     * Built from the note range constants and shared by all instances; getInfo returns this one
     * object.
     */
    private static final Info mInfo =
            new Info(MIN_NOTE, MAX_NOTE, DEF_NOTE, 0, 1);
    /**
     * Gap between neighbouring keys, one sixteenth of the key diameter; it is also the amount
     * passed to padRect.
     */
    private float margin;
    /**
     * Width of the thumb keys; onDraw uses half of it as their corner radius.
     */
    private float thumbKeyThickness;
    private Bitmap leftGolfClubBitmap;
    private Bitmap rightGolfClubBitmap;
    /**
     * One state digit per key, indexed by key number; setFingering writes these and getPaint maps
     * each one to a paint.
     */
    private ArrayList<Integer> mKeyStates;
    /**
     * Teardrop image sized to key23AreaRect, rebuilt on every size change and drawn behind key 23.
     */
    private Bitmap key23AreaBitmap;
    /**
     * Key rectangles in view pixels, all assigned in onSizeChanged and null before the first
     * layout.
     */
    private RectF key0Rect;
    private RectF key1Rect;
    private RectF key2Rect;
    private RectF key3Rect;
    private RectF key4Rect;
    private RectF key5Rect;
    private RectF key6Rect;
    private RectF key7Rect;
    private RectF key8Rect;
    private RectF key9Rect;
    private RectF key10Rect;
    private RectF key11Rect;
    private RectF key12Rect;
    private RectF key13Rect;
    private RectF key14Rect;
    private RectF key15Rect;
    private RectF key16Rect;
    private RectF key17Rect;
    private RectF key18Rect;
    private RectF key19Rect;
    private RectF key20Rect;
    private RectF key21Rect;
    private RectF key22Rect;
    private RectF key23Rect;
    private RectF key24Rect;
    private RectF key25Rect;
    /**
     * Areas drawn behind keys 16 and 23, with the key shapes placed inside them.
     */
    private RectF key16AreaRect;
    private RectF key23AreaRect;
    private VectorDrawableCompat key13Drawable;
    private VectorDrawableCompat key14Drawable;
    private VectorDrawableCompat key15Drawable;
    private VectorDrawableCompat key16Drawable;
    private VectorDrawableCompat key23Drawable;

    public OboeView(Context context) {
        super(context);
        init();
    }

    public OboeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OboeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public static Info getInfo() {
        return mInfo;
    }

    /**
     * Reads the key's state and lets the inherited getPaint choose the paint; the key must be 0 to
     * 25 or the list lookup throws.
     */
    private Paint getPaintForKey(int key) {
        return getPaint(mKeyStates.get(key));
    }

    private void init() {
        // Width wraps and height fills the parent, which matches onMeasure deriving the width from
        // the height.
        setLayoutParams(new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT));

        // Every key starts in state 0 until setFingering is called.
        mKeyStates = new ArrayList<>();
        for (int i = 0; i < KEY_COUNT; i++)
            mKeyStates.add(0);

        // Keys 13 and 15 share the right-hand club shape, and keys 16 and 23 share the teardrop
        // shape.
        key14Drawable = VectorDrawableCompat.create(getResources(),
                R.drawable.ic_golf_club_left,
                null);
        key13Drawable =
                VectorDrawableCompat.create(getResources(),
                        R.drawable.ic_golf_club_right,
                        null);
        key15Drawable =
                VectorDrawableCompat.create(getResources(),
                        R.drawable.ic_golf_club_right,
                        null);
        key16Drawable =
                VectorDrawableCompat.create(getResources(),
                        R.drawable.key_teardrop,
                        null);
        key23Drawable = VectorDrawableCompat.create(getResources(),
                R.drawable.key_teardrop,
                null);
        // Drawables loaded from one resource share state, and mutate gives each its own, so a
        // color filter set for key 16 does not recolor key 23, nor key 13 recolor key 15.
        key13Drawable.mutate();
        key14Drawable.mutate();
        key15Drawable.mutate();
        key16Drawable.mutate();
        key23Drawable.mutate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //0
        canvas.drawRoundRect(key0Rect, thumbKeyThickness / 2f, thumbKeyThickness / 2f, getPaintForKey(0));
        //1
        canvas.drawRoundRect(key1Rect, thumbKeyThickness / 2f, thumbKeyThickness / 2f, getPaintForKey(1));
        //3
        canvas.drawOval(key3Rect, getPaintForKey(3));
        //2
        canvas.drawOval(key2Rect, mRubberPaint);
        // Key 2 is drawn twice: a rubber oval at full size, then the key paint on the padRect
        // version of the same rect, so the rubber shows wherever the two differ.
        canvas.drawOval(padRect(key2Rect, margin), getPaintForKey(2));
        //4
        canvas.drawRoundRect(key4Rect, thumbKeyThickness / 2f, thumbKeyThickness / 2f, getPaintForKey(4));
        //5
        canvas.drawOval(key5Rect, getPaintForKey(5));
        //6
        canvas.drawOval(key6Rect, getPaintForKey(6));
        //7
        canvas.drawOval(padRect(key7Rect, margin), getPaintForKey(7));
        //8
        canvas.drawOval(key8Rect, getPaintForKey(8));
        //9
        canvas.drawOval(padRect(key9Rect, margin), getPaintForKey(9));
        //10
        drawRotatedOval(canvas, key10Rect, -30f, getPaintForKey(10));
        //11
        canvas.drawOval(key11Rect, getPaintForKey(11));
        //12
        canvas.drawOval(key12Rect, getPaintForKey(12));
        //13
        drawDrawable(canvas, key13Drawable, key13Rect, getPaintForKey(13));
        //14
        drawDrawable(canvas, key14Drawable, key14Rect, getPaintForKey(14));
        //15
        drawDrawable(canvas, key15Drawable, key15Rect, getPaintForKey(15));
        //Key 16
        canvas.drawOval(key16AreaRect, mRubberPaint);
        // Bounds are set again on every frame because onSizeChanged borrows this drawable at the
        // backdrop size to render key23AreaBitmap.
        setDrawableBounds(key16Drawable, key16Rect);
        // Only the paint's color filter reaches the drawable, not the paint's color or style.
        key16Drawable.setColorFilter(getPaintForKey(16).getColorFilter());
        // Turns the teardrop upside down about key16Rect; the restore below removes the rotation
        // so keys 17 onward draw upright.
        saveAndRotateCanvas(canvas, 180f, key16Rect);
        key16Drawable.draw(canvas);
        canvas.restore();
        //17
        canvas.drawOval(padRect(key17Rect, margin), getPaintForKey(17));
        //18
        canvas.drawOval(key18Rect, getPaintForKey(18));
        //19
        canvas.drawOval(padRect(key19Rect, margin), getPaintForKey(19));
        //20
        canvas.drawOval(key20Rect, getPaintForKey(20));
        //21
        canvas.drawOval(padRect(key21Rect, margin), getPaintForKey(21));
        //22
        canvas.drawOval(key22Rect, getPaintForKey(22));
        //24
        canvas.drawOval(key24Rect, getPaintForKey(24));
        //25
        canvas.drawOval(key25Rect, getPaintForKey(25));

        //23
        saveAndRotateCanvas(canvas, 90f, key23AreaRect);
        // Key 23 is drawn last, after keys 24 and 25, so it lies on top of anything it overlaps.
        key23Drawable.setColorFilter(
                Color.BLACK,
                PorterDuff.Mode.SRC_IN);
        key23Drawable.setTint(Color.BLACK);
        // The backdrop is drawn inside the same rotated canvas as the key, so both turn 90 degrees
        // together.
        canvas.drawBitmap(key23AreaBitmap, key23AreaRect.left, key23AreaRect.top, mRubberPaint);
        setDrawableBounds(key23Drawable, key23Rect);
        key23Drawable.setColorFilter(getPaintForKey(23).getColorFilter());
        key23Drawable.draw(canvas);
        // Balances the save made in saveAndRotateCanvas; without it the rotation would stay on the
        // canvas.
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a width of one third of the height, so 900 px of height requests 300 px of
        // width. resolveSize then caps that at an AT_MOST width, or replaces it with an EXACTLY
        // width.
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        int dimens[] = {availableHeight / 3, availableHeight};
        setMeasuredDimension(resolveSize(dimens[0], widthMeasureSpec),
                resolveSize(dimens[1], heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Splits the height into nine rows of one key diameter; with w = 300 and h = 900 this
        // gives cx 150, diameter 100, radius 50 and margin 6.25.
        float cx = w / 2f;  //center x
        float diameter = h / 9f;
        float radius = diameter / 2f;
        margin = diameter / 16f;

        // Thumb keys use 0.618 of the radius, which is 30.9 in the example, and thumbDiameter is
        // half of that, 15.45.
        float thumbWideRadius = radius * 0.618f;
        thumbKeyThickness = thumbWideRadius;
        float thumbDiameter = thumbKeyThickness / 2f;

        // Left and right edges beside the centered column, 78.3 and 221.7 in the example.
        float left = cx - radius - margin - thumbDiameter;
        float right = cx + radius + margin + thumbDiameter;
        // Size unit for the smaller round keys, (50 - 6.25) * 0.618 ≈ 27.04 in the example.
        float off = (radius - margin) * 0.618f;
        float thumbLeft = left - thumbKeyThickness / 2f;
        float thumbRight = left + thumbKeyThickness / 2f;
        // Keys 0 and 1 are thumb keys stacked on the left edge: key 0 spans y 0 to 50 and key 1
        // spans 56.25 to 150.
        key0Rect = new RectF(thumbLeft, 0, thumbRight, radius);
        key1Rect = new RectF(thumbLeft,
                radius + margin, thumbRight, radius + diameter);
        // Keys 2, 7, 9, 17, 19 and 21 each fill one diameter row centered on cx. Key 2 starts half
        // a row down, and the others start at rows 2, 3, 5, 6 and 7.
        key2Rect = new RectF(cx - radius, radius, cx + radius, radius + diameter);
        // A circle of diameter 2*off whose bottom sits half a radius below the bottom of key 2, at
        // y 175 in the example.
        key3Rect = new RectF(cx - off, (radius * 1.5f) + diameter - (off * 2f),
                cx + off, (radius * 1.5f) + diameter);
        key4Rect = new RectF(right - thumbDiameter, thumbWideRadius,
                right + thumbDiameter, radius + diameter - thumbWideRadius);
        key5Rect = new RectF(cx - radius - thumbDiameter, radius + diameter,
                cx - radius + thumbDiameter, diameter * 2);
        key6Rect = new RectF(cx + radius - radius / 2f,
                (radius * 1.5f) + diameter - thumbDiameter,
                cx + radius + radius / 2f,
                (radius * 1.5f) + diameter + thumbDiameter);
        key7Rect = new RectF(cx - radius, diameter * 2, cx + radius, diameter * 3);
        key8Rect = new RectF(cx + radius - radius / 2f,
                (diameter * 3) - thumbDiameter,
                cx + radius + radius / 2f,
                (diameter * 3) + thumbDiameter);
        key9Rect = new RectF(cx - radius, diameter * 3, cx + radius, diameter * 4);
        key10Rect = new RectF(cx + radius - radius / 2f,
                (diameter * 4) - margin - thumbDiameter,
                cx + radius + radius / 2f,
                (diameter * 4) - margin + thumbDiameter);
        key11Rect = new RectF(cx - radius - radius * 0.5f, (diameter * 5) - margin - thumbKeyThickness,
                cx - radius + radius * 0.5f, (diameter * 5) - margin);
        key12Rect = new RectF(cx - radius - thumbKeyThickness, diameter * 5,
                cx - radius, (diameter * 5) + radius);
        // Reference box for keys 13 to 16, to the lower right of key 9, spanning x 156.25 to
        // 281.25 and y 406.25 to 518.75 in the example. It only places those keys and is never
        // drawn.
        RectF mainCircleRect = new RectF(cx + margin, (diameter * 4) + margin,
                cx + radius + diameter - margin * 3, (diameter * 5) + radius / 2f - margin);

        //Golf Club Keys 13, 14, 15
        float gcHeight = diameter * 0.7f;   //70% of diameter
        // Club keys are one radius wide and 0.7 of a diameter tall (70 px), and they are staggered
        // down by 0, 2 and 5 margins.
        key13Rect = new RectF(mainCircleRect.left + radius + margin, mainCircleRect.top,
                mainCircleRect.left + radius + radius + margin, mainCircleRect.top + gcHeight);
        key14Rect = new RectF(mainCircleRect.left, mainCircleRect.top + margin * 2,
                mainCircleRect.left + radius,
                mainCircleRect.top + margin * 2 + gcHeight);
        key15Rect =
                new RectF(mainCircleRect.right - radius, mainCircleRect.top + margin * 5,
                        mainCircleRect.right, mainCircleRect.top + margin * 5 + gcHeight);

        // The area is centered horizontally on the box and runs from off/2 above the box's
        // vertical middle to 2*off below it. key16Rect is narrowed by 1.25 margins on each side
        // and reaches the box bottom.
        float pl = mainCircleRect.width() / 2;
        key16AreaRect = new RectF(mainCircleRect.left + pl - off, mainCircleRect.top + mainCircleRect.height() / 2 - off / 2,
                mainCircleRect.left + pl + off, mainCircleRect.top + mainCircleRect.height() / 2 + off * 2);
        key16Rect = new RectF(mainCircleRect.left + pl - off + 1.25f * margin,
                key16AreaRect.top + margin,
                mainCircleRect.left + pl + off - 1.25f * margin, mainCircleRect.bottom);

        key17Rect = new RectF(cx - radius, diameter * 5, cx + radius, diameter * 6);
        key18Rect = new RectF(cx + radius - radius / 2f,
                (diameter * 6) - thumbDiameter,
                cx + radius + radius / 2f,
                (diameter * 6) + thumbDiameter);
        key19Rect = new RectF(cx - radius, diameter * 6, cx + radius, diameter * 7);
        key20Rect =
                new RectF(cx - radius - radius / 2f, (diameter * 7) - thumbDiameter,
                        cx - radius + radius / 2f,
                        (diameter * 7) + thumbDiameter);
        key21Rect = new RectF(cx - radius, diameter * 7, cx + radius, diameter * 8);
        // Keys 22 and 24 are 2*off squares that start at key0Rect.left; key 24 ends at h, and key
        // 22 ends one margin above the top of key 24.
        key22Rect = new RectF(key0Rect.left, h - off * 4f - margin,
                key0Rect.left + off * 2f, h - off * 2f - margin);
        // Midpoint of the gap between keys 22 and 24, 900 - 54.08 - 3.13 ≈ 842.8 in the example.
        float key23CenterY = h - off * 2f - margin / 2f;
        key23AreaRect = new RectF(cx + margin - radius - off, key23CenterY - off - margin,
                cx + margin, key23CenterY + off + margin);
        key23Rect = new RectF(key23AreaRect.left + margin, key23CenterY - off,
                key23AreaRect.right - margin, key23CenterY + off);
        //Draw bitmap for key 23
        key23AreaBitmap = Bitmap.createBitmap((int) key23AreaRect.width(), (int) key23AreaRect.height(), Bitmap.Config.ARGB_8888);
        // The teardrop of key 16 is drawn over the whole bitmap, whose size is truncated to whole
        // pixels; it keeps whatever color filter key16Drawable carries at this moment.
        Canvas cv = new Canvas(key23AreaBitmap);
        // SRC with color 0 writes fully transparent pixels, so only the teardrop is visible.
        cv.drawColor(0, PorterDuff.Mode.SRC);
        key16Drawable.setBounds(0, 0, cv.getWidth(), cv.getHeight());
        key16Drawable.draw(cv);
        key24Rect = new RectF(key0Rect.left, h - off * 2f, key0Rect.left + off * 2f, h);
        // Centered on the row 8 line at cx + radius, one radius tall.
        key25Rect = new RectF(cx + radius - thumbDiameter,
                (diameter * 8) - radius / 2f,
                cx + radius + thumbDiameter,
                (diameter * 8) + radius / 2f);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Key i takes the digit at character i, so "21000…" gives key 0 state 2 and key 1 state 1. A
     * wrong length is rejected before any change. A non-digit throws NumberFormatException after
     * earlier keys were already updated. No redraw is requested here.
     */
    @Override
    public void setFingering(String fingering) {
        if (fingering.length() < KEY_COUNT || fingering.length() > KEY_COUNT)
            throw new IllegalArgumentException("Key count mismatch");

        for (int i = 0; i < KEY_COUNT; i++)
            mKeyStates.set(i, Integer.parseInt(String.valueOf(fingering.charAt(i))));
    }

}
