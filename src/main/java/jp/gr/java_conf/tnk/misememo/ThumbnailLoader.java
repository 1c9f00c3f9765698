/*
 * Loads the photo stored for the id that MemoArchive parses from path, decodes it and scales it to
 * fit a square of size pixels. When no photo bytes are stored, it scales the database's default
 * shop bitmap instead. Exceptions are caught and printed, leaving a null result.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

class ThumbnailLoader extends
    ResultLoader<Bitmap> {
  private final ShopDatabase database;
  private final int size;
  private final String path;

  public ThumbnailLoader(Context context, int size, String path) {
    super(context);
    database = new ShopDatabase(context);
    this.size = size;
    this.path = path;
  }

  /**
   * Scales by the smaller of size/width and size/height, so the longer side becomes size and the
   * aspect ratio is kept. For example, size 100 on a 400x200 bitmap gives ratios 0.25 and 0.5, so
   * it scales by 0.25 to 100x50. Smaller images are scaled up. The input is recycled in every
   * non-throwing case, so callers must not use it afterwards.
   */
  private Bitmap scaleBitmap(Bitmap bitmap) {
    Bitmap scaledBitmap = null;

    try {
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();

      float baseSizeOnBoth = size;
      float ratioX = (baseSizeOnBoth / width);
      float ratioY = (baseSizeOnBoth / height);
      float scale = Math.min(ratioX, ratioY);

      // At a scale of exactly 1, a mutable copy is made so the input can still be recycled.
      boolean skip = scale == 1f;
      if (skip) {
        scaledBitmap = bitmap.copy(bitmap.getConfig(), true);
      } else {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        boolean filter = true;
        scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, filter);
      }
      bitmap.recycle();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return scaledBitmap;
  }

  private Bitmap decodeThumbnail(byte[] bytes) {
    Bitmap scaledBitmap = null;
    try {
      BitmapFactory.Options optionsIn = new BitmapFactory.Options();
      // decodeByteArray returns null for bytes it cannot decode; scaleBitmap then throws, the
      // exception is caught, and null is returned.
      Bitmap decodedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, optionsIn);
      scaledBitmap = scaleBitmap(decodedBitmap);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return scaledBitmap;
  }

  @Override
  public Bitmap loadInBackground() {
    Bitmap scaledBitmap = null;
    try {
      long id = MemoArchive.parseId(path);
      byte[] bytes = database.loadPhoto(id);

      // The fallback runs only when no bytes are stored; bytes that fail to decode give null, not
      // the default image.
      boolean decoded = false;
      if (bytes != null) {
        decoded = true;
        scaledBitmap = decodeThumbnail(bytes);
      }

      // fall back to the default image when no photo is stored
      if (!decoded) {
        Bitmap bitmap = database.defaultShopBitmap();
        scaledBitmap = scaleBitmap(bitmap);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return scaledBitmap;
  }
}
