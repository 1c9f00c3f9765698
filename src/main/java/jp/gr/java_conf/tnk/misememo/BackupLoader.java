/*
 * Runs a backup on the loader thread and returns the timestamp code that names it, or null when
 * nothing was exported or a remote step failed. In chunked mode it removes older local backups,
 * writes the archive to a local file, deletes every remote file listed in fileNames, then uploads
 * the file in numbered parts and an empty marker. Otherwise it exports straight to the given Uri.
 * Each remote call is asynchronous, so it is paired with a one-count CountDownLatch and awaited,
 * which keeps the steps in order.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.Context;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class BackupLoader extends
    ResultLoader<String> {
  /**
   * Must be an AppCompatActivity whose application is a MiseApp, or the constructor's cast throws
   * ClassCastException.
   */
  private final Context context;
  private final ShopDatabase database;
  private final boolean chunked;
  private final Uri uri;
  private final MemoArchive.ImportResult backupInfo;
  private final boolean jsonOnly;
  private final HashMap<String, String> fileNames;
  private final DriveHelper cloudStorage;
  private final MiseApp app;
  /**
   * Set to the timestamp code once export starts; the upload and delete failure callbacks reset it
   * to null, which makes loadInBackground return null.
   */
  private String resultPath;

  BackupLoader(Context context, DriveHelper cloudStorage, HashMap<String, String> fileNames, boolean chunked,
               Uri uri, MemoArchive.ImportResult backupInfo, boolean jsonOnly) {
    super(context);
    this.context = context;
    this.cloudStorage = cloudStorage;
    app = (MiseApp) ((AppCompatActivity) context).getApplication();
    database = new ShopDatabase(context);
    this.fileNames = fileNames;
    this.chunked = chunked;
    this.uri = uri;
    this.backupInfo = backupInfo;
    this.jsonOnly = jsonOnly;
  }

  /**
   * Splits the file into parts of up to 50000 reads of a 1024-byte buffer, at most 51,200,000
   * bytes each, named 0.zip, 1.zip and so on. For example, a 120,000,000-byte file gives two full
   * parts and a 17,600,000-byte third part. Each part is awaited before the next is read.
   */
  private void uploadZipParts(String tempFilePath, String zipName) {
    try (FileInputStream fis = new FileInputStream(tempFilePath)) {
      int nameIdx = 0;
      int bytesRead;
      byte[] buffer = new byte[1024];
      boolean uploadLoop = true;
      while (uploadLoop) {
        CountDownLatch latch = new CountDownLatch(1);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        uploadLoop = true;
        for (int i = 0; i < 50000; i++) {
          bytesRead = fis.read(buffer);
          if (bytesRead < 0) {
            uploadLoop = false;
            break;
          }
          baos.write(buffer, 0, bytesRead);
        }
        cloudStorage.uploadFileAsync(Integer.toString(nameIdx++)
                                            .concat(".zip"), baos.toByteArray())
                    .addOnSuccessListener(unused -> countDownOnUpload(latch, unused))
                    .addOnFailureListener(exception -> onUploadFailure(latch, exception));
        try {
          // Blocks until either the success or the failure listener counts down, so parts go up
          // one at a time and in order.
          latch.await();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      // empty marker file named after the uploaded backup
      String endFileName = getContext().getString(R.string.drive_folder_name)
                                       .concat(zipName);
      cloudStorage.uploadFileAsync(endFileName, new byte[0]);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Deletes the remote file for each value in fileNames, waiting for each call; a failed delete
   * clears resultPath.
   */
  private void deleteRemoteFiles() {
    Set keys = fileNames.keySet();
    for (Object key : keys) {
      CountDownLatch latch = new CountDownLatch(1);
      cloudStorage.deleteFileAsync(fileNames.get(key))
                  .addOnSuccessListener(unused -> countDownOnDelete(latch, unused))
                  .addOnFailureListener(exception -> onDeleteFailure(latch, exception));
      try {
        latch.await();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  private void deleteOldFiles(String zipName) {
    File[] files = findLocalFiles(zipName);
    // listFiles returns null when the directory cannot be listed, hence the null check.
    if (files != null && files.length > 0) {
      for (File file : files) {
        file.delete();
      }
    }
  }

  private File[] findLocalFiles(String zipName) {
    String filePath = app.getStoragePath();
    FilenameFilter filter = (dir, name) -> matchesBackupName(zipName, dir, name);
    File file = new File(filePath);
    return file.listFiles(filter);
  }

  private static void countDownOnUpload(CountDownLatch latch, Integer unused) {
    latch.countDown();
  }

  private void onUploadFailure(CountDownLatch latch, Exception exception) {
    resultPath = null;
    latch.countDown();
  }

  private static void countDownOnDelete(CountDownLatch latch, Integer unused) {
    latch.countDown();
  }

  private void onDeleteFailure(CountDownLatch latch, Exception exception) {
    resultPath = null;
    latch.countDown();
  }

  /**
   * Accepts names that contain zipName and are exactly 12 characters longer; with an 8-character
   * zipName, only 20-character names containing it match.
   */
  private static boolean matchesBackupName(String zipName, File dir, String name) {
    int codeLength = 12;
    return name.contains(zipName) && zipName.length() + codeLength == name.length();
  }

  @Override
  public String loadInBackground() {
    // cleanOrphans runs before the shop check on every call, even when no backup is written.
    database.cleanOrphans();

    // create a timestamp code only when there's a shop in this DB
    boolean result = false;

    if (database.hasAnyShop()) {
      resultPath = ShopTextUtils.getTimestampCode();

      if (chunked) {
        String zipName = app.getZipName();
        // The local file name is the timestamp code followed by the zip name, the form that
        // matchesBackupName looks for.
        String externalTempPath = resultPath.concat(zipName);
        String tempFilePath = app.getStoragePath()
                                 .concat(externalTempPath);

        // Runs before the export because the new file has the same name pattern and would
        // otherwise be deleted with the old ones.
        deleteOldFiles(zipName);

        MemoArchive.ImportResult emptyInfo = new MemoArchive.ImportResult();
        result = MemoArchive.exportArchiveToFile(context, database, tempFilePath, emptyInfo);

        // Remote files are removed after the local archive is written and before the new parts are
        // uploaded.
        deleteRemoteFiles();

        uploadZipParts(tempFilePath, externalTempPath);
      } else {
        result = MemoArchive.exportArchiveToUri(context, database, uri, backupInfo, jsonOnly);
      }
    }

    // Null means no shop, a failed export, or a cleared resultPath.
    return result ? resultPath : null;
  }
}
