/*
 * Robolectric tests of backing up to and restoring from a local zip. seed stores one shop with a
 * photo, a daily memo with a photo, and a "Cafe" tag. fromSettings repeats the settings screen's
 * click or long-press and returns the intent it starts. run builds the backup or restore screen
 * from that intent, confirms its dialog and answers the document picker with a file URI. It then
 * polls until loaders 0 and 1 are gone. The tests check the zip entries, the status text and the
 * database.
 */
package jp.gr.java_conf.tnk.misememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Local zip backup and restore (DriveBackupActivity / DriveRestoreActivity with "50" false). */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
   private MiseApp app;
   private ShopDatabase db;
   private ShopDatabase.ShopRecord shop;
   /**
    * The last picker intent seen by run, so tests can check its action and suggested title.
    */
   private Intent lastPicker;

   @Before
   public void seed() {
      app = (MiseApp) RuntimeEnvironment.getApplication();
      db = app.getStore();
      shop = seedShop(db);
      // A tag named "Cafe", later expected in the backup's tagwords and as the first tag name
      // after a restore.
      app.updateTag(new TagData(1 << 16, 0xff00ff00, "Cafe"), true);
   }

   /** A shop with a photo and a daily memo with a photo; DriveBackupTest backs up the same. */
   static ShopDatabase.ShopRecord seedShop(ShopDatabase db) {
      ShopDatabase.ShopRecord shop = new ShopDatabase.ShopRecord();
      shop.groupId = 0;
      shop.name = "Kissa";
      // Each photo is saved first, and its id is stored in the record as a string.
      shop.photo = Long.toString(db.saveNewPhoto(new byte[]{1, 2, 3}));
      db.saveShop(shop);
      ShopDatabase.MemoRecord memo = new ShopDatabase.MemoRecord(shop.shopUniq);
      memo.memo = "lunch";
      memo.photo = Long.toString(db.saveNewPhoto(new byte[]{4, 5}));
      db.saveMemo(memo);
      return shop;
   }

   /** Opens the settings as the drawer does, opens a section and clicks or long-presses a row in it. */
   private Intent fromSettings(int id, boolean longPress) {
      // Backup and restore rows are in the cloud section and the rest in the filter section; the
      // section must be opened before its row is shown.
      boolean cloud = id == R.id.sub_menu_backup || id == R.id.sub_menu_restore;
      Intent start = new Intent(app, PreferenceActivity.class).putExtra("14", new long[0]);
      PreferenceActivity pref = Robolectric.buildActivity(PreferenceActivity.class, start).setup().get();
      pref.findViewById(cloud ? R.id.cloud_menu : R.id.filter_menu).performClick();
      View row = pref.findViewById(id);
      // Fails early if the section did not expand.
      assertTrue(row.isShown());
      if (longPress) {
         row.performLongClick();
      } else {
         row.performClick();
      }
      shadowOf(pref).getNextStartedActivityForResult(); // both lists record the start
      return shadowOf(pref).getNextStartedActivity();
   }

   private static void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** The dialog a screen shows on start, or null. */
   private static AlertDialog shownDialog() {
      idle();
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      // Returns null when no dialog was shown or the latest one is already dismissed.
      return dialog != null && dialog.isShowing() ? dialog : null;
   }

   /**
    * Starts a backup or restore screen with the intent, confirms its dialog when it shows one,
    * answers its file picker with the file as the system picker does (a null file cancels it) and
    * waits for the loader; with leave, the screen is covered while the picker shows and the user
    * goes Home while the run goes on, and comes back.
    */
   private <T extends DriveSyncActivity> ActivityController<T> run(Class<T> type, Intent intent,
         File file, boolean confirm, boolean leave) throws Exception {
      ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
      T screen = controller.get();
      if (confirm) {
         // OK is pressed and the looper idled so the screen goes on to open its picker.
         shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
         idle();
      }
      // By this point the screen must have started the picker for a result.
      ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
      assertNotNull(picker);
      lastPicker = picker.intent;
      if (leave) { // the picker covers the screen
         // Simulates the picker covering the screen: pause, save state, stop and restart, with no
         // resume before the result arrives.
         controller.pause().saveInstanceState(new Bundle()).stop().restart();
      }
      // A null file becomes RESULT_CANCELED with no data; otherwise the result is RESULT_OK with
      // the file's URI as data.
      shadowOf(screen).receiveResult(picker.intent, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            file == null ? null : new Intent().setData(Uri.fromFile(file)));
      if (leave && file != null) {
         // After a real pick the screen resumes, then goes through Home and back while the run
         // continues.
         controller.resume().pause().saveInstanceState(new Bundle()).stop().restart().resume();
      }
      // Waits at most 1000 rounds of 10 ms, about 10 seconds, idling the main looper each round so
      // loader callbacks run. It returns even if a loader remains, and the test's assertions then
      // decide the outcome.
      for (int i = 0; i < 1000 && (screen.loaderManager.getLoader(0) != null
            || screen.loaderManager.getLoader(1) != null); i++) {
         Thread.sleep(10);
         idle();
      }
      return controller;
   }

   private static String status(Activity screen) {
      return ((TextView) screen.findViewById(R.id.Status)).getText().toString();
   }

   private File backup() throws Exception {
      // backup() writes backup.zip in the app's files directory, started from a long-press on the
      // backup row.
      File zip = new File(app.getFilesDir(), "backup.zip");
      run(DriveBackupActivity.class, fromSettings(R.id.sub_menu_backup, true), zip, true, false);
      return zip;
   }

   private static List<String> entries(File zip) throws Exception {
      List<String> names = new ArrayList<>();
      try (ZipFile zf = new ZipFile(zip)) {
         for (ZipEntry e : Collections.list(zf.entries())) {
            names.add(e.getName());
         }
      }
      // Sorted so tests can check entries by position.
      Collections.sort(names);
      return names;
   }

   @Test
   public void backupThenReplacingRestoreGivesBackTheData() throws Exception {
      File zip = backup();
      assertEquals(Intent.ACTION_CREATE_DOCUMENT, lastPicker.getAction());
      List<String> names = entries(zip);
      // Three entries, with MiseMemo.json sorting last.
      assertEquals(3, names.size());
      assertEquals("MiseMemo.json", names.get(2));
      try (ZipFile zf = new ZipFile(zip)) {
         JSONObject json = new JSONObject(new String(
               zf.getInputStream(zf.getEntry("MiseMemo.json")).readAllBytes(), "UTF-8"));
         assertEquals(1, json.getJSONArray("shop").length());
         assertEquals(1, json.getJSONArray("dailymemo").length());
         assertEquals("Cafe", json.getJSONArray("tagwords").getJSONObject(0).getString("tag"));
      }

      // the data changes after the backup
      ShopDatabase.ShopRecord other = new ShopDatabase.ShopRecord();
      other.groupId = 0;
      other.name = "Other";
      db.saveShop(other);
      // The seeded shop is deleted and the tag words cleared, so the restore must bring both back.
      db.deleteShop(shop.shopUniq);
      app.saveTagWords("");

      Intent intent = fromSettings(R.id.sub_menu_restore, true);
      // Long-pressing restore starts the screen with "70" true, and afterwards only the backed-up
      // shop remains.
      assertTrue(intent.getBooleanExtra("70", false));
      DriveRestoreActivity restore = run(DriveRestoreActivity.class, intent, zip, true, false).get();
      assertEquals(Intent.ACTION_GET_CONTENT, lastPicker.getAction());
      // The status is used as the assertion message, so a failure shows what the screen printed.
      assertTrue(status(restore), status(restore).contains(restore.getString(R.string.label_append_result, 1)));
      List<ShopDatabase.ShopRecord> shops = db.queryAllShops();
      assertEquals(1, shops.size());
      assertEquals("Kissa", shops.get(0).name);
      assertEquals(1, db.memosOfShop(shop.shopUniq).size());
      // Both seeded photos exist again after the restore.
      assertEquals(2, db.listPhotoIds().size());
      assertEquals("Cafe", app.getTagNames()[0]);
   }

   @Test
   public void mergingRestoreKeepsDataAndCountsDuplicates() throws Exception {
      File zip = backup();
      ShopDatabase.ShopRecord other = new ShopDatabase.ShopRecord();
      other.groupId = 0;
      other.name = "Other";
      db.saveShop(other);

      Intent intent = fromSettings(R.id.cloud_backup_restore, false);
      // A plain click on this row passes "70" false, and after the restore both shops remain.
      assertFalse(intent.getBooleanExtra("70", true));
      DriveRestoreActivity restore = run(DriveRestoreActivity.class, intent, zip, true, false).get();
      // The status must contain label_duplicate_result formatted with 1 and 0, and
      // label_same_group_title formatted with 1.
      assertTrue(status(restore), status(restore).contains(restore.getString(R.string.label_duplicate_result, 1, 0)));
      assertTrue(status(restore).contains(restore.getString(R.string.label_same_group_title, 1)));
      assertEquals(2, db.queryAllShops().size());
   }

   @Test
   public void proAndQuickSavesWriteTheirZips() throws Exception {
      File pro = new File(app.getFilesDir(), "pro.zip");
      DriveBackupActivity screen = run(DriveBackupActivity.class,
            fromSettings(R.id.file_save_pro_button, false), pro, true, false).get();
      // The suggested title has no extension.
      assertEquals("MiseMemoToPro", lastPicker.getStringExtra(Intent.EXTRA_TITLE));
      assertEquals(screen.getString(R.string.title_to_drive_pro) + screen.getString(R.string.status_complete),
            status(screen));
      assertEquals(3, entries(pro).size());
      try (ZipFile zf = new ZipFile(pro)) { // titled an export, told as written to a file
         JSONObject json = new JSONObject(new String(
               zf.getInputStream(zf.getEntry("MiseMemo.json")).readAllBytes(), "UTF-8"));
         assertEquals(screen.getString(R.string.title_pro), json.getString("title"));
         assertEquals(screen.getString(R.string.dir_pro), json.getString("mess"));
      }

      // the quick save opens no dialog and writes the data without photos
      File quick = new File(app.getFilesDir(), "quick.zip");
      run(DriveBackupActivity.class, fromSettings(R.id.cloud_backup, false), quick, false, false);
      // The quick save's zip holds only the JSON entry.
      assertEquals(Collections.singletonList("MiseMemo.json"), entries(quick));
   }

   @Test
   public void finishedRunLeavesScreensUsable() throws Exception {
      File zip = new File(app.getFilesDir(), "backup.zip");
      DriveBackupActivity screen = run(DriveBackupActivity.class,
            fromSettings(R.id.sub_menu_backup, true), zip, true, true).get();
      // After a run interrupted by Home, the progress bar is hidden and the menu item is visible
      // again.
      assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
      assertTrue(screen.menuItem.isVisible());
      // Back is sent as a down and up pair, which finishes the screen.
      screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      assertTrue(screen.isFinishing());

      // a restore whose picker the user leaves through Home and then cancels
      Intent intent = fromSettings(R.id.cloud_backup_restore, false);
      // A picker cancelled after leaving through Home finishes the restore screen.
      assertTrue(run(DriveRestoreActivity.class, intent, null, true, true).get().isFinishing());
      // the next start asks again
      Robolectric.buildActivity(DriveRestoreActivity.class, intent).setup();
      assertNotNull(shownDialog());
      // The title identifies the dialog as the restore-download dialog.
      assertEquals(screen.getString(R.string.dialog_title_restore_download),
            shadowOf(shownDialog()).getTitle().toString());
   }
}
