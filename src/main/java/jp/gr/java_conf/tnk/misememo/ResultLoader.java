package jp.gr.java_conf.tnk.misememo;

import android.content.Context;

/**
 * Keeps the last delivered result and redelivers it on start; after the first load it loads again
 * only when the content changed while stopped.
 */
public abstract class ResultLoader<D> extends androidx.loader.content.AsyncTaskLoader<D> {
    private boolean forceLoadRequested = false;
    private D result;

    public ResultLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        result = data;
        super.deliverResult(data);
    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();
        forceLoadRequested = true;
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (!forceLoadRequested || takeContentChanged()) {
            forceLoad();
        }
    }

}
