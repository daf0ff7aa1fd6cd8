package app.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A {@link DialogFragment} suitable for hosting dialog content.
 */
public class DialogHostFragment extends DialogFragment {

    /**
     * None of the three fields is saved in the Bundle, so each must be set again on any new
     * instance.
     */
    private DialogFactory dialogFactory;
    private StartListener startListener;
    private DestroyListener destroyListener;

    /**
     * The superclass step runs first, then the start listener if one is set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (startListener == null) {
            return;
        }

        startListener.onStart();
    }

    /**
     * dismiss() runs before super.onPause(), and the destroy listener is told last, after both.
     */
    @Override
    public void onPause() {
        dismiss();
        super.onPause();

        if (destroyListener == null) {
            return;
        }

        destroyListener.onDestroy();
    }

    public void setDialogFactory(DialogFactory dialogFactory) {
        this.dialogFactory = dialogFactory;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Without a factory, the stock DialogFragment dialog is used. Otherwise every call builds a
     * new Dialog through the factory.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (dialogFactory == null) {
            return super.onCreateDialog(savedInstanceState);
        } else {
            return dialogFactory.create();
        }
    }

    public interface StartListener {
        void onStart();
    }

    public interface DestroyListener {
        void onDestroy();
    }

    public interface DialogFactory {
        Dialog create();
    }

}
