/*
 * Wraps a ViewPager so that fragments can be added to it directly, and lets swiping be turned off
 * from XML or from code. The pager adapter is created lazily the first time addFragment or getItem
 * runs. It is built from the fragment manager set through setFragmentManager, or otherwise from
 * the hosting AppCompatActivity, so setFragmentManager only matters if it is called before that
 * first use. The swipeable flag gates both touch interception and touch handling.
 */
package net.zennedor.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import net.zennedor.app.scarlettmusician.R;

public class EasyViewPager extends androidx.viewpager.widget.ViewPager {

    /*
        Adapter for the viewpager
     */
    private net.zennedor.android.widget.EasyPagerAdapter adapter;

    /*
        Attributes
     */

    /*
    If the ViewPager can be swiped
     */
    private boolean swipeable = true;
    /*
    The fragment manager
     */
    private androidx.fragment.app.FragmentManager fragmentManager;

    /*
        Methods
     */

    /*
        Empty
     */
    public EasyViewPager(Context context)
    {
        // No attributes are read here, so swipeable keeps its default of true.
        super(context);
    }

    /*
        Constructor with attributes
     */
    public EasyViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Read the attributes
        readAttributes(context, attrs);
    }

    /*
        Read the xml attributes
     */
    private void readAttributes(Context context, AttributeSet attrs)
    {
        // With 0 for both the default style attribute and the default style resource, no default
        // style is applied, so the value comes only from the XML attributes or the theme.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EasyViewPager, 0, 0);
        try {
            // If the swipeable attribute is absent, getBoolean returns the fallback true, matching
            // the field's default.
            swipeable = a.getBoolean(R.styleable.EasyViewPager_swipeable, true);
        } finally {
            // Recycling in finally returns the TypedArray even if reading the attribute throws.
            a.recycle();
        }
    }

    /*
        Initializes the adapter
     */

    private net.zennedor.android.widget.EasyPagerAdapter getAdapterInternal()
    {
        if (fragmentManager == null)
        {
            // The cast throws ClassCastException when the view's context is not an
            // AppCompatActivity; setting a manager beforehand with setFragmentManager skips this
            // path.
            fragmentManager = ((androidx.appcompat.app.AppCompatActivity)getContext()).getSupportFragmentManager();
        }
        if (adapter == null)
        {
            // The adapter is created and attached only once, so later calls reuse it even if the
            // fragment manager field changes afterwards.
            adapter = new net.zennedor.android.widget.EasyPagerAdapter(fragmentManager);
            setAdapter(adapter);
        }

        return adapter;
    }

    /*
        Add a fragment to the internal adapter
     */
    public void addFragment(Fragment fragment)
    {
        getAdapterInternal().addFragment(fragment);
    }

    public Object getItem(int position)
    {
        // The first call can attach the adapter as a side effect, as in addFragment.
        return getAdapterInternal().getFragment(position);
    }

    /*
        Disable swiping
     */
    public void disableSwipe()
    {
        swipeable = false;
    }

    /*
        Enable swiping
     */
    public void enableSwipe()
    {
        swipeable = true;
    }

    /*
        Override to handle touch events
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        try
        {
            // When swiping is off, this returns false without calling super, so the pager never
            // takes the gesture away from its children.
            return swipeable && super.onInterceptTouchEvent(event);
        }
        catch (Exception e)
        {
            // Any exception from the superclass is swallowed and the event is reported as
            // intercepted.
            return true;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
            // Returning false while not swipeable means drags are not consumed, so the pages do
            // not move.
            return swipeable && super.onTouchEvent(event);
        }
        catch (Exception e)
        {
            return true;
        }
    }

    /*
        Set the fragment manager manually
     */
    public void setFragmentManager(androidx.fragment.app.FragmentManager fragmentManager) {
        // This is stored but has no effect once getAdapterInternal has already built the adapter.
        this.fragmentManager = fragmentManager;
    }
}
