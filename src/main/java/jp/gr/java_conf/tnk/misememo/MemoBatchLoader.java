/*
 * Runs in the background, loads the shops whose row ids are given and passes them to the
 * MemoArchive export chosen by simpleMode, returning whether it succeeded.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Exports the given shops to uri, as CSV in simpleMode (using only withMemo) and as a zip of
 * shop JSON otherwise.
 */
public class MemoBatchLoader extends
    ResultLoader<Boolean> {
  private final Context context;
  private final ShopDatabase database;
  private final Uri uri;
  private final long[] ids;
  private final boolean withTags;
  private final boolean withMemo;
  private final boolean withDailyMemos;
  private final boolean withPhotos;
  private final boolean simpleMode;

  /**
   * The Boolean arguments are unboxed into primitive fields, so passing null throws
   * NullPointerException.
   */
  MemoBatchLoader(Context context, Uri uri, long[] ids, Boolean withTags,
                  Boolean withMemo, Boolean withDailyMemos, Boolean withPhotos, Boolean simpleMode) {
    super(context);
    this.context = context;
    this.database = new ShopDatabase(context);
    this.uri = uri;
    this.withTags = withTags;
    this.withMemo = withMemo;
    this.withDailyMemos = withDailyMemos;
    this.withPhotos = withPhotos;
    this.simpleMode = simpleMode;
    this.ids = ids;
  }

  @Override
  public Boolean loadInBackground() {
    ArrayList shops = database.queryShopsByRowIds(ids);

    boolean result = false;
    if (simpleMode) {
      result = MemoArchive.exportCsv(context, database, uri, shops, withMemo);
    } else {
      ArrayList infos = MemoArchive.buildShopJson(database, shops, withTags, withMemo,
          withDailyMemos, withPhotos);
      // When buildShopJson yields no entries, nothing is written and the loader returns false.
      if (infos.size() > 0) {
        result = MemoArchive.exportZipToUri(database, uri, infos, true);
      }
    }

    return result;
  }
}
