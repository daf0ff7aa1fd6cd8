package net.zennedor.app.scarlettmusician;

import android.app.Activity;
import android.app.Dialog;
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

/**
 * A Java Android dialog who carries a list of set list items with a name.
 */
public class SetListDialog<T extends NamedItem> extends DialogFragment {

    //region Interfaces

    public interface OnItemSelectedListener<T extends NamedItem> {
        /**
         * Called when an item is selected from the list.
         *
         * @param selectedItem The selected item.
         */
        void onItemSelected(T selectedItem);
    }

    /**
     * Receives the dialog's own list object, which is the same one passed to setItems.
     */
    public interface OnListChangedListener<T extends NamedItem> {
        /**
         * Called with the current list of items when the dialog is dismissed.
         *
         * @param items The new list of items.
         */
        void onListChanged(ArrayList<T> items);
    }

    //endregion

    //region Fields

    private LinearLayout itemsLayout;
    private TextView emptyView;
    private EditText nameInput;

    private Toast toast;

    private View selectedItemView;

    /**
     * Both listeners may stay null; each use checks for that.
     */
    private OnItemSelectedListener<T> itemSelectedListener = null;
    private OnListChangedListener<T> listChangedListener = null;

    private String title = "";
    private ArrayList<T> items = new ArrayList<>();

    /**
     * Must be set before saving. Each save adds a renamed copy of this object to the list.
     */
    private T selectedItem;

    //endregion

    //region Private methods

    /**
     * Selects an item and closes the dialog.
     *
     * @param item The item on which to select,
     */
    private void selectItem(T item) {
        // Without a selection listener, tapping a row does nothing and the dialog stays open.
        if (itemSelectedListener == null) {
            return;
        }
        // The listener runs before dismiss.
        itemSelectedListener.onItemSelected(item);
        dismiss();
    }

    /**
     * Checks to see if a given string is not empty.
     *
     * @param value The value of the string to check.
     * @return True if the string is not empty, false otherwise.
     */
    private static boolean isNotEmpty(String value) {
        // Whitespace-only names count as non-empty. A null value throws.
        return !value.isEmpty();
    }

    /**
     * Refreshes the list view so that it properly represents the current list of items.
     */
    private void refreshList() {
        // Rebuilds every row from items, so any delete button that was showing is hidden again.
        itemsLayout.removeAllViews();
        for (T obj : items) {
            itemsLayout.addView(createItemView(obj));
        }

        if (items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the object with the name in the name input field.
     * This adds the object into the set list.
     */
    private void saveNewItem() {
        // Cancels the previous message so toasts do not queue up.
        if (toast != null)
            toast.cancel();

        if (getContext() == null) {
            return;
        }

        String name = nameInput.getText().toString();

        // The empty check comes before the duplicate check. Duplicates are matched exactly and
        // case-sensitively.
        if (!isNotEmpty(name)) {
            toast = Toast.makeText(getContext(), R.string.set_list_name_empty, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        if (!isNameAvailable(name)) {
            String longToast = String.format(Locale.getDefault(),
                    getContext().getString(R.string.set_list_name_exists), nameInput.getText().toString());
            toast = Toast.makeText(getContext(), longToast, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        // Reached only with a non-empty name not already used in the list. A copy is added, so a
        // second save in the same dialog leaves the first entry and its name as they are.
        T item = (T) selectedItem.copy();
        item.setName(name);
        items.add(item);

        refreshList();

        // Clear the name input field
        nameInput.getText().clear();

        // Release focus on name input field to dismiss keyboard
        nameInput.clearFocus();
        // The keyboard is hidden only when the input method service is available.
        InputMethodManager imm = (InputMethodManager)
                nameInput.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
    }

    //endregion

    //region Overridden methods

    @Override
    public void onPause() {
        // Dismiss the dialog along with this lifecycle step
        dismiss();
        super.onPause();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getContext() == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_setlist);

        itemsLayout = dialog.findViewById(R.id.list);
        emptyView = dialog.findViewById(R.id.prompt);
        TextView titleView = dialog.findViewById(R.id.title);
        titleView.setText(title);

        // Needs itemsLayout and emptyView, which are looked up above.
        refreshList();
        bindCloseButton(dialog);
        bindNameInput(dialog);
        bindSaveButton(dialog);

        return dialog;
    }

    @Override
    public void dismiss() {
        // Runs on every call. onPause, the close button and selectItem all call this, so the listener
        // can receive the same list more than once.
        if (listChangedListener != null) {
            listChangedListener.onListChanged(items);
        }

        super.dismiss();
    }

    //endregion

    //region Public methods

    /**
     * Adds listener for item selection events.
     *
     * @param listener The listener.
     */
    public void setOnItemSelectedListener(OnItemSelectedListener<T> listener) {
        this.itemSelectedListener = listener;
    }

    /**
     * Sets the title at the top of the dialog.
     *
     * @param title The new title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Adds listener for list change events.
     *
     * @param listener The listener.
     */
    public void setOnListChangedListener(OnListChangedListener<T> listener) {
        this.listChangedListener = listener;
    }
    /**
     * Sets the object which will be added to the set list on name input.
     *
     * @param obj The object.
     */
    public void setSelectedItem(T obj) {
        // The same object is copied for each save.
        this.selectedItem = obj;
    }

    /**
     * Removes an item from the list.
     *
     * @param item The item.
     */
    private void removeItem(T item) {
        // Removes the first element equal to item.
        items.remove(item);
        refreshList();
    }

    /**
     * Creates the view of the item.
     *
     * @param item The item
     * @return The created view.
     */
    private View createItemView(T item) {
        if (getContext() == null) {
            return null;
        }

        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.layout_setlist_item,
                itemsLayout,
                false);

        String name = item.getName();

        TextView nameView = view.findViewById(R.id.name);
        nameView.setText(name);

        View deleteButton = view.findViewById(R.id.delete_button);

        // Delete buttons start scaled to zero. A long press scales one in.
        deleteButton.setScaleX(0f);
        deleteButton.setScaleY(0f);
        view.findViewById(R.id.delete_button).setScaleX(0f);

        view.setOnClickListener(v -> selectItem(item));

        view.setOnLongClickListener(v -> showDeleteButton(v, item));

        return view;
    }

    /**
     * Checks to see if the given name is not yet used in the set list.
     *
     * @param name The object name.
     * @return True if no object in the set list has that name, false if otherwise.
     */
    private boolean isNameAvailable(String name) {
        // Exact match. Every item must return a non-null name.
        for (T obj :
                items) {
            if (obj.getName().equals(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Populate the list with items.
     *
     * @param items The list of items.
     */
    public void setItems(ArrayList<T> items) {
        // Stores the caller's list, which the dialog then edits in place. Call before onCreateDialog runs,
        // since it fills the rows.
        this.items = items;
    }

    /**
     * Displays the dialog.
     *
     * @param fragmentManager Fragment manager
     */
    public void show(FragmentManager fragmentManager) {
        super.showNow(fragmentManager, "save_dialogue");
        // showNow creates the dialog at once; the window layout is applied only when there is one.
        if (getDialog() == null) {
            return;
        }
        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }
        window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    //endregion

    //region Binders

    private void bindCloseButton(Dialog dialog) {
        dialog.findViewById(R.id.close_button).setOnClickListener(view -> dismiss());
    }

    private void bindNameInput(Dialog dialog) {
        nameInput = dialog.findViewById(R.id.name_input);
    }

    private void bindSaveButton(Dialog dialog) {
        dialog.findViewById(R.id.save_button).setOnClickListener(view -> saveNewItem());
    }

    //endregion

    //region Input 'event' handlers

    /**
     * Shows the delete button on a selected item when the long-press event is detected on the item.
     *
     * @param view The item view.
     * @param item The item.
     * @return True if the long-press was consumed.
     */
    private boolean showDeleteButton(View view, T item) {
        if (getContext() == null) {
            return false;
        }

        int animTime = getContext().getResources().getInteger(R.integer.animation_time);

        // Only one delete button is shown at a time. The previous one scales out and loses its
        // click handler first.
        if (selectedItemView != null) {
            selectedItemView.findViewById(R.id.delete_button)
                    .animate()
                    .scaleX(0f)
                    .scaleY(0f)
                    .setDuration(animTime)
                    .setInterpolator(new AccelerateInterpolator())
                    .start();
            selectedItemView.findViewById(R.id.delete_button).setOnClickListener(null);
        }

        View deleteButton = view.findViewById(R.id.delete_button);
        deleteButton
                .animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(animTime)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        // Deletes this row's item and rebuilds the list.
        deleteButton.setOnClickListener(v -> removeItem(item));

        selectedItemView = view;

        // Returning true consumes the long press, so the row's click handler does not also fire.
        return true;
    }

    //endregion
}
