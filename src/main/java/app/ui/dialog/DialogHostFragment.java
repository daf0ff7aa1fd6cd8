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
    private DestroyListener destroyListener;
    private PauseListener pauseListener;

    /**
     * The superclass step runs first, then the destroy listener if one is set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (destroyListener == null) {
            return;
        }

        destroyListener.onDestroy();
    }

    /**
     * dismiss() runs before super.onPause(), and the pause listener is told last, after both.
     */
    @Override
    public void onPause() {
        dismiss();
        super.onPause();

        if (pauseListener == null) {
            return;
        }

        pauseListener.onPause();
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

    public interface DestroyListener {
        void onDestroy();
    }

    public interface PauseListener {
        void onPause();
    }

    public interface DialogFactory {
        Dialog create();
    }

}
