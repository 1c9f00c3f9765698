package jp.gr.java_conf.tnk.misememo;

import android.content.Context;
import android.net.Uri;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Restore DB entries from ZIP file.
 * <p>
 * Restore from different source could be distinguished by parameters passed in.
 */
public class RestoreLoader extends
    ResultLoader<MemoArchive.ImportResult> {
  private final CountDownLatch ready = new CountDownLatch(1);
  private final Context context;
  private final ShopDatabase database;
  private final boolean fromMap;
  private final boolean zipMode;
  private Uri uri;
  private DriveHelper cloudStorage;
  private HashMap<String, String> entries;
  private String path;
  private MemoArchive.ImportResult importResult;

  RestoreLoader(Context context, Uri uri, boolean zipMode) {
    super(context);
    this.context = context;
    this.database = new ShopDatabase(context);
    fromMap = false;
    this.uri = uri;
    this.zipMode = zipMode;
  }

  /**
   * fromMap is true only when the map is non-null, and zipMode is always true here.
   */
  RestoreLoader(Context context, DriveHelper cloudStorage, String path, HashMap<String, String> entries) {
    super(context);
    this.context = context;
    this.cloudStorage = cloudStorage;
    this.database = new ShopDatabase(context);
    fromMap = null != entries;
    zipMode = true;
    this.path = path;
    this.entries = entries;
  }

  private static void writeChunk(FileOutputStream fos, AtomicBoolean result,
                                 CountDownLatch latch, byte[] bytes) {
    try {
      if (bytes != null) {
        fos.write(bytes);
      } else {
        result.set(false);
      }
    } catch (Exception e) {
      result.set(false);
      e.printStackTrace();
    }
    latch.countDown();
  }

  private static void onChunkFailure(AtomicBoolean result, CountDownLatch latch, Exception e) {
    result.set(false);
    latch.countDown();
  }

  /**
   * Downloading each parts of a zip file from cloud store
   * and then concatenate them into a local zip file.
   *
   * @param chunks number of parts
   */
  private boolean downloadChunks(int chunks) {
    // Parts are appended to the file at path in index order, and the file is overwritten. A null
    // download counts as a failure. The first failure stops the loop and leaves a partial file.
    String part_suffix;
    AtomicBoolean result = new AtomicBoolean(true);
    try (FileOutputStream fos = new FileOutputStream(path)) {
      final String zip_suffix = ".zip";
      final String mmb_suffix = ".mmb";
      part_suffix = zip_suffix;

      String BACKUP_PART_NAME = Integer.toString(0)
                                       .concat(part_suffix);
      // Part names end in ".zip" when "0.zip" is a key, and in ".mmb" otherwise.
      boolean isZipName = entries.containsKey(BACKUP_PART_NAME);
      if (!isZipName) {
        part_suffix = mmb_suffix;
      }

      for (int index = 0; index < chunks; index++) {
        CountDownLatch latch = new CountDownLatch(1);

        String chunkName = Integer.toString(index).concat(part_suffix);
        String chunkToken = entries.get(chunkName);

        cloudStorage.downloadFileAsync(chunkToken)
                    .addOnSuccessListener(bytes -> writeChunk(fos, result, latch, bytes))
                    .addOnFailureListener(exception -> onChunkFailure(result, latch, exception));

        try {
          latch.await();
          if (!result.get()) {
            break;
          }
        } catch (InterruptedException e) {
          result.set(false);
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
      result.set(false);
      e.printStackTrace();
    }

    return result.get();
  }

  /**
   * Only zipMode resets the database before importing. The fromMap path comes here only after every
   * part has been downloaded, so a failed download leaves the database as it was.
   */
  private void restore() {
    if (zipMode) {
      database.resetDatabase();
      // In drive mode the zip is the local file at path, downloaded or (without a map) the newest
      // local backup.
      if (path != null) {
        importResult = MemoArchive.importFromPath(database, path, context.getString(R.string.app_name));
      } else {
        importResult = MemoArchive.importFromZipUri(context, database, uri, context.getString(R.string.app_name));
      }
    } else {
      importResult = MemoArchive.importFromZipUri(context, database, uri, context.getString(R.string.app_name));
    }

    // Counted down on every path, so the wait in loadInBackground cannot block forever.
    ready.countDown();
  }

  @Override
  public MemoArchive.ImportResult loadInBackground() {
    if (fromMap) {
      ArrayList keys = new ArrayList(entries.keySet());

      String BACKUP_CODE_NAME_IN_DRIVE = getContext().getString(R.string.drive_folder_name);

      // leave only the part files in the list
      String akey;
      // Removes only the first key containing the folder name; the remaining count is the number
      // of parts. For example, three keys, one of them the marker, give 2 parts.
      Iterator iterator = keys.iterator();
      while (iterator.hasNext()) {
        akey = (String) iterator.next();
        if (akey.contains(BACKUP_CODE_NAME_IN_DRIVE)) {
          // Removing through the list during iteration works only because the loop breaks right
          // after.
          keys.remove(akey);
          break;
        }
      }

      boolean downloadResult = downloadChunks(keys.size());
      if (downloadResult) {
        restore();
      } else {
        importResult = null;
        ready.countDown();
      }
    } else {
      restore();
    }

    try {
      // restore runs on this thread, so ready is already counted down and this returns at once.
      ready.await();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    return importResult;
  }
}
