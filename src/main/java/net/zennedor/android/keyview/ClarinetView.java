/*
 * Draws a clarinet key diagram in a narrow view that asks for a width of a quarter of its height.
 * onSizeChanged builds every key rectangle from the height, and onDraw paints each of the 25 keys
 * with a paint chosen from that key's state. setFingering fills the state list from a 25-character
 * digit string, one digit per key, which onDraw reads by index. Some keys are drawn as vector
 * drawables, rotated ovals or over a backing shape in mRubberPaint. The rectangles stay null until
 * onSizeChanged runs, so onDraw depends on it having run first.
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

/**
 * Draws the keys of a clarinet, each key painted according to its fingering state.
 */

public class ClarinetView extends InstrumentView {
    private static final int MIN_NOTE = 52;
    private static final int MAX_NOTE = 105;
    private static final int DEF_NOTE = 69;
    /**
     * Size of mKeyStates and the exact string length setFingering accepts; indices 0 to 24 match
     * the keyNRect fields.
     */
    private static final int KEY_COUNT = 25;
    /**
     * Shared by every instance, so getInfo can return the note bounds above without creating a
     * view.
     */
    private static final Info mInfo= new Info(MIN_NOTE, MAX_NOTE, DEF_NOTE, 0, 1);
    /**
     * One state per key, indexed by key number; init sets each to 0 and setFingering replaces each
     * with a single digit.
     */
    private ArrayList<Integer> mKeyStates;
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
    private VectorDrawableCompat key2Drawable;
    private VectorDrawableCompat key3Drawable;
    private VectorDrawableCompat key9Drawable;
    private VectorDrawableCompat key10Drawable;
    private VectorDrawableCompat key11Drawable;
    /**
     * Holds key10Drawable drawn at the size of key11AreaRect; onDraw paints it as the backing
     * shape behind key 11.
     */
    private Bitmap key11AreaBitmap;
    /**
     * Each area rectangle is its key's rectangle grown by margin on every side and is painted with
     * mRubberPaint before its key, so a rim shows around the key.
     */
    private RectF key11AreaRect;
    private RectF key21AreaRect;
    private RectF key23AreaRect;
    private RectF key24AreaRect;

    public static Info getInfo() {
        return mInfo;
    }

    /**
     * key must be 0 to KEY_COUNT - 1, or the list lookup throws.
     */
    private Paint getPaintForKey(int key) {
        return getPaint(mKeyStates.get(key));
    }

    private void init() {
        // Height fills the parent and width wraps, so onMeasure's quarter-height width decides how
        // wide the view is.
        setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
        mKeyStates = new ArrayList<>();
        for (int i = 0; i < KEY_COUNT; i++) {
            mKeyStates.add(0);
        }

        key2Drawable = VectorDrawableCompat.create(getResources(), R.drawable.key_teardrop, null);
        key3Drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_eggplant, null);
        key9Drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_golf_club_right, null);
        key10Drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_e_flat_key, null);
        key11Drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_e_flat_key, null);

        // mutate gives each drawable its own state, so a change to one (keys 10 and 11 load the
        // same resource) does not reach the other or other users of that resource.
        key3Drawable.mutate();
        key2Drawable.mutate();
        key9Drawable.mutate();
        key10Drawable.mutate();
        key11Drawable.mutate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        
        // A corner radius of half the width makes key 0 a pill shape with round ends.
        canvas.drawRoundRect(key0Rect,key0Rect.width()/2, key0Rect.width()/2,getPaintForKey(0));
        canvas.drawOval(key1Rect,getPaintForKey(1));
        drawDrawable(canvas,key2Drawable,key2Rect,getPaintForKey(2));
        drawDrawable(canvas,key3Drawable,key3Rect,getPaintForKey(3));
        canvas.drawOval(key4Rect,getPaintForKey(4));
        canvas.drawOval(key5Rect,getPaintForKey(5));
        canvas.drawOval(key6Rect,getPaintForKey(6));
        canvas.drawOval(key7Rect,getPaintForKey(7));
        drawRotatedOval(canvas,key8Rect,-45,getPaintForKey(8));
        drawDrawable(canvas,key9Drawable,key9Rect,getPaintForKey(9));
        // Key 10 is rotated 180 degrees about its rectangle and mirrored in X; the restore that
        // follows removes both transforms before later keys are drawn.
        saveAndRotateCanvas(canvas,180,key10Rect);
        reflectCanvasX(canvas,key10Rect);
        drawDrawable(canvas,key10Drawable,key10Rect,getPaintForKey(10));
        canvas.restore();
        saveAndRotateCanvas(canvas,180,key11Rect);
        // The backing bitmap is drawn before key 11 in the same rotated canvas, so the key sits on
        // top of it.
        canvas.drawBitmap(key11AreaBitmap,key11AreaRect.left,key11AreaRect.top,mRubberPaint);
        drawDrawable(canvas,key11Drawable,key11Rect,getPaintForKey(11));
        canvas.restore();
        // Every backing area is drawn before its key so the key covers its middle.
        canvas.drawOval(key24AreaRect,mRubberPaint);
        canvas.drawOval(key24Rect,getPaintForKey(24));
        drawRotatedOval(canvas,key12Rect,45,getPaintForKey(12));
        drawRotatedOval(canvas,key13Rect,45,getPaintForKey(13));
        drawRotatedOval(canvas,key14Rect,45,getPaintForKey(14));
        drawRotatedOval(canvas,key15Rect,45,getPaintForKey(15));
        canvas.drawOval(key16Rect,getPaintForKey(16));
        canvas.drawOval(key17Rect,getPaintForKey(17));
        canvas.drawOval(key18Rect,getPaintForKey(18));
        canvas.drawOval(key19Rect,getPaintForKey(19));
        drawRotatedOval(canvas,key20Rect,30,getPaintForKey(20));
        drawRotatedOval(canvas,key21AreaRect,30,mRubberPaint);
        drawRotatedOval(canvas,key21Rect,30,getPaintForKey(21));
        drawRotatedOval(canvas,key22Rect,30,getPaintForKey(22));
        drawRotatedOval(canvas,key23AreaRect,30,mRubberPaint);
        drawRotatedOval(canvas,key23Rect,30,getPaintForKey(23));

    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width;
        int height;
        int hspecsize = MeasureSpec.getSize(heightSpec);
        // With a height spec of 1100 the width asked for is 275; resolveSize then lets the width
        // spec limit it.
        int wspecsize = hspecsize/4;
        width = resolveSize(wspecsize, widthSpec);
        height = resolveSize(hspecsize, heightSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The layout is scaled from the view height, which is split into 11 rows.
        float cx = (float) w/2;
        // With h = 1100: rowHeight = 100, radius = 50, margin = 6.25, keyWidth ≈ 30.9, halfKeyLength =
        // 25 and innerRadius * goldenRatio ≈ 27. The two columns are centred at cx - 50 and cx + 50.
        float rowHeight = (float) h/11;
        float radius = rowHeight/2;
        float margin = rowHeight/16;
        float keyWidth = radius*.618f;
        float halfKeyLength = radius*.5f;
        float halfKeyWidth = keyWidth/2;
        float leftColumnX = cx - radius;
        float rightColumnX = cx + radius;
        float innerRadius = radius - margin;
        float goldenRatio = 0.618f;
        // Key 0 is keyWidth wide and fills row 0; at h = 1100 it spans about cx - 87.2 to cx -
        // 56.3.
        key0Rect = new RectF(leftColumnX - margin - halfKeyWidth - halfKeyWidth,0,leftColumnX - margin - halfKeyWidth + halfKeyWidth,rowHeight);
        // Key 1 is a circle about 54 px across at h = 1100, centred under key 0 and starting one
        // margin below it.
        key1Rect = new RectF(leftColumnX - margin - halfKeyWidth - (innerRadius*goldenRatio),key0Rect.bottom + margin,leftColumnX - margin - halfKeyWidth + (innerRadius*goldenRatio),(key0Rect.bottom + margin) + ((innerRadius*goldenRatio)*2));
        // Key 2 is centred on cx and ends exactly on the row-2 line; key 3 takes its top from key
        // 2 and hangs radius below it.
        key2Rect = new RectF(cx - halfKeyWidth,(2*rowHeight)-(innerRadius*goldenRatio)*2,cx + halfKeyWidth,2*rowHeight);
        key3Rect = new RectF(cx + margin,key2Rect.top,cx + margin + radius,key2Rect.bottom + radius);
        // The body keys span both columns and are inset by margin on every side, so neighbouring
        // rows keep a gap of 2 * margin.
        key4Rect = new RectF(leftColumnX + margin,(key2Rect.bottom + radius) + margin,rightColumnX - margin,(3*rowHeight + radius) - margin);
        key5Rect = new RectF(leftColumnX + margin,(3*rowHeight + radius) + margin,rightColumnX - margin,(4*rowHeight + radius) - margin);
        // Keys 6 and 8 are small ovals centred on the right column at a row's half line, for
        // example y = 450 at h = 1100.
        key6Rect = new RectF(rightColumnX - halfKeyLength,(4*rowHeight + radius) - halfKeyWidth, rightColumnX + halfKeyLength, (4*rowHeight + radius) + halfKeyWidth);
        key7Rect = new RectF(leftColumnX + margin,(4*rowHeight + radius) + margin,rightColumnX - margin,(5*rowHeight + radius) - margin );
        key8Rect = new RectF(rightColumnX - halfKeyLength,(5*rowHeight + radius) - halfKeyWidth,rightColumnX + halfKeyLength,(5*rowHeight + radius) + halfKeyWidth);
        key9Rect = new RectF(rightColumnX + margin,key8Rect.bottom,rightColumnX + margin + radius,key8Rect.bottom + (0.75f*rowHeight));
        // Key 11 shares key 9's left edge and starts just above the row-6 line.
        key11Rect = new RectF(key9Rect.left,(6*rowHeight)-(0.5f*halfKeyWidth),key9Rect.left+ keyWidth,(6*rowHeight) + ((innerRadius*goldenRatio)*2));
        key11AreaRect = new RectF(key11Rect.left - margin,key11Rect.top - margin,key11Rect.right + margin,key11Rect.bottom + margin);
        key11AreaBitmap = Bitmap.createBitmap((int)key11AreaRect.width(),(int)key11AreaRect.height(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(key11AreaBitmap);
        // SRC mode with colour 0 clears the bitmap to fully transparent before the shape is drawn.
        bitmapCanvas.drawColor(0, PorterDuff.Mode.SRC);
        // The drawable is stretched over the whole bitmap, so the backing behind key 11 takes key
        // 10's shape enlarged by margin on each side.
        key10Drawable.setBounds(0,0,bitmapCanvas.getWidth(),bitmapCanvas.getHeight());
        key10Drawable.draw(bitmapCanvas);
        // Key 10 sits directly left of key 11's area and is 2 * margin shorter than it.
        key10Rect = new RectF(key11AreaRect.left -keyWidth,key11AreaRect.top,key11AreaRect.left, key11AreaRect.bottom - (2*margin));
        // Keys 12 to 15 stack downwards one keyWidth high each, with gaps of 2 * margin, margin
        // and 2 * margin; keys 14 and 15 are shifted halfKeyWidth further left.
        key12Rect = new RectF(leftColumnX - halfKeyLength - margin,6*rowHeight,leftColumnX + halfKeyLength - margin,6*rowHeight + keyWidth);
        key13Rect = new RectF(key12Rect.left,key12Rect.bottom + 2*margin,key12Rect.right,key12Rect.bottom + 2*margin + keyWidth);
        key14Rect = new RectF(key12Rect.left - halfKeyWidth,key13Rect.bottom + margin,key12Rect.right - halfKeyWidth,key13Rect.bottom + margin + keyWidth);
        key15Rect = new RectF(key14Rect.left,key14Rect.bottom + 2*margin,key14Rect.right,key14Rect.bottom + 2*margin + keyWidth);
        key16Rect = new RectF(leftColumnX + margin,7*rowHeight + margin,rightColumnX - margin,8*rowHeight - margin);
        key17Rect = new RectF(leftColumnX + margin,8*rowHeight + margin,rightColumnX - margin,9*rowHeight - margin);
        key18Rect = new RectF(leftColumnX - halfKeyLength,9*rowHeight - halfKeyWidth,leftColumnX + halfKeyLength,9*rowHeight + halfKeyWidth);
        key19Rect = new RectF(leftColumnX + margin,9*rowHeight + margin,rightColumnX - margin,10*rowHeight - margin);
        // Here innerRadius * goldenRatio is the unit; at rowHeight = 100 key 20 spans from about
        // 94.6 to 40.6 px left of centre.
        key20Rect = new RectF(cx - (innerRadius*goldenRatio)*3.5f,10*rowHeight - margin, cx - (innerRadius*goldenRatio)*1.5f,(innerRadius*goldenRatio)*goldenRatio*2 + (10*rowHeight - margin));
        // Key 21 ends at cx and touches the right edge of key 20, which ends 1.5 units left of cx
        // only after key 21's 2-unit width is counted.
        key21Rect = new RectF(cx - (innerRadius*goldenRatio)*2,key20Rect.top,cx,key20Rect.bottom);
        key21AreaRect = new RectF(key21Rect.left - margin,key21Rect.top - margin,key21Rect.right + margin,key21Rect.bottom + margin);
        // Key 22 copies key 20 moved down 1.55 units; key 23 does the same for key 21.
        key22Rect = new RectF(key20Rect.left,key20Rect.top + ((innerRadius*goldenRatio)*1.55f),key20Rect.right,key20Rect.bottom + ((innerRadius*goldenRatio)*1.55f));
        key23Rect = new RectF(cx - (innerRadius*goldenRatio)*2,key22Rect.top,cx,key22Rect.bottom);
        key23AreaRect = new RectF(key23Rect.left - margin,key23Rect.top - margin,key23Rect.right + margin,key23Rect.bottom + margin);
        // Key 24 is centred halfway between key 10's left edge and key 11's right edge and starts
        // radius below key 11's top.
        float k24cx = (key10Rect.left + key11Rect.right)/2;
        key24Rect = new RectF(k24cx - halfKeyWidth,key11Rect.top + radius,k24cx + halfKeyWidth,key11Rect.top + 2*radius);
        key24AreaRect = new RectF(key24Rect.left - margin,key24Rect.top - margin,key24Rect.right + margin,key24Rect.bottom + margin);
        // The parent's own handling runs only after all rectangles and the bitmap exist.
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void setFingering(String fingering) {
        // The length must equal KEY_COUNT exactly; any other length throws before any state
        // changes.
        if(fingering.length() < KEY_COUNT || fingering.length() > KEY_COUNT) {
            throw new IllegalArgumentException("Key count mismatch");
        }
        for(int key = 0; key < KEY_COUNT; key++) {
            // Each character is read as one decimal digit, so "1000000000000000000000000" gives
            // key 0 state 1 and the rest 0; a non-digit throws NumberFormatException after earlier
            // keys have already been set.
            mKeyStates.set(key,Integer.parseInt(String.valueOf(fingering.charAt(key))));
        }
    }

    /**
     * Each constructor calls init after super so the states and drawables exist before any size
     * change or draw.
     */
    public ClarinetView(Context context) {
        super(context);
        init();
    }

    public ClarinetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClarinetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

}
