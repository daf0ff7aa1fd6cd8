/*
 * Binds a switch preference to the toggle found by the switch_widget id in its layout, syncing the
 * toggle with the stored state and routing user flips through the preference's change listener. A
 * flip that the change listener refuses is undone on the toggle, and an accepted one is saved with
 * setChecked.
 */
package net.zennedor.app.scarlettmusician.settings;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.Switch;

import net.zennedor.app.scarlettmusician.R;

public class MySwitchPreference extends SwitchPreference {

    /**
     * One listener instance, reattached to the toggle on each bind.
     */
    private final MySwitchPreference.CheckedChangeListener listener = new MySwitchPreference.CheckedChangeListener();

    public MySwitchPreference(final Context context, final AttributeSet attrs, final int
            defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MySwitchPreference(final Context context, final AttributeSet attrs, final int
            defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MySwitchPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MySwitchPreference(final Context context) {
        super(context);
    }

    @Override
    public void onBindView(final View view) {
        final View toggleView = view.findViewById(R.id.switch_widget);

        // Any Checkable view gets the stored state, but on/off texts and the listener are set only
        // on a Switch.
        if (toggleView != null && toggleView instanceof Checkable) {
            final boolean isSwitchView = toggleView instanceof Switch;

            // Detach the listener so restoring the checked state does not trigger it
            if (isSwitchView) {
                ((Switch) toggleView).setOnCheckedChangeListener(null);
            }

            ((Checkable) toggleView).setChecked(isChecked());

            if (isSwitchView) {
                final Switch switchView = (Switch) toggleView;
                switchView.setTextOn(getSwitchTextOn());
                switchView.setTextOff(getSwitchTextOff());
                switchView.setOnCheckedChangeListener(listener);
            }
        }

        // The superclass bind runs after the toggle has been set up.
        super.onBindView(view);
    }

    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // callChangeListener returns false when the preference's listener rejects the new
            // state; the toggle is then flipped back, and this listener sees that flip too.
            if (!callChangeListener(isChecked)) {
                buttonView.setChecked(!isChecked);
            } else {
                MySwitchPreference.this.setChecked(isChecked);
            }
        }

    }
}
