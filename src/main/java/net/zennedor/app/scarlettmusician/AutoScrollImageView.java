/*
 * Scrolls one wide image back and forth inside a horizontal scroll view, using a linear animator
 * that repeats forever and reverses at each end. The constructor adds the image as the only child.
 * Each layout compares the current scroll range with the range the running animator was built for,
 * and rebuilds the animator when they differ. A new duration also rebuilds it at once, and
 * detaching from the window cancels it.
 */
package net.zennedor.app.scarlettmusician;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image as tall as the view and as wide as its aspect needs, slowly scrolled from one end to the
 * other and back, one pass every scroll duration.
 */
public class AutoScrollImageView extends HorizontalScrollView {
    private final AppCompatImageView imageView;
    private ValueAnimator animator;
    private int scrollDuration = 10000;
    /**
     * A computed range is never below 0, so -1 never matches it and the first layout always starts
     * the scroll.
     */
    private int scrollRange = -1;

    public AutoScrollImageView(Context context) {
        this(context, null);
    }

    public AutoScrollImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        imageView = new AppCompatImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setScrollDuration(int durationMs) {
        scrollDuration = durationMs;
        restartScroll();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getScrollRange() != scrollRange) {
            restartScroll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    private int getScrollRange() {
        // The range is how much wider the image is than the padded viewport. For example, an image
        // 1500 wide in a 1000-wide view with 20 padding on each side gives 1500 - 960 = 540, and
        // an image narrower than the viewport gives 0.
        return Math.max(0, imageView.getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private void restartScroll() {
        if (animator != null) {
            animator.cancel();
        }
        scrollRange = getScrollRange();
        // With nothing to scroll, no new animator starts, and the old one was already cancelled
        // above.
        if (scrollRange == 0) {
            return;
        }
        animator = ValueAnimator.ofInt(0, scrollRange);
        animator.setDuration(scrollDuration);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(a -> scrollTo((Integer) a.getAnimatedValue(), 0));
        animator.start();
    }
}
