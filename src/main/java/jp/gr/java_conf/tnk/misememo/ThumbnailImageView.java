/*
 * An image view that serves as its own loader callbacks. setSource must be called before the
 * loader is created, because onCreateLoader builds a ThumbnailLoader from the stored path and
 * size. The bitmap the loader finishes with is set on this view.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

public class ThumbnailImageView extends
    AppCompatImageView implements LoaderManager.LoaderCallbacks {
  private String path;
  private int size;

  public ThumbnailImageView(Context context) {
    super(context);
  }

  public void showBitmap(Loader loader, Bitmap bitmap) {
    setImageBitmap(bitmap);
  }

  public void setSource(String path, int size) {
    this.path = path;
    this.size = size;
  }

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    return new ThumbnailLoader(getContext(), size, path);
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    // The loader's result is the Bitmap produced by ThumbnailLoader.
    showBitmap(loader, (Bitmap) data);
  }

  /**
   * Nothing is released when the loader resets.
   */
  @Override
  public void onLoaderReset(Loader loader) {}
}
