/*
 * Builds an alert dialog with a title and message from its arguments, plus an EditText and an OK
 * listener passed in through setters. The setters must run before the dialog is created, because
 * onCreateDialog reads both fields at that moment.
 */
package jp.gr.java_conf.tnk.misememo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

/**
 * Text input dialog: title, message and the caller's EditText, with OK and Cancel. The listener
 * and the EditText live only in fields, like the other dialogs here.
 */
public class EditTextDialog extends DialogFragment {
    private DialogInterface.OnClickListener positiveListener;
    private EditText editText;

    /**
     * Stores the title and message in the arguments bundle under "title" and "message", the keys
     * onCreateDialog reads back.
     */
    public static EditTextDialog newInstance(String title, String message) {
        EditTextDialog dialog = new EditTextDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        this.positiveListener = listener;
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancel has a null listener, so it only dismisses the dialog; OK calls positiveListener,
        // or only dismisses if no listener was set.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setView(editText)
                .setPositiveButton(R.string.button_ok, positiveListener)
                .setNegativeButton(R.string.label_cancel, null)
                .create();
    }
}
