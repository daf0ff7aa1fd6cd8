/*
 * Builds a Dialog from the dialog_picker layout around a view that each subclass supplies.
 * createDialog styles the title, separator and both buttons from the builder's settings.
 * setupContent then asks buildContentView for the content and chains it between the separator and
 * the OK button with a ConstraintSet. Setters return T so chained calls keep the subclass type.
 * The OK and Cancel texts are read when createDialog runs, so they must be set before it, while
 * the confirm listener is read only when OK is tapped.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.ViewCompat;

import net.zennedor.app.scarlettmusician.R;

/**
 * Base for dialogs built on dialog_picker that show a content view with an OK button and an
 * optional Cancel button. OK dismisses and then runs the confirm listener; Cancel only dismisses.
 * With no cancel text set, the Cancel button is hidden.
 */
public abstract class ContentDialogBuilder<T extends ContentDialogBuilder<T>> extends DialogBuilder<T> {

    private CharSequence okText;
    private CharSequence cancelText;
    /**
     * Read inside the OK click handler, so a listener set after createDialog still takes effect;
     * null means OK only dismisses.
     */
    private ConfirmListener confirmListener;

    public ContentDialogBuilder(Context context) {
        super(context);
    }

    public T setOkText(int okTextResId) {
        // Resolves the resource with the builder's context and hands off to the CharSequence
        // overload.
        return setOkText(getContext().getString(okTextResId));
    }

    public T setOkText(CharSequence okText) {
        this.okText = okText;
        // The unchecked cast holds only when a subclass passes itself as T, as in Foo extends
        // ContentDialogBuilder<Foo>.
        return (T) this;
    }

    public T setCancelText(int cancelTextResId) {
        this.cancelText = getContext().getString(cancelTextResId);
        return (T) this;
    }

    public T setOnConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
        return (T) this;
    }

    /**
     * Called from setupContent with getContext(); it must return a view with no parent, since
     * ConstraintLayout.addView throws for a view already attached elsewhere.
     */
    public abstract View buildContentView(Context context);

    /**
     * Uses getContext(), not the argument, like ActionDialogBuilder.
     */
    @Override
    public Dialog createDialog(Context context) {

        Dialog dialog = new Dialog(getContext());
        // Must come before setContentView, because Android rejects a window feature request once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_picker);

        AppCompatTextView titleView = (AppCompatTextView) dialog.findViewById(ViewIds.title);
        titleView.setText(getTitle());
        styleText(titleView, getTitleTextSize());

        dialog.findViewById(ViewIds.separator).setBackgroundColor(getSeparatorColor());

        AppCompatTextView okButton = (AppCompatTextView) dialog.findViewById(ViewIds.button_ok);
        okButton.setText(okText);
        styleText(okButton, getButtonTextSize());
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });

        AppCompatTextView cancelButton = (AppCompatTextView) dialog.findViewById(ViewIds.button_cancel);
        cancelButton.setText(cancelText);
        styleText(cancelButton, getButtonTextSize());
        // GONE rather than INVISIBLE, so a hidden Cancel button takes no room in the layout.
        cancelButton.setVisibility(cancelText == null ? View.GONE : View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Runs after the buttons are set up; its constraints refer to the separator and button_ok
        // ids in the inflated layout.
        setupContent(dialog);

        return dialog;
    }

    private void styleText(AppCompatTextView view, int textSize) {
        view.setTypeface(getTypeface());
        view.setTextColor(getTextColor());
        // Sizes are applied as raw pixels, so getTitleTextSize and getButtonTextSize must already
        // be in px, not sp.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Places the content view between separator and button_ok, as ActionDialogBuilder does.
     */
    public void setupContent(Dialog dialog) {

        ConstraintLayout layout = (ConstraintLayout) dialog.findViewById(ViewIds.root);
        layout.setBackgroundColor(getBackgroundColor());

        // A size of 0 by 0 is MATCH_CONSTRAINT, so the view stretches between the anchors
        // connected below, inside the ui_margin on each side.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);

        params.leftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.ui_margin);
        params.rightMargin = getContext().getResources().getDimensionPixelSize(R.dimen.ui_margin);

        View contentView = buildContentView(getContext());
        contentView.setLayoutParams(params);
        // ConstraintSet refers to views by id, so the new view needs a fresh unique one.
        contentView.setId(ViewCompat.generateViewId());
        contentView.setBackgroundColor(Color.TRANSPARENT);

        layout.addView(contentView);

        ConstraintSet cs = new ConstraintSet();

        // Copies the constraints of every child, the content view included, so applyTo keeps the
        // layout's own constraints and changes only the ones connected here.
        cs.clone(layout);

        cs.connect(contentView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        cs.connect(contentView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        cs.connect(contentView.getId(), ConstraintSet.TOP, ViewIds.separator, ConstraintSet.BOTTOM);
        cs.connect(contentView.getId(), ConstraintSet.BOTTOM, ViewIds.button_ok, ConstraintSet.TOP);
        // Linking both ways makes the separator, content and OK button a vertical chain, replacing
        // whatever the separator's bottom and the button's top were tied to before.
        cs.connect(ViewIds.separator, ConstraintSet.BOTTOM, contentView.getId(), ConstraintSet.TOP);
        cs.connect(ViewIds.button_ok, ConstraintSet.TOP, contentView.getId(), ConstraintSet.BOTTOM);

        cs.applyTo(layout);
    }

    public interface ConfirmListener {

        void onConfirm();

    }

}
