package net.zennedor.android.pianoview;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

/**
 * One pitch class drawn as three sub-key images, one per octave. It tracks the pressed state and
 * colour fade of each sub-key and reports changes to a single KeyListener.
 */
public class PianoKeyView
    extends LinearLayout
{
    /**
     * subKeyImages, pressedStates and animators are indexed together by sub-key 0..2 and must stay
     * the same length.
     */
    private ArrayList<AppCompatImageView> subKeyImages = new ArrayList<AppCompatImageView>();
    private ArrayList<Boolean> pressedStates = new ArrayList<Boolean>();
    private ArrayList<ValueAnimator> animators = new ArrayList<ValueAnimator>();
    private KeyListener keyListener;

    /**
     * Both default to 0, which as an ARGB int is fully transparent, until the setters are called.
     */
    private int normalColour = 0;
    private int pressedColour = 0;

    /**
     * Applied to the sub-keys at once; sub-keys added by a later setLayoutResource call keep no
     * tint.
     */
    public void setKeyNormalColour(int colour)
    {
        normalColour = colour;
        for (int whichSubKey = 0; whichSubKey < subKeyImages.size(); whichSubKey++)
            androidx.core.widget.ImageViewCompat.setImageTintList(subKeyImages.get(whichSubKey), ColorStateList.valueOf(normalColour));
    }

    /**
     * Only stored; it is used on the next press.
     */
    public void setKeyPressedColour(int colour)
    {
        pressedColour = colour;
    }

    /**
     * Appends three sub-keys and their slots each time it runs, so it must run once per key.
     */
    public void setLayoutResource(int layoutResource)
    {
        inflate(getContext(), layoutResource, (ViewGroup)this.getRootView());

        // The inflated layout must contain sub_key_1 to sub_key_3 as AppCompatImageViews, or the
        // casts fail.
        subKeyImages.add((AppCompatImageView)findViewById(ViewIds.sub_key_1));
        subKeyImages.add((AppCompatImageView)findViewById(ViewIds.sub_key_2));
        subKeyImages.add((AppCompatImageView)findViewById(ViewIds.sub_key_3));

        // prepare storage for animator and pressed flag
        for (int whichSubKey = 0; whichSubKey < subKeyImages.size(); whichSubKey++)
        {
            // No animator yet; fadeToNormalColour and applyPressedColour check for null before
            // cancelling.
            animators.add(null);
            pressedStates.add(false);
        }
    }

    /**
     * Sets the listener for key presses
     *
     * @param listener
     *              The listener to be notified
     */
    public void setOnKeyPressListener(KeyListener listener)
    {
        this.keyListener = listener;
    }

    /**
     * Gets the touch screen X coordinate of a finger whose id is provided
     *
     * @param event
     *              The event
     * @param fingerId
     *              The id of the finger
     *
     * @return The X coordinate of the finger
     */
    private float getPointerX(MotionEvent event, int fingerId)
    {
        // Uses the offset between raw and local coordinates of the first pointer to move another
        // pointer into screen coordinates. For example, with raw 500 and local 100 the offset is
        // 400, so a finger at local 250 becomes 650. The argument is passed to getX(int) as a
        // pointer index.
        final float headRawX = event.getRawX();
        final float headX = event.getX();
        final float offsetX = headRawX - headX;
        final float fingerX = event.getX(fingerId);
        return fingerX + offsetX;
    }

    /**
     * Gets the touch screen Y coordinate of a finger whose id is provided
     *
     * @param event
     *              The event
     * @param fingerId
     *              The id of the finger
     *
     * @return The Y coordinate of the finger
     */
    private float getPointerY(MotionEvent event, int fingerId)
    {
        final float headRawY = event.getRawY();
        final float headY = event.getY();
        final float offsetY = headRawY - headY;
        final float fingerY = event.getY(fingerId);
        return fingerY + offsetY;
    }

    /**
     * Returns whether a finger with the id provided is on the element provided
     *
     * @param element
     *              The element on the screen to check if the finger is touching it
     * @param event
     *              The event dictating where the finger is
     * @param fingerId
     *              The id of the finger
     *
     * @return Whether the finger is on the element
     */
    private boolean isPointerInside(View element, MotionEvent event, int fingerId)
    {
        // Rect.contains counts the left and top edges as inside but not the right and bottom ones,
        // so a touch on the shared edge of two adjacent sub-keys falls in only one of them.
        final Point offset = new Point();
        final Rect rect = new Rect();

        // get the rectangle of the element to look if finger is inside
        element.getGlobalVisibleRect(rect, offset);

        // check if the finger is inside the rectangle of the element
        return (rect.contains(Math.round(getPointerX(event, fingerId)), Math.round(getPointerY(event, fingerId))));
    }

    /**
     * Sets the colour of the subkey to indicate a press and calls the
     * pressed listener
     *
     * @param whichSubKey
     *                The index of the subkey
     */
    private void applyPressedColour(View subKey, int whichSubKey)
    {
        // cancel animator if one exists
        if (animators.get(whichSubKey) != null)
            animators.get(whichSubKey).cancel();

        // set colour of key
        androidx.core.widget.ImageViewCompat.setImageTintList((AppCompatImageView)subKey, ColorStateList.valueOf(pressedColour));
        animators.set(whichSubKey, null);

        keyListener.onKeyDown(whichSubKey);
    }

    /**
     * Fades the colour of the subkey from the pressed colour to the normal colour and
     * calls the pressed listener
     *
     * @param whichSubKey
     *                The index of the subkey
     */
    private void fadeToNormalColour(View subKey, int whichSubKey)
    {
        // cancel previous animator if one is still running
        if (animators.get(whichSubKey) != null)
            animators.get(whichSubKey).cancel();

        AppCompatImageView img = (AppCompatImageView)subKey;
        ColorStateList state = androidx.core.widget.ImageViewCompat.getImageTintList(img);
        int currentColour;

        // With no tint yet, the fade starts from white, so it still has a range to animate over.
        if (state != null)
            currentColour = state.getDefaultColor(); // if a colour exists use it
        else
            currentColour = Color.WHITE; // otherwise force it to white to trigger animation

        // create new animator
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), currentColour, normalColour);
        // 200 ms fade back to the normal colour.
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            public void onAnimationUpdate(ValueAnimator animator)
            {
                androidx.core.widget.ImageViewCompat.setImageTintList(img, ColorStateList.valueOf((int)animator.getAnimatedValue()));
            }
        });

        // start animation
        animator.start();

        // keep note of current animation
        animators.set(whichSubKey, animator);

        keyListener.onKeyUp(whichSubKey);
    }

    /**
     * Colours a key as pressed if it was not pressed before
     *
     * @param whichSubKey
     *                The index of the subkey
     */
    private void pressKey(View subKey, int whichSubKey)
    {
        // Repeated ACTION_MOVE events keep pressing the same sub-key. This guard makes the
        // listener hear each press only once.
        if (pressedStates.get(whichSubKey))
            return;

        // The listener runs before the flag is set; if it throws, the sub-key stays unpressed.
        applyPressedColour(subKey, whichSubKey);
        pressedStates.set(whichSubKey, true);
    }

    /**
     * Releases a key if it was pressed before
     * @param whichSubKey
     */
    private void releaseKey(View subKey, int whichSubKey)
    {
        // A release is reported only for a sub-key that was pressed, so extra up or cancel events
        // are ignored.
        if (!pressedStates.get(whichSubKey))
            return;

        fadeToNormalColour(subKey, whichSubKey);
        pressedStates.set(whichSubKey, false);
    }

    /**
     * Handles all touch events for the element
     *
     * @param event
     *              The event to process
     */
    public void handleTouchEvent(MotionEvent event)
    {
        for (int whichSubKey = 0; whichSubKey < subKeyImages.size(); whichSubKey++)
        {
            if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                // iterate all fingers
                boolean keyStillPressed = false;
                // A sub-key stays pressed if any finger is over it, not just the one that pressed
                // it.
                for (int whichFinger = 0; whichFinger < event.getPointerCount(); whichFinger++)
                    if (isPointerInside(subKeyImages.get(whichSubKey), event, whichFinger))
                        keyStillPressed = true;

                // if still pressed then do nothing
                if (!keyStillPressed)
                    releaseKey(subKeyImages.get(whichSubKey), whichSubKey);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                releaseKey(subKeyImages.get(whichSubKey), whichSubKey);
            else if (isPointerInside(subKeyImages.get(whichSubKey), event, event.getActionIndex()) && (((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)|| ((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)))
                releaseKey(subKeyImages.get(whichSubKey), whichSubKey);
        }

    }

    /**
     * Handles presses only. On a move, every sub-key under any finger is pressed. For other
     * actions, only the sub-key under the acting pointer is pressed, and never on an up.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean eventConsumed = false;

        for (int whichSubKey = 0; whichSubKey < subKeyImages.size(); whichSubKey++)
        {
            if (event.getAction() == MotionEvent.ACTION_MOVE)
            {
                // iterate all fingers
                for (int whichFinger = 0; whichFinger < event.getPointerCount(); whichFinger++)
                {
                    if (isPointerInside(subKeyImages.get(whichSubKey), event, whichFinger))
                    {
                        pressKey(subKeyImages.get(whichSubKey), whichSubKey);
                        eventConsumed = true;
                    }
                }
            } else if (isPointerInside(subKeyImages.get(whichSubKey), event, event.getActionIndex()) && ((event.getAction()&MotionEvent.ACTION_MASK) != MotionEvent.ACTION_POINTER_UP) && ((event.getAction()&MotionEvent.ACTION_MASK) != MotionEvent.ACTION_UP))
            {
                pressKey(subKeyImages.get(whichSubKey), whichSubKey);
                eventConsumed = true;
            }
        }

        // True if any sub-key was hit, even one already pressed. This stops PianoView from
        // offering the event to the remaining keys.
        return eventConsumed;
    }

    public PianoKeyView(Context context)
    {
        super(context);
    }

    public PianoKeyView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PianoKeyView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public PianoKeyView(Context context, AttributeSet attrs, int defStyle, int res)
    {
        super(context, attrs, defStyle, res);
    }
}
