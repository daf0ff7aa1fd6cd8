/*
 * Builds a two-button dialog. createDialog inflates R.layout.dialog_picker without a window title,
 * styles the title, separator, OK and Cancel views from the DialogBuilder settings, then puts the
 * subclass's createContentView result between the separator and the OK button. Both buttons call
 * dismiss() before any listener runs, and OK then passes the subclass's getSelectedValue() to the
 * SelectionListener. Style values and button texts are read only while createDialog runs, so they
 * must be set before show().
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
 * The self-bound T lets each chained setter return the concrete subclass through an unchecked (T)
 * this cast.
 */
public abstract class ActionDialogBuilder<T extends ActionDialogBuilder<T>> extends DialogBuilder<T> {

    private SelectionListener selectionListener;
    private CancelListener cancelListener;
    private CharSequence cancelText;
    private CharSequence okText;

    public ActionDialogBuilder(Context context) {
        super(context);
    }

    private void bindOkButton(Dialog dialog) {

        // The view with this id in dialog_picker must be an AppCompatTextView, or this cast throws
        // ClassCastException.
        AppCompatTextView okButton = (AppCompatTextView) dialog.findViewById(ViewIds.button_ok);

        okButton.setText(okText);
        okButton.setTypeface(getTypeface());
        okButton.setTextColor(getTextColor());
        // Pixel units match getButtonTextSize, which already holds a pixel value from
        // getDimensionPixelSize, and is 0 if no size was set.
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getButtonTextSize());

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmClicked();
            }
        });
    }

    private void bindSeparator(Dialog dialog) {
        dialog.findViewById(ViewIds.separator).setBackgroundColor(getSeparatorColor());
    }

    private void bindTitle(Dialog dialog) {

        AppCompatTextView titleView = (AppCompatTextView) dialog.findViewById(ViewIds.title);

        // A null title passes neither type check in setTextOrResId, so the title view keeps the
        // text its layout gives it.
        setTextOrResId(getTitle(), titleView);

        titleView.setTypeface(getTypeface());
        titleView.setTextColor(getTextColor());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTitleTextSize());

    }

    private void onCancelClicked() {

        dismiss();

        if (cancelListener == null) {
            return;
        }

        cancelListener.onCancel();
    }

    /**
     * With no selection listener, OK only closes the dialog and getSelectedValue is never called.
     */
    private void onConfirmClicked() {

        dismiss();

        if (selectionListener == null) {
            return;
        }

        selectionListener.onSelected(getSelectedValue());
    }

    public abstract int getSelectedValue();

    /**
     * The string is resolved at once through the builder's context and stored as text.
     */
    public T setCancelText(int cancelTextResId) {

        cancelText = getContext().getString(cancelTextResId);

        return (T) this;
    }

    public T setOkText(int okTextResId) {

        okText = getContext().getString(okTextResId);

        return (T) this;
    }

    private void bindContent(Dialog dialog) {

        ConstraintLayout layout = (ConstraintLayout) dialog.findViewById(ViewIds.root);
        layout.setBackgroundColor(getBackgroundColor());

        // Zero width and height mean match-constraints in ConstraintLayout, so the content fills
        // the space the connections below allow, less ui_margin on each side.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                0
                , 0
        );

        params.leftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.ui_margin);
        params.rightMargin = getContext().getResources().getDimensionPixelSize(R.dimen.ui_margin);

        View contentView = createContentView(getContext());
        contentView.setLayoutParams(params);

        // A new generated id replaces any id from the subclass's layout, because ConstraintSet
        // links views by id.
        contentView.setId(ViewCompat.generateViewId());

        contentView.setBackgroundColor(Color.TRANSPARENT);

        layout.addView(contentView);

        ConstraintSet cs = new ConstraintSet();

        // Cloning first copies the constraints the layout already holds, so applyTo keeps the
        // other views placed while adding the new links.
        cs.clone(layout);

        cs.connect(contentView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        cs.connect(contentView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        cs.connect(contentView.getId(), ConstraintSet.TOP, ViewIds.separator, ConstraintSet.BOTTOM);
        cs.connect(contentView.getId(), ConstraintSet.BOTTOM, ViewIds.button_ok, ConstraintSet.TOP);
        // These reverse links replace the separator's bottom anchor and the OK button's top
        // anchor, so the three views stack as separator, content, OK.
        cs.connect(ViewIds.separator, ConstraintSet.BOTTOM, contentView.getId(), ConstraintSet.TOP);
        cs.connect(ViewIds.button_ok, ConstraintSet.TOP, contentView.getId(), ConstraintSet.BOTTOM);

        cs.applyTo(layout);
    }

    public T setSelectionListener(SelectionListener listener) {

        this.selectionListener = listener;

        return (T) this;
    }

    @Override
    public Dialog createDialog(Context context) {

        Dialog dialog = new Dialog(getContext());
        // Android requires window features to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_picker);

        bindTitle(dialog);

        bindSeparator(dialog);

        bindOkButton(dialog);

        bindCancelButton(dialog);

        bindContent(dialog);

        return dialog;
    }

    private void bindCancelButton(Dialog dialog) {

        AppCompatTextView cancelButton = (AppCompatTextView) dialog.findViewById(ViewIds.button_cancel);

        cancelButton.setText(cancelText);
        cancelButton.setTypeface(getTypeface());
        cancelButton.setTextColor(getTextColor());
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getButtonTextSize());

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });
    }

    /**
     * Called once per createDialog; bindContent then overwrites the returned view's layout params,
     * id and background.
     */
    public abstract View createContentView(Context context);

    /**
     * An Integer is treated as a string resource id; null or any other type leaves the view's text
     * unchanged.
     */
    private void setTextOrResId(Object object, AppCompatTextView textView) {
        if (object instanceof CharSequence) {
            textView.setText((CharSequence) object);
        }

        if (object instanceof Integer) {
            textView.setText((Integer) object);
        }
    }

    public interface SelectionListener {

        void onSelected(int value);

    }

    public interface CancelListener {

        void onCancel();

    }

}
