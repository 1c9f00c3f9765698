package jp.gr.java_conf.tnk.misememo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the system's MediaStore provider (authority "media"), which Robolectric lacks: the
 * device's images as rows of _id and _data (newest first), found by _data as
 * DailyMemoInputActivity looks them up, each opened by its content URI. A test registers it with
 * Robolectric.setupContentProvider(MediaImagesStub.class, "media") and adds image files to paths.
 */
public class MediaImagesStub extends ContentProvider {
   /** The image files; the _id of paths.get(i) is i + 1. */
   public final List<String> paths = new ArrayList<>();

   @Override
   public boolean onCreate() {
      return true;
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data"});
      for (int i = paths.size(); i > 0; i--) {
         if (args == null || args[0].equals(paths.get(i - 1))) {
            cursor.addRow(new Object[] {i, paths.get(i - 1)});
         }
      }
      return cursor;
   }

   @Override
   public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      File file = new File(paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1));
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
   }

   @Override
   public String getType(Uri uri) {
      return "image/jpeg";
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      return null;
   }

   @Override
   public int delete(Uri uri, String selection, String[] args) {
      return 0;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
   }
}
