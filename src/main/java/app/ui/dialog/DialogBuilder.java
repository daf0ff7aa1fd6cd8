/*
 * Base of the dialog builders. It holds style settings set through chained setters and shows the
 * subclass's createDialog result inside a DialogHostFragment. show() creates the fragment, gives
 * it a factory that calls createDialog, shows it synchronously, sizes the window by orientation
 * and registers a global layout listener on the dialog content. On the first layout pass that
 * listener calls the FirstLayoutListener and unregisters itself. The fragment field marks the
 * showing state: show() does nothing while it is set, and dismiss() clears it.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Subclasses pass themselves as T so the unchecked (T) this casts in the setters return their own
 * type.
 */
public abstract class DialogBuilder<T extends DialogBuilder<T>> {
    /**
     * Non-null from show() until dismiss(); detachLayoutListener reads the dialog through it.
     */
    private DialogHostFragment fragment;
    private Context context;
    /**
     * Created once in the constructor, so the same instance added in show() can be found and
     * removed.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * 0 is a fully transparent ARGB color.
     */
    private int backgroundColor = 0;
    private FirstLayoutListener firstLayoutListener;
    /**
     * Stays 0 pixels until setButtonTextSize runs.
     */
    private int buttonTextSize;
    private boolean adjustResize = false;
    private boolean cancelable = true;
    private int separatorColor = Color.BLACK;
    private int titleTextSize;
    private Typeface typeface;
    private int textColor = Color.BLACK;
    private CharSequence title;

    public DialogBuilder(Context context) {
        this.context = context;

        // The global layout callback fires on every layout, but detachLayoutListener unregisters
        // it on the first one.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                detachLayoutListener();
            }
        };
    }

    /**
     * The first-layout listener is told before unhooking. This needs fragment to be non-null, and
     * dismiss() sets it to null.
     */
    private void detachLayoutListener() {
        if (firstLayoutListener != null) {
            firstLayoutListener.onFirstLayout();
        }

        // removeOnGlobalLayoutListener exists from API 16; older releases only have the deprecated
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            fragment.getDialog().findViewById(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
            fragment.getDialog().findViewById(android.R.id.content).getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
    }

    int getBackgroundColor() {
        return backgroundColor;
    }

    public Context getContext() {
        return context;
    }

    int getSeparatorColor() {
        return separatorColor;
    }

    int getTextColor() {
        return textColor;
    }

    int getButtonTextSize() {
        return buttonTextSize;
    }

    CharSequence getTitle() {
        return title;
    }

    int getTitleTextSize() {
        return titleTextSize;
    }

    Typeface getTypeface() {
        return typeface;
    }

    public abstract Dialog createDialog(Context context);

    /**
     * Package-private, so only same-package builders can set it. It is read at layout time, so
     * setting it from createDialog still works, since that runs inside showNow before the layout
     * listener is added.
     */
    T setFirstLayoutListener(FirstLayoutListener firstLayoutListener) {
        this.firstLayoutListener = firstLayoutListener;
        return (T) this;
    }

    public void show() {

        // Showing again while a fragment is held would stack a second dialog, so a held fragment
        // makes this a no-op.
        if (getContext() == null) {
            return;
        }

        if (fragment != null) {
            return;
        }

        fragment = new DialogHostFragment();

        fragment.setDialogFactory(new DialogHostFragment.DialogFactory() {
            @Override
            public Dialog create() {
                return createDialog(getContext());
            }
        });

        // The context must be an AppCompatActivity; any other Context throws ClassCastException
        // here.
        FragmentManager manager = ((AppCompatActivity) getContext()).getSupportFragmentManager();

        fragment.setCancelable(cancelable);

        // showNow commits at once, so the dialog exists when the next lines call getDialog().
        fragment.showNow(manager, "dialog");

        applyWindowLayout(fragment.getDialog());

        fragment.getDialog().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

    }

    public void dismiss() {

        // The null check makes repeated calls harmless, and clearing the field lets show() run
        // again.
        if (fragment == null) {
            return;
        }

        fragment.dismiss();
        fragment = null;
    }

    public T setSeparatorColor(int separatorColor) {
        this.separatorColor = separatorColor;
        return (T) this;
    }

    public T setTextColor(int textColor) {
        this.textColor = textColor;
        return (T) this;
    }

    /**
     * Takes a dimension resource id and stores its pixel size.
     */
    public T setButtonTextSize(int buttonTextSizeResId) {
        this.buttonTextSize = getContext().getResources().getDimensionPixelSize(buttonTextSizeResId);
        return (T) this;
    }

    /**
     * Shares the title field with setTitle, so whichever runs last wins.
     */
    public T setTitleResId(int titleResId) {
        this.title = getContext().getString(titleResId);
        return (T) this;
    }

    public T setTitleTextSize(int titleTextSizeResId) {
        this.titleTextSize = getContext().getResources().getDimensionPixelSize(titleTextSizeResId);
        return (T) this;
    }

    private void applyWindowLayout(Dialog dialog) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        // Starting from a copy of the current attributes keeps every field this method does not
        // change.
        params.copyFrom(dialog.getWindow().getAttributes());

        // Portrait gives a full-width, content-high window and landscape a content-wide,
        // full-height one; any other orientation keeps the copied size.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        } else if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
        }

        dialog.getWindow().setAttributes(params);

        if (adjustResize) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public T setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return (T) this;
    }

    public T setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return (T) this;
    }

    public T setTitle(CharSequence title) {
        this.title = title;
        return (T) this;
    }

    public T setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return (T) this;
    }

    public T setAdjustResize(boolean adjustResize) {
        this.adjustResize = adjustResize;
        return (T) this;
    }

    interface FirstLayoutListener {
        void onFirstLayout();
    }

}
