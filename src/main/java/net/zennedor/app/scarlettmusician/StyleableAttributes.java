package net.zennedor.app.scarlettmusician;

/**
 * The attribute arrays read by NumberPickerPreference and ScarlettNumberPicker
 * (res/values/attrs_dialogs.xml). The attrs are declared in index order, which aapt keeps as
 * ascending ids, so each index names the attribute the readers mean.
 */
public final class StyleableAttributes {
    public static final int[] NumberPickerPreference = R.styleable.NumberPickerPreference;
    public static final int[] ScarlettNumberPicker = R.styleable.ScarlettNumberPicker;
}
