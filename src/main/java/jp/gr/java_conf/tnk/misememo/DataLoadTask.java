package jp.gr.java_conf.tnk.misememo;

import android.content.Context;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentTransaction;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Runs one load call in the background, with a progress dialog shown from onPreExecute until
 * onPostExecute.
 */
public class DataLoadTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final FragmentTransaction transaction;
    private final String url;
    private final ResultCallback callback;

    private Document result;
    public Exception error;
    private ProgressDialogFragment progressDialog = null;

    public DataLoadTask(Context ctx, FragmentTransaction transaction, String url, ResultCallback onFinish) {
        context = ctx;
        this.transaction = transaction;
        this.url = url;
        callback = onFinish;
    }

    // Background tasks. If an error rises during the execution, save it for later.
    @Override
    protected Void doInBackground(Void... v) {
        // Any exception is kept in error instead of escaping the worker thread.
        try {
            result = Jsoup.connect(url).get();
            error = null;
        } catch (Exception e) {
            result = null;
            error = e;
        }
        return null;
    }

    // Let the caller process the result. If a listener for the result is set up,
    // treat the result as success or failure of execution of doInBackground method.
    @Override
    protected void onPostExecute(Void v) {
        // getDialog can be null, so dismissal is skipped in that case.
        if ((progressDialog != null) && (progressDialog.getDialog() != null)) {
            progressDialog.getDialog().dismiss();
        }
        if (null == callback) {
            return;
        }
        // Success needs no error and a non-null result. A null result without an error calls
        // neither callback.
        if ((error == null) && (result != null)) {
            callback.onSuccess(result);
            return;
        }
        if (error != null) {
            callback.onFailure(error);
        }
    }

    // Activate progress spinning dialog view.
    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialogFragment.newInstance(context.getString(R.string.dlg_shop_loading), false);
        progressDialog.showWith(transaction);
    }
}
