/*
 * Shows the saved metronome presets of a SetListStore as rows, and lets the user save the current
 * preset under a new name, tap a row to select it, or long-press a row to reveal its delete
 * button. onCreateDialog creates the store and the views. Each add or delete changes only the
 * store's in-memory list and then rebuilds every row through refreshList. dismiss writes the store
 * to preferences and then notifies the dismiss listener. setSetList must be called before the save
 * button is used, because the new preset copies its tempo, time signature and beats from that
 * preset.
 */
package net.zennedor.app.scarlettmusician.metronome;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Locale;

import net.zennedor.app.scarlettmusician.R;

public class SetListDialogFragment extends DialogFragment {

    private LinearLayout listContainer;
    private TextView emptyPrompt;
    private EditText nameInput;
    /**
     * The row whose delete button is currently grown. showDeleteButton shrinks it before growing
     * another, so at most one delete button is shown at a time.
     */
    private View selectedItem;

    /**
     * Source preset for saveSetList, which copies its tempo, time signature and beats when the
     * save button is pressed.
     */
    private MetronomePreset setList;

    private SetListStore store;

    private SelectListener selectListener = null;

    private DismissListener dismissListener = null;

    /**
     * Kept so the next save attempt can cancel a message still on screen instead of queuing
     * another behind it.
     */
    private Toast toast;

    private void bindSaveButton(Dialog dialog) {
        dialog.findViewById(R.id.save_button).setOnClickListener(v -> saveSetList());
    }

    /**
     * With no select listener a tap does nothing. With one, dismiss runs right after onSelect, which
     * saves the store and notifies the dismiss listener.
     */
    private void notifySelected(MetronomePreset preset) {
        if (selectListener == null)
            return;
        selectListener.onSelect(preset);
        dismiss();
    }

    private void refreshList() {
        // Every row is rebuilt from the store, in store order, so rows are never patched in place
        // and each new row starts with its delete button hidden.
        listContainer.removeAllViews();
        for (int i = 0; i < store.size(); i++)
            listContainer.addView(createItemView(store.getSetList(i)));

        if (store.size() == 0)
            emptyPrompt.setVisibility(View.VISIBLE);
        else
            emptyPrompt.setVisibility(View.GONE);
    }

    private void saveSetList() {
        if (toast != null)
            toast.cancel();

        if (getContext() == null)
            return;

        // isNameValid rejects only the empty string, so a name made only of spaces passes.
        if (!isNameValid(nameInput.getText().toString())) {
            toast = Toast.makeText(getContext(), R.string.set_list_name_empty, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        if (!isNameUnique(nameInput.getText().toString())) {
            // The resource string is used as the format pattern, with the typed name as its
            // argument.
            String message = String.format(
                    Locale.getDefault(),
                    getContext().getString(R.string.set_list_name_exists),
                    nameInput.getText().toString()
            );

            toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        if (!isNameValid(nameInput.getText().toString()))
            return;

        // The new preset gets the typed name, plus the tempo, the time signature and a clone of
        // the beats list that setList holds at the moment of saving.
        MetronomePreset preset = new MetronomePreset();
        preset.setName(nameInput.getText().toString());
        preset.setTempo(setList.getTempo());
        preset.setTimeSignature(setList.getTimeSignature());
        preset.setBeats((ArrayList<BeatObject>) setList.getBeats().clone());

        // This only changes the in-memory list. It is written to preferences when dismiss calls
        // store.save.
        store.addSetList(preset);
        refreshList();

        // After a successful save the field is emptied and the keyboard hidden. If no
        // InputMethodManager is available, the keyboard is left as it is.
        nameInput.getText().clear();
        nameInput.clearFocus();
        InputMethodManager imm = (InputMethodManager) nameInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null)
            return;
        imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
    }

    /**
     * dismiss runs before super.onPause, so the store is saved and the dismiss listener is called
     * here as well.
     */
    @Override
    public void onPause() {
        dismiss();
        super.onPause();
    }

    public void setSetList(MetronomePreset setList) {
        this.setList = setList;
    }

    /**
     * Creates the set list dialog
     *
     * @param savedInstanceState    The saved state of the fragment
     * @return                      The dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getContext() == null)
            return super.onCreateDialog(savedInstanceState);

        Dialog dialog = new Dialog(getContext());
        // Android requires this before setContentView, so the order of these two calls matters.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_setlist);

        // The store is created and loaded here. It stays null until this method runs, and dismiss
        // dereferences it.
        store = new SetListStore(getContext());

        // These views exist only once setContentView has run, and refreshList below needs both of
        // them.
        listContainer = dialog.findViewById(R.id.list);
        emptyPrompt = dialog.findViewById(R.id.prompt);

        TextView title = dialog.findViewById(R.id.title);
        title.setText(R.string.set_list_title);

        refreshList();

        bindCloseButton(dialog);
        bindNameInput(dialog);
        bindSaveButton(dialog);

        return dialog;
    }

    @Override
    public void dismiss() {
        store.save();
        if (dismissListener != null)
            dismissListener.onDismiss();
        super.dismiss();
    }

    private void bindNameInput(Dialog dialog) { nameInput = dialog.findViewById(R.id.name_input); }

    public void setSelectListener(SelectListener listener) { selectListener = listener; }

    private View createItemView(MetronomePreset preset) {
        if (getContext() == null)
            return null;
        // Inflated with the list as parent for its layout params but not attached; refreshList
        // adds it.
        View newItem = LayoutInflater.from(getContext()).inflate(R.layout.layout_setlist_item, listContainer, false);
        // Builds two lines: the name, then beats and tempo. For a preset named Warmup with time
        // signature 4 and tempo 120, the second line is 4, the beats suffix, a dash, 120 and the
        // bpm suffix. Locale.ENGLISH keeps the digits Western whatever the device locale.
        String name = String.format(
                Locale.ENGLISH,
                "%s\n%d %s - %d %s",
                preset.getName(),
                preset.getTimeSignature(),
                getContext().getString(R.string.metronome_beats_suffix),
                preset.getTempo(),
                getContext().getString(R.string.metronome_bpm_suffix)
        );
        ((TextView) newItem.findViewById(R.id.name)).setText(name);

        View deleteIcon = newItem.findViewById(R.id.delete_button);
        // Starts fully shrunk, so the button is not seen until a long press grows it.
        deleteIcon.setScaleX(0f);
        deleteIcon.setScaleY(0f);

        newItem.findViewById(R.id.delete_button).setScaleX(0f);

        // A tap selects the preset. A long press reveals the delete button and consumes the press
        // when showDeleteButton returns true.
        newItem.setOnClickListener(v -> notifySelected(preset));

        newItem.setOnLongClickListener(v -> showDeleteButton(v, preset));

        return newItem;
    }

    public void setDismissListener(DismissListener dismissListener) { this.dismissListener = dismissListener; }

    private void bindCloseButton(Dialog dialog) {
        dialog.findViewById(R.id.close_button).setOnClickListener(view -> dismiss());
    }

    /**
     * Like saving, a delete is persisted only when dismiss runs.
     */
    private void deleteSetList(MetronomePreset preset) {
        store.removeSetList(preset);
        refreshList();
    }

    private boolean isNameValid(String name) {
        return !name.isEmpty();
    }

    /**
     * Shows the dialog, resizing the height based on its contents.
     *
     * @param manager   The fragment manager
     */
    public void showDialog(FragmentManager manager) {
        // showNow runs the transaction at once, so onCreateDialog has already run and getDialog
        // returns the built dialog here.
        super.showNow(manager, "set_list_dialog");
        Window window = getDialog().getWindow();
        if (window == null)
            return;

        // Full width, with the height following the content.
        window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    /**
     * Returns false, leaving the press unconsumed, when getContext() is null. Otherwise it shrinks the
     * previous row's button and removes its click listener, then grows this row's button.
     */
    private boolean showDeleteButton(View item, MetronomePreset preset) {
        if (getContext() == null)
            return false;
        int animationTime = getContext().getResources().getInteger(R.integer.animation_time);

        // Shrinks the button of the previously selected row, so only one delete button is visible.
        if (selectedItem != null) {
            selectedItem.findViewById(R.id.delete_button)
                    .animate().scaleX(0f).scaleY(0f)
                    .setDuration(animationTime)
                    .setInterpolator(new AccelerateInterpolator())
                    .start();

            // Clearing the listener leaves only the grown button able to delete a preset.
            selectedItem.findViewById(R.id.delete_button).setOnClickListener(null);
        }

        View deleteIcon = item.findViewById(R.id.delete_button);
        deleteIcon.animate().scaleX(1f).scaleY(1f)
                .setDuration(animationTime)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        // The listener is bound only while this button is shown, and a tap on it deletes exactly
        // this row's preset.
        deleteIcon.setOnClickListener(view -> deleteSetList(preset));

        selectedItem = item;

        return true;
    }

    private boolean isNameUnique(String name) { return store.isNameAvailable(name); }

    /**
     * Called with the tapped preset just before the dialog dismisses itself.
     */
    public interface SelectListener {

        void onSelect(MetronomePreset preset);

    }

    /**
     * Called from dismiss after the store is saved and before the dialog closes.
     */
    public interface DismissListener {

        void onDismiss();

    }

}
