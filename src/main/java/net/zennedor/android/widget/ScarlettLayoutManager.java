/*
 * Behaves as a LinearLayoutManager but reports no support for predictive item animations, so a
 * RecyclerView using it runs simple item animations without predicting item positions in a
 * pre-layout pass.
 */
package net.zennedor.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class ScarlettLayoutManager extends LinearLayoutManager {
    public ScarlettLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public ScarlettLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
