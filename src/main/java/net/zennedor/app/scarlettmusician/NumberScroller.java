package net.zennedor.app.scarlettmusician;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * A scrolling number wheel (a plain NumberPicker) for the reference screens' layouts.
 */
public class NumberScroller extends NumberPicker {
    public NumberScroller(Context context) {
        super(context);
    }

    public NumberScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
