/*
 * A PianoKeyView whose sub-keys come from the black-key layout; each constructor runs the
 * superclass constructor and then initLayout, so PianoKeyView's sub-key images and pressed flags
 * exist before any touch is handled. PianoView picks out instances of this class by type when
 * applying the black-key normal and pressed colours.
 */
package net.zennedor.android.pianoview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

import net.zennedor.app.scarlettmusician.R;

public class PianoBlackKeyView
    extends PianoKeyView
{

    private ArrayList<AppCompatImageView> subKeyImages = new ArrayList<AppCompatImageView>();
    private ArrayList<Boolean> pressedStates = new ArrayList<Boolean>();

    /**
     * Every constructor calls initLayout after super, so the layout is inflated once per instance
     * whichever constructor is used.
     */
    public PianoBlackKeyView(Context context)
    {
        super(context);
        initLayout(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initLayout(Context context)
    {
        // setLayoutResource looks up sub_key_1 to sub_key_3 in the inflated layout and casts them
        // to AppCompatImageView, so that layout must hold views of that type with those ids;
        // calling it a second time would append another set.
        setLayoutResource(R.layout.layout_piano_key_black);
    }


    public PianoBlackKeyView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initLayout(context);
    }

    public PianoBlackKeyView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initLayout(context);
    }

    public PianoBlackKeyView(Context context, AttributeSet attrs, int defStyle, int res)
    {
        super(context, attrs, defStyle, res);
        initLayout(context);
    }
}
