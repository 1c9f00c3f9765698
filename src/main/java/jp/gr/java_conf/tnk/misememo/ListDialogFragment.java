/*
 * Builds a list dialog from title, labels and checked index kept in its argument Bundle. Callers
 * create it with newInstance, attach item and cancel listeners, then show it. onCreateDialog reads
 * those arguments back to choose a single-choice or plain list.
 */
package jp.gr.java_conf.tnk.misememo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

public class ListDialogFragment extends DialogFragment {
    private DialogInterface.OnClickListener itemListener;
    private DialogInterface.OnClickListener negativeListener;

    public static ListDialogFragment newInstance(String title, String[] labels, int check) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("items", labels);
        args.putInt("checked_item", check);
        fragment.setArguments(args);
        return fragment;
    }

    public ListDialogFragment() {
        itemListener = null;
        negativeListener = null;
    }

    public void setNegativeListener(DialogInterface.OnClickListener listener) {
        this.negativeListener = listener;
    }

    public void setItemListener(DialogInterface.OnClickListener listener) {
        this.itemListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments is assumed non-null, so the fragment must come from newInstance and not the
        // bare constructor.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getArguments().getString("title");
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        String[] items = getArguments().getStringArray("items");
        int checked = getArguments().getInt("checked_item");
        // An index of zero or more shows a single-choice list with that row marked; a negative
        // one, such as -1, shows a plain list that closes when tapped.
        if (0 <= checked) {
            builder.setSingleChoiceItems(items, checked, itemListener);
        } else {
            builder.setItems(items, itemListener);
        }
        // The cancel button is always added; with a null negativeListener it still just closes the
        // dialog.
        builder.setNegativeButton(R.string.label_cancel, negativeListener);
        return builder.create();
}
}
