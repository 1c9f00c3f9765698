/*
 * Builds a multi-choice AlertDialog from values that the two static factories store in the
 * fragment's arguments, so the title, button labels, items and checked states are all read back
 * when onCreateDialog runs. The click listeners live in plain fields instead, and they only reach
 * the dialog if their setters are called before it is built; a fragment recreated from its
 * arguments starts with all four listeners null. Empty positive and negative labels fall back to
 * string resources, while an empty neutral label leaves that button out.
 */
package jp.gr.java_conf.tnk.misememo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

/**
 * Fragment-based wrapper for a multi-choice dialog with optional confirmation callbacks.
 */
public class MultiChoiceDialogFragment extends DialogFragment {

    private DialogInterface.OnMultiChoiceClickListener multiChoiceListener =
            null;

    private DialogInterface.OnClickListener positiveListener =
            null;

    private DialogInterface.OnClickListener negativeListener =
            null;

    private DialogInterface.OnClickListener neutralListener =
            null;

    /**
     * Public no-argument constructor, which the framework needs in order to recreate the fragment;
     * all setup goes through the arguments Bundle that the factories set.
     */
    public MultiChoiceDialogFragment() {
    }


    /**
     * positiveButton is the positive label. Null or empty positive and negative labels become
     * confirm and cancel; an empty neutral label omits that button.
     */
    public static MultiChoiceDialogFragment createWithButtons(String title,
                                                              String positiveButton,
                                                              String negativeButton,
                                                              String neutralButton,
                                                              String[] items,
                                                              boolean[] checkedItems) {

        MultiChoiceDialogFragment fragment = new MultiChoiceDialogFragment();
        Bundle args = new Bundle();
        // The keys written here must match the ones read back in onCreateDialog; a null label is
        // stored as it is and is later treated like an empty one.
        args.putString("title", title);
        args.putStringArray("items", items);
        args.putBooleanArray("checked_items", checkedItems);
        args.putString("posi", positiveButton);
        args.putString("nega", negativeButton);
        args.putString("neut", neutralButton);
        fragment.setArguments(args);
        return fragment;
    }

    public static MultiChoiceDialogFragment createMultiChoice(String title,
                                                              String[] items,
                                                              boolean[] checkedItems) {
        MultiChoiceDialogFragment fragment = new MultiChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("items", items);
        args.putBooleanArray("checked_items", checkedItems);
        // Empty labels make onCreateDialog show the default confirm and cancel buttons and no
        // neutral button.
        args.putString("posi", "");
        args.putString("nega", "");
        args.putString("neut", "");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the negative (cancel-like) listener.
     */
    public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    /**
     * Sets the multi-choice item listener.
     */
    public void setMultiChoiceListener(DialogInterface.OnMultiChoiceClickListener listener) {
        this.multiChoiceListener = listener;
    }

    /**
     * Sets the optional neutral button listener.
     */
    public void setNeutralListener(DialogInterface.OnClickListener neutralListener) {
        this.neutralListener = neutralListener;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Arguments are read without a null check, so the fragment has to be created through one
        // of the factories.
        String title = getArguments().getString("title");
        String[] items = getArguments().getStringArray("items");
        boolean[] checkedItems = getArguments().getBooleanArray("checked_items");
        String posi = getArguments().getString("posi");
        String nega = getArguments().getString("nega");
        String neut = getArguments().getString("neut");

        // TextUtils.isEmpty treats null and the empty string alike, so both fall back to the
        // resource label.
        if (TextUtils.isEmpty(posi)) {
            posi = getString(R.string.common_confirm);
        }
        if (TextUtils.isEmpty(nega)) {
            nega = getString(R.string.common_cancel);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        // Positive and negative buttons are added in every case, each with whatever listener its
        // field holds at this moment, which may be null.
        builder
                .setMultiChoiceItems(items, checkedItems, multiChoiceListener)
                .setPositiveButton(posi, positiveListener)
                .setNegativeButton(nega, negativeListener);

        // Unlike the other two buttons, the neutral one has no default label, so an empty or null
        // label omits it.
        if (!TextUtils.isEmpty(neut)) {
            builder.setNeutralButton(neut, neutralListener);
        }

        return builder.create();
    }

    /**
     * Sets the listener to handle the primary action button press.
     */
    public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }
}
