/*
 * Shows a spinner progress dialog with the message passed to newInstance, and adds a cancel button
 * when asked to. The dialog and its cancel listener are static, so every instance shares them.
 * setCancelListener must be called before onCreateDialog for the button to use that listener.
 * onCreateDialog reuses the existing dialog until onDestroy clears it.
 */
package jp.gr.java_conf.tnk.misememo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

public class ProgressDialogFragment extends
    DialogFragment {
  /**
   * Shared by all instances; it stays non-null from creation until onDestroy.
   */
  private static ProgressDialog progressDialog;
  private static DialogInterface.OnClickListener cancelListener;

  public static ProgressDialogFragment newInstance(String message, boolean cancel) {
    ProgressDialogFragment dialog = new ProgressDialogFragment();

    Bundle args = new Bundle();
    // "m" holds the message and "c" whether to add the cancel button; onCreateDialog reads the
    // same keys.
    args.putString("m", message);
    args.putBoolean("c", cancel);

    dialog.setArguments(args);

    return dialog;
  }

  @Override
  public Dialog getDialog() {
    // Returns the shared static dialog rather than one tied to this instance.
    return progressDialog;
  }

  public void showWith(FragmentTransaction transaction) {
    transaction.add(this, null);
    transaction.commit();
  }

  public void setCancelListener(DialogInterface.OnClickListener listener) {
    ProgressDialogFragment.cancelListener = listener;
  }

  @Override
  public Dialog onCreateDialog(Bundle bundle) {
    if (progressDialog != null) {
      return progressDialog;
    }
    progressDialog = new ProgressDialog(getActivity());
    String message = getArguments().getString("m");
    progressDialog.setMessage(message);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    // Back presses and outside touches will not dismiss it; only the optional cancel button can.
    setCancelable(false);

    if (getArguments().getBoolean("c")) {
      String negativeMessage = getString(R.string.prompt_delete_cancel);
      progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, negativeMessage, cancelListener);
    }
    return progressDialog;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Clearing the field lets the next onCreateDialog build a new dialog with its own message.
    progressDialog = null;
  }
}
