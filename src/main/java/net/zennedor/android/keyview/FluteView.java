/*
 * Draws a flute key diagram from an 18-digit fingering code, with each digit choosing the
 * inherited state paint for one shape. onSizeChanged lays everything out on a grid of eight equal
 * units across the width, with the height a quarter of the width. It builds the rects, thumb
 * bitmaps and drawables, and onDraw then only paints them. setFingering may run before layout,
 * since drawing waits for the first size pass.
 */
package net.zennedor.android.keyview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.util.ArrayList;

public class FluteView extends InstrumentView {

    private static final int KEY_COUNT = 18;
    private static final int MIN_NOTE = 59;
    private static final int MAX_NOTE = 108;
    private static final int DEF_NOTE = 81;

    private VectorDrawableCompat key5Drawable;
    private VectorDrawableCompat key13Drawable;
    private VectorDrawableCompat key16Drawable;

    private float unitWidth;
    private float halfUnitWidth;
    private float margin;
    private float midline;
    private float circleKeyRadius;
    private float gizmoKeyLongAxis;
    private float gizmoKeyShortAxis;
    private float halfGizmoLong;
    private float halfGizmoShort;
    private float cornerRoundness;
    private float key6midX;
    private float key6midY;
    private float key7midX;
    private float key7midY;
    private float thumbKeyHeight;
    private float halfThumbKeyHeight;
    private float thumbKeyLine;

    private Bitmap leftThumbFlatKey;
    private Bitmap leftThumbBKey;

    private RectF key1Rect;
    private RectF key3Rect;
    private RectF key5Rect;
    private RectF key6Rect;
    private RectF key7Rect;
    private RectF key9Rect;
    private RectF key11Rect;
    private RectF key13Rect;
    private RectF key14Rect;
    private RectF key15Rect;
    private RectF key16Rect;
    private RectF key17Rect;

    /**
     * Shared by all flute views through the static getInfo below, which hides the base version
     * that returns null.
     */
    private static final Info mInfo = new Info(MIN_NOTE, MAX_NOTE, DEF_NOTE, 0, 0);

    public static Info getInfo() {
        return mInfo;
    }

    /**
     * One state per key, all zero after init; index i drives exactly one shape in onDraw.
     */
    private ArrayList<Integer> mKeyStates;
    /**
     * Keeps onDraw away from the rects and bitmaps until onSizeChanged has built them.
     */
    private boolean mSizeReconciled = false;

    public FluteView(Context context) {
        super(context);
        init();
    }

    public FluteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FluteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void setFingering(String code) {
        if (code.length() < KEY_COUNT || code.length() > KEY_COUNT) {
            throw new IllegalArgumentException("Key count mismatch");
        }
        for (int i = 0; i < KEY_COUNT; i++) {
            // Each character is parsed on its own, so only digits 0 to 9 pass; any other character
            // throws NumberFormatException after the earlier keys have already been updated.
            mKeyStates.set(i, Integer.parseInt(String.valueOf(code.charAt(i))));
        }

    }

    private Paint getPaintForKey(int i) {
        return getPaint(mKeyStates.get(i));
    }

    private void init() {
        setLayoutParams(new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT));

        mKeyStates = new ArrayList<>();

        for (int i = 0; i < KEY_COUNT; i++) {
            mKeyStates.add(0);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (!mSizeReconciled)
            return;
        // Left-hand hole centres fall at 0.5, 1.5 and 2.5 units and right-hand ones at 4, 5 and 6,
        // which leaves room for keys 6 and 7 at 3 units; with w = 800 that is 50, 150, 250, 400,
        // 500 and 600.
        canvas.drawCircle(unitWidth * 0f + halfUnitWidth * 1, midline, circleKeyRadius, getPaintForKey(0));   // Left 1
        canvas.drawCircle(unitWidth * 1f + halfUnitWidth * 1, midline, circleKeyRadius, getPaintForKey(2));   // Left 2
        canvas.drawCircle(unitWidth * 2f + halfUnitWidth * 1, midline, circleKeyRadius, getPaintForKey(4));   // Left 3
        canvas.drawCircle(unitWidth * 3f + halfUnitWidth * 2, midline, circleKeyRadius, getPaintForKey(8));   // Right 1
        canvas.drawCircle(unitWidth * 4f + halfUnitWidth * 2, midline, circleKeyRadius, getPaintForKey(10));  // Right 2
        canvas.drawCircle(unitWidth * 5f + halfUnitWidth * 2, midline, circleKeyRadius, getPaintForKey(12));  // Right 3

        // The bitmaps hold black shapes that the key paint's SRC_IN filter recolours; with w = 800
        // the flat key spans x 75 to 125 and the B key starts one margin later, at 131.25.
        canvas.drawBitmap(leftThumbFlatKey, unitWidth - halfThumbKeyHeight, thumbKeyLine - halfThumbKeyHeight, getPaintForKey(1));
        canvas.drawBitmap(leftThumbBKey, unitWidth + halfThumbKeyHeight + margin, thumbKeyLine - halfThumbKeyHeight, getPaintForKey(3));


        drawDrawable(canvas, key5Drawable, key5Rect, getPaintForKey(5));


        drawRotatedOval(canvas, key6Rect, 45, getPaintForKey(6));           // Key 6

        drawRotatedOval(canvas, key7Rect, 45, getPaintForKey(7));

        canvas.drawOval(key9Rect, getPaintForKey(9));

        canvas.drawOval(key11Rect, getPaintForKey(11));

        drawDrawable(canvas, key13Drawable, key13Rect, getPaintForKey(13));  // Eb key

        // A corner radius of half the height turns the rectangle into a pill with fully round
        // ends.
        canvas.drawRoundRect(key14Rect, key14Rect.height() / 2, key14Rect.height() / 2, getPaintForKey(14));

        canvas.drawRoundRect(key15Rect, key15Rect.height() / 2, key15Rect.height() / 2, getPaintForKey(15));

        drawDrawable(canvas, key16Drawable, key16Rect, getPaintForKey(16));

        canvas.drawOval(key17Rect, getPaintForKey(17));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, width 800 gives height 200, though resolveSize lets an exact or at-most
        // height spec override it.
        int height = width / 4;

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        mSizeReconciled = false;

        midline = h / 2.0f;

        // With w = 800, unitWidth is 100, halfUnitWidth is 50 and margin is 6.25.
        unitWidth = w / 8.0f;
        halfUnitWidth = unitWidth / 2;
        margin = unitWidth / 16;

        // Taking a margin off each side leaves two margins between neighbouring holes, for example
        // a radius of 43.75 for 100-wide units.
        circleKeyRadius = unitWidth / 2 - margin;

        gizmoKeyLongAxis = halfUnitWidth;
        gizmoKeyShortAxis = halfUnitWidth * 0.618f;

        halfGizmoLong = gizmoKeyLongAxis / 2;
        halfGizmoShort = gizmoKeyShortAxis / 2;

        cornerRoundness = margin;

        thumbKeyHeight = unitWidth * 0.5f;
        halfThumbKeyHeight = thumbKeyHeight / 2;
        // At the 4:1 size the midline is one unit down, so this line sits at 1.75 units and the
        // thumb bitmaps reach exactly the bottom edge.
        thumbKeyLine = midline + halfUnitWidth + thumbKeyHeight / 2;

        key6midX = unitWidth * 3;               // Key 6: on unit boundary (3)
        key6midY = midline + halfUnitWidth;

        key7midX = unitWidth * 3 + halfUnitWidth * 0.75f + margin;
        key7midY = key6midY + margin;

        leftThumbFlatKey = Bitmap.createBitmap((int) thumbKeyHeight, (int) thumbKeyHeight, Bitmap.Config.ARGB_8888);
        // Each half is truncated before adding, so with halfUnitWidth 50.5 the bitmap is 100 wide,
        // not 101.
        leftThumbBKey = Bitmap.createBitmap((int) halfUnitWidth + (int) halfUnitWidth, (int) thumbKeyHeight, Bitmap.Config.ARGB_8888);

        // In bitmap coordinates, key1Rect is the flat key's right half, capped by a circle on its
        // left; key3Rect is the B key's left half, capped by a circle at its right edge.
        key1Rect = new RectF(halfThumbKeyHeight, 0, thumbKeyHeight, thumbKeyHeight);
        key3Rect = new RectF(0, 0, halfUnitWidth, thumbKeyHeight);

        key5Rect = new RectF(unitWidth * 2 + halfUnitWidth, midline - unitWidth, unitWidth * 2.75f + halfUnitWidth, midline);


        key6Rect = new RectF(key6midX - halfGizmoShort, key6midY - halfGizmoLong, key6midX + halfGizmoShort, key6midY + halfGizmoLong);
        key7Rect = new RectF(key7midX - halfGizmoShort, key7midY - halfGizmoLong, key7midX + halfGizmoShort, key7midY + halfGizmoLong);
        // Keys 9 and 11 are upright ovals centred at 4.5 and 5.5 units, between the right-hand
        // holes, running from a quarter to three quarters of a unit below the midline.
        key9Rect = new RectF(halfUnitWidth * 3 + unitWidth * 3 - halfGizmoShort,
                midline + halfGizmoLong,
                halfUnitWidth * 3 + unitWidth * 3 + halfGizmoShort,
                midline + 1.5f * gizmoKeyLongAxis);

        key11Rect = new RectF(halfUnitWidth * 3 + unitWidth * 4 - halfGizmoShort,
                midline + halfGizmoLong,
                halfUnitWidth * 3 + unitWidth * 4 + halfGizmoShort,
                midline + 1.5f * gizmoKeyLongAxis);


        key13Rect = new RectF(halfUnitWidth + 6 * unitWidth - margin * 5,
                midline,
                halfUnitWidth * 2 + 6 * unitWidth - margin * 5,
                midline + unitWidth);

        key14Rect = new RectF(6.75f * unitWidth, midline - halfUnitWidth / 2,
                7.5f * unitWidth, midline - halfUnitWidth / 2 + 0.25f * unitWidth);

        // Keys 14 to 16 stack in one column a margin apart, with key 16 ending at key 13's bottom;
        // for an 800 by 200 view their y spans are 75 to 100, 106.25 to 131.25 and 137.5 to 200.
        key15Rect = new RectF(key14Rect.left, key14Rect.bottom + margin,
                key14Rect.right, key14Rect.bottom + margin + 0.25f * unitWidth);

        key16Rect = new RectF(key14Rect.left, key15Rect.bottom + margin,
                key14Rect.right, key13Rect.bottom);

        key17Rect = new RectF(key14Rect.right + margin,
                midline - halfUnitWidth + margin,
                w - margin,
                midline - halfUnitWidth + gizmoKeyLongAxis + margin);


        key5Drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_golf_club_left, null);
        key13Drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_e_flat_key, null);
        key16Drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_c_sharp_key, null);

        // mutate gives each drawable its own state, so the colour filters set in drawDrawable do
        // not reach other drawables loaded from the same resource.
        key5Drawable.mutate();
        key13Drawable.mutate();
        key16Drawable.mutate();

        Canvas flatKeyCanvas = new Canvas(leftThumbFlatKey);
        // CLEAR empties the new bitmap before the contour shapes are written into it.
        flatKeyCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        flatKeyCanvas.drawRoundRect(key1Rect, cornerRoundness, cornerRoundness, mContourPaint);      // Left thumb flat key
        flatKeyCanvas.drawCircle(halfThumbKeyHeight, halfThumbKeyHeight, halfThumbKeyHeight, mContourPaint);

        Canvas bKeyCanvas = new Canvas(leftThumbBKey);
        bKeyCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        bKeyCanvas.drawRoundRect(key3Rect, cornerRoundness, cornerRoundness, mContourPaint);      // Left thumb B key
        bKeyCanvas.drawCircle(key3Rect.right, halfThumbKeyHeight, halfThumbKeyHeight, mContourPaint);


        mSizeReconciled = true;

        super.onSizeChanged(w, h, oldw, oldh);
    }

}
