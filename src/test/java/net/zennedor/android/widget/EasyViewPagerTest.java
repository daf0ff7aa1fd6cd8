/*
 * Checks that a leftward drag across EasyViewPager moves it from the first of three pages to the
 * second. After disableSwipe, the same drag must leave the page unchanged. Touches are dispatched
 * by hand, and the main looper is idled so the scroll settles before the page is read.
 */
package net.zennedor.android.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import net.zennedor.app.scarlettmusician.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EasyViewPagerTest {

    /**
     * A page holding only an empty View is enough, since the checks look at page turning alone.
     */
    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(inflater.getContext());
        }
    }

    /** Drags a finger from right to left across most of the pager. */
    private static void dragLeft(EasyViewPager pager) {
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        // Fourteen moves of 20 px, 10 ms apart, take the finger from x 280 to x 20. That is 280 px
        // after the press at 300.
        for (int x = 280, i = 1; x >= 20; x -= 20, i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 20, y, 0));
        // Idling lets the settling scroll after the release finish before getCurrentItem is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dragTurnsThePageOnlyWhileSwipingIsEnabled() {
        // AppCompatActivity is a FragmentActivity, so it can host the Fragment pages.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.ThemeScarlett);
        controller.setup();
        EasyViewPager pager = new EasyViewPager(controller.get());
        pager.setId(R.id.main_pager);
        controller.get().setContentView(pager);
        pager.addFragment(new Page());
        pager.addFragment(new Page());
        pager.addFragment(new Page());
        shadowOf(Looper.getMainLooper()).idle();

        dragLeft(pager);
        assertEquals(1, pager.getCurrentItem());

        pager.disableSwipe();
        dragLeft(pager);
        // The page is still 1, not 2, because with swiping off the drag is ignored.
        assertEquals(1, pager.getCurrentItem());
    }
}
