/*
 * Builds a message dialog. buildContentView inflates R.layout.dialog_confirm and fills its text
 * view with the message in the builder's text color and typeface. createDialog takes the
 * superclass's dialog and resizes it: the root matches its parent's width and wraps its height,
 * and the area view gets full width, 1 pixel of height and no dimension ratio. setupContent places
 * a built content view between the separator and the OK button with match-constraint width.
 */
package app.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.ViewCompat;

import net.zennedor.app.scarlettmusician.R;

public class MessageDialogBuilder extends ContentDialogBuilder<MessageDialogBuilder> {
    /**
     * A null message gives TextView.setText(null), which shows empty text.
     */
    private String message;

    public MessageDialogBuilder(Context context) {
        super(context);
    }

    public MessageDialogBuilder setMessage(String message) {

        this.message = message;

        return this;
    }

    @SuppressLint("InflateParams")
    @Override
    public View buildContentView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflating with a null parent drops the layout's own root params; setupContent assigns
        // new ones.
        View layout = inflater.inflate(R.layout.dialog_confirm, null);

        AppCompatTextView textView = (AppCompatTextView) layout.findViewById(ViewIds.text);

        textView.setText(message);

        applyTextStyle(textView, getTextColor(), getTypeface());

        return layout;
    }

    @Override
    public Dialog createDialog(Context context) {
        Dialog dialog = super.createDialog(context);

        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT
                , FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // The area view is given a height of a single pixel.
        ConstraintLayout.LayoutParams areaParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT
                , 1
        );

        dialog.findViewById(ViewIds.root).setLayoutParams(rootParams);
        dialog.findViewById(ViewIds.area).setLayoutParams(areaParams);

        // The ConstraintSet is cloned after the new params are set, because clone records the
        // children's current params and applyTo writes them back.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone((ConstraintLayout) dialog.findViewById(ViewIds.root));

        // A null ratio clears any ratio from the layout, so it cannot override the 1 pixel height.
        constraintSet.setDimensionRatio(ViewIds.area, null);

        constraintSet.applyTo((ConstraintLayout) dialog.findViewById(ViewIds.root));

        return dialog;
    }

    @Override
    public void setupContent(Dialog dialog) {
        ConstraintLayout layout = (ConstraintLayout) dialog.findViewById(ViewIds.root);
        layout.setBackgroundColor(getBackgroundColor());


        // Zero width means match-constraints, so the content spans the root between the margins
        // while its height follows its own content.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                0
                , ConstraintLayout.LayoutParams.WRAP_CONTENT
        );

        params.leftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.ui_margin);
        params.rightMargin = getContext().getResources().getDimensionPixelSize(R.dimen.ui_margin);

        View contentView = buildContentView(getContext());
        contentView.setLayoutParams(params);

        // ConstraintSet needs a real id to link the view, so one is generated
        // only when the inflated view has none.
        if (contentView.getId() == View.NO_ID) {
            contentView.setId(ViewCompat.generateViewId());
        }

        layout.addView(contentView);

        ConstraintSet cs = new ConstraintSet();

        cs.clone(layout);

        cs.connect(contentView.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        cs.connect(contentView.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        cs.connect(contentView.getId(), ConstraintSet.TOP, ViewIds.separator, ConstraintSet.BOTTOM);
        cs.connect(contentView.getId(), ConstraintSet.BOTTOM, ViewIds.button_ok, ConstraintSet.TOP);
        // These reverse links replace the separator's bottom and the OK button's top anchors, so
        // the three views stack in that order.
        cs.connect(ViewIds.separator, ConstraintSet.BOTTOM, contentView.getId(), ConstraintSet.TOP);
        cs.connect(ViewIds.button_ok, ConstraintSet.TOP, contentView.getId(), ConstraintSet.BOTTOM);

        cs.applyTo(layout);

    }

    /**
     * Only color and typeface change; the text size stays as the layout sets it.
     */
    private static void applyTextStyle(AppCompatTextView view, int textColor, Typeface typeface) {
        view.setTypeface(typeface);
        view.setTextColor(textColor);
    }


}
