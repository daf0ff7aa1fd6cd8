package net.zennedor.android.pianoview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

import net.zennedor.app.scarlettmusician.R;

/**
 * Twelve key views, one per pitch class, each with three sub-keys, one per octave, so it plays 36
 * notes from lowestOctave upwards.
 */
public class PianoView
    extends ConstraintLayout
{
    public interface KeyPressListener
    {
        /**
         * This method is called when any key is pressed
         *
         * @param midiValue
         *              MIDI value of the pressed key
         */
        void onKeyDown(int midiValue);

        /**
         * This method is called when any key is released
         *
         * @param midiValue
         *              MIDI value of the released key
         */
        void onKeyUp(int midiValue);
    }

    private KeyPressListener keyPressListener;
    /**
     * A null listener is allowed: the notify methods return early and no note is reported.
     */
    public void setOnKeyPressedListener(KeyPressListener listener) {this.keyPressListener = listener;}

    private ArrayList<PianoKeyView> keyViews = new ArrayList<PianoKeyView>();
    private ArrayList<KeyListener> keyListeners = new ArrayList<KeyListener>();

    /**
     * Lowest octave in the MIDI numbering used below, where octave 4 makes the first key note 60.
     */
    private int lowestOctave = 4;
    private int octaveDirection = 0; // 0 keeps the octave order, any other value reverses it

    /**
     * Set the base octave of the piano, clamped to 0..6
     * @param octave
     */
    public void setLowestOctave(int octave)
    {
        // Clamped so the highest note stays in MIDI range, e.g. 9 becomes 6 and -2 becomes 0. At 6
        // the top note is 12 + (6 + 2) * 12 + 11 = 119.
        int constrainedOctave = Math.max(0, octave);
        constrainedOctave = Math.min(6, constrainedOctave);
        // Only read when a note is reported, so a change applies from the next key event without a
        // redraw.
        this.lowestOctave = constrainedOctave;
    }

    /**
     * Sets the direction of octaves in the piano keyboard
     * @param direction
     *            0 for increasing upwards
     *            any other value for increasing downwards
     */
    public void setOctaveDirection(int direction)
    {
        this.octaveDirection = direction;
    }

    /**
     * Sets the normal colour of the black keys in the piano
     * @param colour The colour to assign to the background of the black keys
     */
    public void setBlackKeyNormalColour(int colour)
    {
        // Only reaches key views already inflated by initView; colours are kept per key and not
        // reapplied to later views.
        for (int whichKey = 0; whichKey < keyViews.size(); whichKey++)
        {
            if (keyViews.get(whichKey) instanceof PianoBlackKeyView)
                keyViews.get(whichKey).setKeyNormalColour(colour);
        }
    }


    /**
     * Sets the pressed colour of the black keys in the piano
     * @param colour The colour to assign to the background of the black keys
     */
    public void setBlackKeyPressedColour(int colour)
    {
        for (int whichKey = 0; whichKey < keyViews.size(); whichKey++)
        {
            if (keyViews.get(whichKey) instanceof PianoBlackKeyView)
                keyViews.get(whichKey).setKeyPressedColour(colour);
        }
    }

    /**
     * Sets the normal colour of the white keys in the piano
     * @param colour The colour to assign to the background of the white keys
     */
    public void setWhiteKeyNormalColour(int colour)
    {
        for (int whichKey = 0; whichKey < keyViews.size(); whichKey++)
        {
            if (keyViews.get(whichKey) instanceof PianoWhiteKeyView)
                keyViews.get(whichKey).setKeyNormalColour(colour);
        }
    }

    /**
     * Sets the pressed colour of the white keys in the piano
     * @param colour The colour to assign to the background of the white keys
     */
    public void setWhiteKeyPressedColour(int colour)
    {
        for (int whichKey = 0; whichKey < keyViews.size(); whichKey++)
        {
            if (keyViews.get(whichKey) instanceof PianoWhiteKeyView)
                keyViews.get(whichKey).setKeyPressedColour(colour);
        }
    }


    public PianoView(Context context)
    {
        super(context);
        initView(context);
    }

    public PianoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    public PianoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Sets the key listeners for all the piano keys
     */
    private void createKeyListeners()
    {
        // Exactly 12 listeners, matching the 12 views added in initView; the attach loop indexes
        // both lists by the same position.
        for (int whichKey = 0; whichKey < 12; whichKey++)
        {
            // The key's position in keyViews is the pitch class 0..11 added to the note; the int
            // passed to the callbacks is the sub-key (octave) index 0..2.
            final int keyIndex = whichKey;
            KeyListener listener = new KeyListener()
            {
                public void onKeyDown(int key)
                {
                    notifyKeyDown(keyIndex, key);
                }
                public void onKeyUp(int key)
                {
                    notifyKeyUp(keyIndex, key);
                }
            };

            keyListeners.add(listener);
        }
    }

    /**
     * Notify the owner(s) when a key is activated
     *
     * @param whichKey
     *              The index of the key from 0 to 11
     * @param whichOctave
     *              The index of the octave the key is in relative to the base octave
     */
    private void notifyKeyDown(int whichKey, int whichOctave)
    {
        if (keyPressListener == null)
            return;

        final int baseMidiNote = 12;
        final int keysPerOctave = 12;

        // E.g. lowestOctave 4, sub-key 0, key 0 gives 12 + 4 * 12 + 0 = 60. With the direction
        // reversed the same sub-key counts as octave 2, giving 84.
        final int candidateNote = baseMidiNote + ((lowestOctave + applyOctaveDirection(whichOctave)) * keysPerOctave) + whichKey;
        keyPressListener.onKeyDown(candidateNote);
    }

    /**
     * Notify the owner(s) when a key is deactivated
     *
     * @param whichKey
     *              The index of the key from 0 to 11
     * @param whichOctave
     *              The index of the octave the key is in relative to the base octave
     */
    private void notifyKeyUp(int whichKey, int whichOctave)
    {
        if (keyPressListener == null)
            return;

        final int baseMidiNote = 12;
        final int keysPerOctave = 12;

        // Must use the same formula as notifyKeyDown, or a release would report a different note
        // from its press.
        final int candidateNote = baseMidiNote + ((lowestOctave + applyOctaveDirection(whichOctave)) * keysPerOctave) + whichKey;
        keyPressListener.onKeyUp(candidateNote);
    }

    /**
     * Applies octave direction to octave index
     *
     * @param whichOctave
     *              The index of the octave
     *
     * @return The number of octaves away from the base octave
     */
    private int applyOctaveDirection(int whichOctave)
    {
        // Only correct for three sub-keys per key. A fourth sub-key would map to octave -1.
        return (octaveDirection == 0) ? whichOctave : 2 - whichOctave; // mirrors octave indices 0..2
    }

    /**
     * Black pitch classes come first, so where a black key overlaps a white one the black key gets
     * the first chance to take a touch.
     */
    private static final int[] keyIndexOrder = {1, 3, 6, 8, 10, 0, 2, 4, 5, 7, 9, 11};

    /**
     * Returns true so every touch comes to this view and is routed by hand, instead of reaching
     * the key views through normal dispatch.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Only the first key view in keyIndexOrder that presses a sub-key gets onTouchEvent, so
        // one event starts presses on at most one pitch class. The loop bound is keyViews.size(),
        // which must not exceed the 12 entries of keyIndexOrder.
        for (int whichKey = 0; whichKey < keyViews.size(); whichKey++)
            if (keyViews.get(keyIndexOrder[whichKey]).onTouchEvent(event))
                break; // stop going through keys if one's been found

        // send touch events to all keys to allow for movement events off the keys
        for (int whichKey = 0; whichKey < keyViews.size(); whichKey++)
            keyViews.get(whichKey).handleTouchEvent(event);

        // Every key still gets handleTouchEvent below, so releases happen even on keys that did
        // not take the press.
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Same routing as onInterceptTouchEvent; events that reach this view directly must be
        // handled the same way.
        for (int whichKey = 0; whichKey < keyViews.size(); whichKey++)
            if (keyViews.get(keyIndexOrder[whichKey]).onTouchEvent(event))
                break; // stop going through keys if one's been found

        // send touch events to all keys to allow for movement events off the keys
        for (int whichKey = 0; whichKey < keyViews.size(); whichKey++)
            keyViews.get(whichKey).handleTouchEvent(event);

        return true;
    }

    private void initView(Context context)
    {
        // The layout must hold views with ids key_1 to key_12, each a PianoKeyView, or the casts
        // and later calls fail.
        final View view = inflate(context, R.layout.layout_piano, this);

        // List order is key_1 to key_12 and sets the pitch class 0..11; it does not follow the
        // numeric order of the ids.
        keyViews.add((PianoKeyView)view.findViewById(ViewIds.key_1));
        keyViews.add((PianoKeyView)view.findViewById(ViewIds.key_2));
        keyViews.add((PianoKeyView)view.findViewById(ViewIds.key_3));
        keyViews.add((PianoKeyView)view.findViewById(ViewIds.key_4));
        keyViews.add((PianoKeyView)view.findViewById(ViewIds.key_5));
        keyViews.add((PianoKeyView)view.findViewById(ViewIds.key_6));
        keyViews.add((PianoKeyView)view.findViewById(ViewIds.key_7));
        keyViews.add((PianoKeyView)view.findViewById(ViewIds.key_8));
        keyViews.add((PianoKeyView)view.findViewById(ViewIds.key_9));
        keyViews.add((PianoKeyView)view.findViewById(ViewIds.key_10));
        keyViews.add((PianoKeyView)view.findViewById(ViewIds.key_11));
        keyViews.add((PianoKeyView)view.findViewById(ViewIds.key_12));

        // prepare listeners
        createKeyListeners();

        // attach listeners to the key views
        for (int whichKey = 0; whichKey < keyViews.size(); whichKey++)
            keyViews.get(whichKey).setOnKeyPressListener(keyListeners.get(whichKey));
    }
}
