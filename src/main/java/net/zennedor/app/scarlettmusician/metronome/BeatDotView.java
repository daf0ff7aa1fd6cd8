/*
 * Shows one metronome beat as a tinted circle with its sub-beat count on top, and lets the user
 * edit that beat in a dialog. Tapping the dot opens the dialog, which is filled from the bound
 * BeatObject: a title with the beat number, a radio group for accent, normal or mute, a number
 * picker for 1 to 12 sub-beats, and a checkbox per sub-beat. Moving the picker keeps the state
 * list and the checkbox list the same length as its value. OK writes everything back into the
 * BeatObject, calls the update listener and redraws the dot, while cancel closes the dialog
 * without touching the object.
 */
package net.zennedor.app.scarlettmusician.metronome;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;
import java.util.Locale;

import net.zennedor.app.scarlettmusician.R;
import net.zennedor.app.scarlettmusician.ThemeUtils;

public class BeatDotView extends RelativeLayout {
    private AppCompatImageView dotView;
    private TextView dotLabel;
    /**
     * Starts as a fresh BeatObject from init and is replaced by bindBeat; the dialog reads and
     * writes this object in place.
     */
    private BeatObject beatObject;
    private Context context;
    /**
     * May stay null; it is called only after OK has written the dialog's values.
     */
    private OnUpdateListener updateListener;

    public interface OnUpdateListener {
        void onUpdate();
    }

    public BeatDotView(Context context) {
        this(context, null);
    }

    public BeatDotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        beatObject = new BeatObject();

        int dotSize = context.getResources().getDimensionPixelSize(R.dimen.metronome_dot_size);
        final int margin = getContext().getResources().getDimensionPixelSize(R.dimen.ui_margin);

        AppCompatImageView circleImage = new AppCompatImageView(context);
        TextView labelText = new TextView(context);

        // LinearLayout params mean the parent is expected to be a LinearLayout, and the weight of
        // 1 lets the dot share that layout's spare space with its siblings.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dotSize, dotSize, 1);
        layoutParams.setMargins(0, margin, 0, margin);

        setLayoutParams(layoutParams);

        LayoutParams circleParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        circleParams.addRule(CENTER_IN_PARENT);
        circleImage.setLayoutParams(circleParams);
        circleImage.setId(ThemeUtils.generateViewId());
        circleImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.circle, null));

        // SRC_IN keeps the circle's shape and replaces its colour with whatever tint updateDot
        // sets.
        ImageViewCompat.setImageTintMode(circleImage, PorterDuff.Mode.SRC_IN);

        LayoutParams labelParams = new LayoutParams(dotSize, dotSize);
        labelParams.addRule(CENTER_IN_PARENT);
        labelText.setLayoutParams(labelParams);
        labelText.setGravity(Gravity.CENTER);
        labelText.setBackgroundColor(Color.TRANSPARENT);
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                ThemeUtils.getLocalisedResources(context).getDimensionPixelSize(R.dimen.metronome_dot_text_size));
        labelText.setTextColor(ThemeUtils.getThemeAttributeValue(R.attr.colourToolbarText, context));
        // Shows the default object's count until bindBeat or updateDot replaces it.
        labelText.setText(String.format(Locale.ENGLISH, "%d", beatObject.getSubBeats()));
        labelText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        labelText.setIncludeFontPadding(false);
        // Uniform auto-size lets the number scale within the fixed dotSize square the label was
        // given.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(labelText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);

        addView(circleImage);
        addView(labelText);

        // The dismiss handler in showBeatDialog installs this same listener again.
        setOnClickListener(view -> showBeatDialog());

        dotView = circleImage;
        dotLabel = labelText;
    }

    private void showBeatDialog() {
        // Removing the click listener stops a second tap from stacking another dialog. The dismiss
        // listener set at the end restores it, whether the dialog is closed by OK, by cancel or
        // from outside.
        setOnClickListener(null);

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_metronome_beat);

        final TextView okButton = dialog.findViewById(R.id.button_ok);
        final TextView cancelButton = dialog.findViewById(R.id.button_cancel);
        final RadioGroup radioGroup = dialog.findViewById(R.id.metronome_dialog_radio_group);
        final NumberPicker beatPicker = dialog.findViewById(R.id.picker);
        final LinearLayout patternList = dialog.findViewById(R.id.pattern_list);
        final TextView titleText = dialog.findViewById(R.id.title);

        // setupPicker must run before setupPatternList, because syncPatternViews reads
        // beatPicker's value to know how many checkboxes to build.
        setDialogTitle(titleText);
        checkRadio(radioGroup);
        setupPicker(beatPicker);
        setupPatternList(patternList);

        // Reads the checkboxes, not patternStates: toggling a box never updates the list, which
        // only supplies starting ticks and the count. After each sync its size equals both the
        // picker value and the child count, so index i covers each sub-beat once.
        okButton.setOnClickListener(view -> {
            beatObject.setSubBeats(beatPicker.getValue());
            for (int i = 0; i < patternStates.size(); i++) {
                AppCompatCheckBox currentCheckBox = (AppCompatCheckBox) patternList.getChildAt(i);
                beatObject.setSubBeatAccent(i, currentCheckBox.isChecked());
            }

            // The listener runs only after every field has been written and before updateDot, so
            // the owner sees the finished object.
            applyRadioSelection(radioGroup);
            dialog.dismiss();

            if (updateListener != null)
                updateListener.onUpdate();

            updateDot();
        });

        cancelButton.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
        fitDialogToScreen(dialog);

        dialog.setOnDismissListener(dialog1 -> setOnClickListener(view -> showBeatDialog()));
    }

    public BeatObject getBeatObject() {
        return beatObject;
    }

    /**
     * Replaces the object created in init and redraws at once, and returns this so creation and
     * binding can be chained.
     */
    public BeatDotView bindBeat(BeatObject beatObject) {
        this.beatObject = beatObject;
        updateDot();
        return this;
    }

    /**
     * Muted overrides every other flag and hides the count. Otherwise the active and accented
     * flags pick one of four theme colours: active and accented gives colourDotAccentOn, for
     * example, and inactive and plain gives colourDotOff.
     */
    public void updateDot() {
        if (beatObject.getMuted()) {
            tintDot(dotView, R.attr.colourDotMute);
            dotLabel.setText("");
        } else {
            if (beatObject.getActive()) {
                if (beatObject.getAccented()) {
                    tintDot(dotView, R.attr.colourDotAccentOn);
                } else {
                    tintDot(dotView, R.attr.colourDotOn);
                }
            } else {
                if (beatObject.getAccented()) {
                    tintDot(dotView, R.attr.colourDotAccentOff);
                } else {
                    tintDot(dotView, R.attr.colourDotOff);
                }
            }

            dotLabel.setText(String.format(Locale.ENGLISH, "%d", beatObject.getSubBeats()));
        }
    }

    /**
     * Starting ticks for the open dialog's checkboxes, rebuilt from the BeatObject each time the
     * dialog opens.
     */
    private ArrayList<Boolean> patternStates;

    /**
     * Views of the dialog currently open, replaced each time showBeatDialog runs.
     */
    private NumberPicker beatPicker;
    private LinearLayout patternList;

    /**
     * Appends true entries or trims from the end to match the picker. For example, [true, false,
     * true] with the picker moved from 3 to 2 becomes [true, false], and moving back to 3 appends
     * true, so the dropped tick is not restored.
     */
    private void syncPatternStates() {
        while (patternStates.size() < beatPicker.getValue()) {
            // If the value of the numberPicker increases
            patternStates.add(true);
        }

        while (patternStates.size() > beatPicker.getValue()) {
            // If the value of the numberPicker decreases
            patternStates.remove(patternStates.size() - 1);
        }
    }

    /**
     * Each new box takes its tick from patternStates at its own index, so the list must already be
     * as long as the picker value. The first box gets the beat string and later ones the unit
     * string plus a 1-based number, so the third box gets the unit text followed by 3. Surplus
     * boxes are removed from the end, and the remaining boxes keep their ticks.
     */
    private void syncPatternViews() {
        final Context context = patternList.getContext();

        while (patternList.getChildCount() < beatPicker.getValue()) {
            String currentLabel;

            if (patternList.getChildCount() == 0) {
                currentLabel = context.getResources().getString(R.string.metronome_beat);
            } else {
                String label = patternList.getResources().getString(R.string.metronome_dialog_pattern_unit);
                String number = Integer.toString(patternList.getChildCount() + 1);
                currentLabel = label + " " + number;
            }

            final AppCompatCheckBox checkBox = new AppCompatCheckBox(context);
            checkBox.setTextColor(ThemeUtils.getThemeAttributeValue(R.attr.colourText, context));
            checkBox.setChecked(patternStates.get(patternList.getChildCount()));
            checkBox.setText(currentLabel);
            patternList.addView(checkBox);
        }

        while (patternList.getChildCount() > beatPicker.getValue()) {
            patternList.removeViewAt(patternList.getChildCount() - 1);
        }
    }

    private void refreshBeat() {
        // States come first because syncPatternViews reads patternStates at each new box's index,
        // and when the picker grows, reversing the calls would read past the list's end.
        syncPatternStates();
        syncPatternViews();
    }

    public void setOnUpdateListener(OnUpdateListener onUpdateListener) {
        updateListener = onUpdateListener;
    }

    /**
     * Resolves the colour attribute against the dot's theme and applies it as one tint for every
     * view state.
     */
    private void tintDot(AppCompatImageView dotView, int colourAttr) {
        ImageViewCompat.setImageTintList(dotView,
                ColorStateList.valueOf(ThemeUtils.getThemeAttributeValue(colourAttr, dotView.getContext())));
    }

    /**
     * Portrait stretches the window to full width and landscape to full height; any other
     * orientation value leaves the copied attributes as they were.
     */
    private void fitDialogToScreen(Dialog dialog) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());

        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        } else if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.width = LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        }

        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Each option sets both flags, so after OK accent and mute are never both true. With no button
     * checked the id matches no case and the flags stay as they were.
     */
    private void applyRadioSelection(RadioGroup radioGroup) {
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.metronome_dialog_radio_accent:
                beatObject.setAccented(true);
                beatObject.setMuted(false);
                break;
            case R.id.metronome_dialog_radio_normal:
                beatObject.setAccented(false);
                beatObject.setMuted(false);
                break;
            case R.id.metronome_dialog_radio_mute:
                beatObject.setAccented(false);
                beatObject.setMuted(true);
                break;
        }
    }

    /**
     * Formats the beat number with the locale returned by ThemeUtils.getLocale.
     */
    private void setDialogTitle(TextView titleText) {
        final String titleFormat = context.getString(R.string.metronome_dialog_title_format);
        titleText.setText(String.format(ThemeUtils.getLocale(context), titleFormat,
                beatObject.getBeatNumber()));
    }

    /**
     * Accent is tested first, so an object carrying both flags opens with the accent option
     * selected.
     */
    private void checkRadio(RadioGroup radioGroup) {
        if (beatObject.getAccented()) {
            radioGroup.check(R.id.metronome_dialog_radio_accent);
        } else if (beatObject.getMuted()) {
            radioGroup.check(R.id.metronome_dialog_radio_mute);
        } else {
            radioGroup.check(R.id.metronome_dialog_radio_normal);
        }
    }

    /**
     * Allows 1 to 12 sub-beats with no wrap from 12 back to 1, and every value change resizes the
     * pattern list through refreshBeat.
     */
    private void setupPicker(NumberPicker numberPicker) {
        beatPicker = numberPicker;
        beatPicker.setMinValue(1);
        beatPicker.setMaxValue(12);
        beatPicker.setWrapSelectorWheel(false);
        beatPicker.setValue(beatObject.getSubBeats());
        beatPicker.setOnValueChangedListener((picker, oldVal, newVal) -> refreshBeat());

        ThemeUtils.setPickerColour(numberPicker,
                ThemeUtils.getThemeAttributeValue(R.attr.colourText, getContext()));
    }

    /**
     * Copies each sub-beat's accent flag into a new patternStates list, one entry per sub-beat,
     * then builds the matching checkboxes.
     */
    private void setupPatternList(LinearLayout linearLayout) {
        patternList = linearLayout;

        patternStates = new ArrayList<>();
        for (int i = 0; i < beatObject.getSubBeats(); i++) {
            patternStates.add(beatObject.isSubBeatAccented(i));
        }

        syncPatternViews();
    }
}
