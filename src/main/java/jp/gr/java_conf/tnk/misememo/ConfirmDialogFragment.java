/*
 * Builds a confirmation dialog that cannot be cancelled, with its buttons chosen by Bundle
 * arguments. Each static factory stores a title, a message, a neutral label and two flags in the
 * arguments. The caller then sets any listeners and shows the fragment, and onCreateDialog reads
 * those arguments to assemble an AlertDialog. Listeners live only in fields, not in the arguments,
 * so they must be set before the dialog is created.
 */
package jp.gr.java_conf.tnk.misememo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {

    /**
     * Handlers passed to the builder in onCreateDialog; a null handler means the button just
     * closes the dialog.
     */
    private DialogInterface.OnClickListener positiveListener = null;
    private DialogInterface.OnClickListener negativeListener = null;
    private DialogInterface.OnClickListener neutralListener = null;

    /**
     * Argument keys: NEGATIVEENABLE decides whether a No button exists, and CHECKEDMARK decides
     * whether that button calls negativeListener.
     */
    private final static String TITLE = "t";
    private final static String MESSAGE = "m";
    private final static String NEUTRALLABEL = "n";
    private final static String CHECKEDMARK = "cm";
    private final static String NEGATIVEENABLE = "ec";

    /**
     * Gives only an OK button, because the neutral label is empty and No is disabled, so any
     * negative or neutral listener set later is never used.
     */
    public static ConfirmDialogFragment newAlert(String title,
                                                 String message ) {

        ConfirmDialogFragment instance = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(NEUTRALLABEL, "");
        args.putBoolean(CHECKEDMARK, false);
        args.putBoolean(NEGATIVEENABLE, false);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Gives OK, No and a neutral button labelled with neutral; CHECKEDMARK is false, so No gets an
     * empty handler rather than negativeListener.
     */
    public static ConfirmDialogFragment newWithNeutral(String title,
                                                       String message,
                                                       String neutral) {

        ConfirmDialogFragment instance = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(NEUTRALLABEL, neutral);
        args.putBoolean(CHECKEDMARK, false);
        args.putBoolean(NEGATIVEENABLE, true);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Gives OK and No with no neutral button; checked picks negativeListener (true) or an empty
     * handler (false) for No.
     */
    public static ConfirmDialogFragment newWithCheckbox(String title,
                                                        String message,
                                                        boolean checked) {

        ConfirmDialogFragment instance = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(NEUTRALLABEL, "");
        args.putBoolean(CHECKEDMARK, checked);
        args.putBoolean(NEGATIVEENABLE, true);
        instance.setArguments(args);
        return instance;
    }

    /**
     * No is always present, checked routes it to negativeListener, and a null or empty neutral
     * hides the neutral button.
     */
    public static ConfirmDialogFragment newFull(String title,
                                                String message,
                                                boolean checked,
                                                String neutral ) {

        ConfirmDialogFragment instance = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(NEUTRALLABEL, neutral);
        args.putBoolean(CHECKEDMARK, checked);
        args.putBoolean(NEGATIVEENABLE, true);
        instance.setArguments(args);
        return instance;
    }

    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        this.positiveListener = listener;
    }

    public void setNegativeListener(DialogInterface.OnClickListener listener) {
        this.negativeListener = listener;
    }

    public void setNeutralListener(DialogInterface.OnClickListener listener) {
        this.neutralListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // getArguments() is used without a null check, so the fragment must come from one of the
        // factories above.
        String title = getArguments().getString(TITLE);
        String message = getArguments().getString(MESSAGE);
        String neutralLabel = getArguments().getString(NEUTRALLABEL);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A null or empty title leaves the dialog untitled.
        if (! TextUtils.isEmpty(title)) builder.setTitle(title);

        builder
                .setMessage(message)
                .setPositiveButton(getString(R.string.button_ok), positiveListener);

        // Example: newWithCheckbox(t, m, false) gives OK plus a No that only closes the dialog,
        // while newFull(t, m, true, "Later") gives OK, a No that calls negativeListener, and Later
        // calling neutralListener.
        if (getArguments().getBoolean(NEGATIVEENABLE)) {
            if (getArguments().getBoolean(CHECKEDMARK)) {
                builder.setNegativeButton(getString(R.string.title_no), negativeListener);
            } else {
                builder.setNegativeButton(getString(R.string.title_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // not implementation
                    }
                });
            }
        }

        if (!TextUtils.isEmpty(neutralLabel)) {
            builder.setNeutralButton(neutralLabel, neutralListener);
        }

        // Back presses and outside touches cannot dismiss the dialog, so it ends only through one
        // of its buttons.
        this.setCancelable(false);

        return builder.create();
    }

}
