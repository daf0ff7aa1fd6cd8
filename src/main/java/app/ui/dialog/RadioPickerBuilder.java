/*
 * Builds a radio-button picker. createContentView inflates R.layout.dialog_radio_picker, adds one
 * AppCompatRadioButton per item to the radio group, checks the item at selectedIndex, and sets a
 * first-layout listener that scrolls that item into view. A click on a button stores its position
 * as selectedIndex, which getSelectedValue returns when OK is pressed. Items must be set before
 * show(), and selectedIndex must lie in 0..items.length-1.
 */
package app.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;

import java.util.ArrayList;

import net.zennedor.app.scarlettmusician.R;

/**
 * Builds a dialog that lets the user pick one of several items with radio buttons.
 */
public class RadioPickerBuilder extends ActionDialogBuilder<RadioPickerBuilder> {

    /**
     * Must be non-null when the content is built, because setupItems loops over it directly.
     */
    private CharSequence[] items;
    /**
     * Starts at the first item and changes on each button click.
     */
    private int selectedIndex = 0;
    /**
     * Holds the buttons in item order, so indexOf turns a clicked view into its item position.
     */
    private ArrayList<View> itemViews;
    private RadioGroup radioGroup;
    private ScrollView scrollView;
    private int tintColor = Color.BLACK;

    public RadioPickerBuilder(Context context) {
        super(context);
    }

    /**
     * getY gives the button's top within the radio group, which is only known after layout.
     */
    private void scrollToItem(int position) {

        int itemTop = (int)radioGroup.getChildAt(position).getY();

        scrollView.scrollTo(0
                , itemTop //How far down we want to scroll.
        );

    }

    public RadioPickerBuilder setTintColor(int tintColor) {

        this.tintColor = tintColor;

        return this;
    }

    /**
     * An index outside the item range makes itemViews.get throw IndexOutOfBoundsException in
     * setupItems.
     */
    public RadioPickerBuilder setSelectedIndex(int selectedIndex) {

        this.selectedIndex = selectedIndex;

        return this;
    }

    @SuppressLint("InflateParams")
    @Override
    public View createContentView(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);

        View contentView = inflater.inflate(R.layout.dialog_radio_picker, null);

        setupItems(contentView);

        // DialogBuilder calls this listener from the first global layout pass.
        // Child positions are known by then, so the selected item can be scrolled into view.
        setFirstLayoutListener(new FirstLayoutListener() {
            @Override
            public void onFirstLayout() {
                scrollToItem(getSelectedValue());
            }
        });

        return contentView;
    }

    public RadioPickerBuilder setItems(CharSequence[] items) {

        this.items = items;

        return this;
    }

    @Override
    public int getSelectedValue() {
        return selectedIndex;
    }

    private void setupItems(View contentView) {
        // A new list on every build keeps positions from matching buttons of an earlier build.
        itemViews = new ArrayList<>();

        scrollView = (ScrollView) contentView.findViewById(ViewIds.scroll);

        radioGroup = (RadioGroup) contentView.findViewById(ViewIds.radio_group);

        for (CharSequence i : items) {

            View itemView = createRadioButton(i.toString());

            radioGroup.addView(itemView);

            itemViews.add(itemView);
        }

        // check() works by id, which createRadioButton set before each button was added.
        radioGroup.check(itemViews.get(selectedIndex).getId());
    }

    private View createRadioButton(String title) {

        RadioButton radioButton = new AppCompatRadioButton(
                getContext()
        );

        radioButton.setTextColor(getTextColor());
        // Pixel units match getButtonTextSize, which already holds pixels.
        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getButtonTextSize());
        radioButton.setTypeface(getTypeface());
        radioButton.setText(title);

        // SRC_IN tints the radio circle in tintColor.
        CompoundButtonCompat.setButtonTintMode(radioButton, PorterDuff.Mode.SRC_IN);
        CompoundButtonCompat.setButtonTintList(radioButton, ColorStateList.valueOf(tintColor));

        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index comes from itemViews, not from the group's checked id; for example,
                // clicking the third button stores 2.
                selectedIndex = itemViews.indexOf(v);
            }
        });

        // The id is set before the button joins the group, so check() can find it.
        radioButton.setId(ViewCompat.generateViewId());

        return radioButton;
    }


}
