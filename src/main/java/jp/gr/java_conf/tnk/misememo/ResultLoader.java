package jp.gr.java_conf.tnk.misememo;

import android.content.Context;

/**
 * Keeps the last delivered result and redelivers it on start instead of loading again.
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
        } else if (!forceLoadRequested || takeContentChanged()) {
            forceLoad();
        }
    }

}
