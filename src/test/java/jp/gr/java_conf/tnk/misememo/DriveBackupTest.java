/*
 * Drives the settings' cloud backup and restore rows end to end under Robolectric, against the
 * in-memory Drive DRIVE, which answers the app's HTTP requests and is emptied before each test
 * along with the sign-in state. The helpers run in a fixed order: start clicks a cloud row, opens
 * the screen from the intent that click sends and answers any sign-in request; dialog polls until
 * the confirm dialog exists; confirm clicks it and waits for both loaders to go. Each test begins
 * from one seeded shop, and changeData swaps it for another so that a restore can be told apart
 * from the current data.
 */
package jp.gr.java_conf.tnk.misememo;

import static drive.MemoryDrive.DRIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import drive.SignInStandIn;

/** Backup to and restore from Google Drive (the settings' cloud rows), on the sign-in and Drive stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
   private MiseApp app;
   private ShopDatabase db;
   private ShopDatabase.ShopRecord shop;

   @Before
   public void seed() {
      // Sign-in and DRIVE are static and outlive a test, so both are reset here; without this, an
      // earlier test's sign-in or uploaded files would change what start and marker see.
      SignInStandIn.signOut();
      DRIVE.clear();
      app = (MiseApp) RuntimeEnvironment.getApplication();
      db = app.getStore();
      // Backups are written under app.getStoragePath(), and localBackups lists that directory, so
      // storage is reported as mounted.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone
      // assertRestored expects this seeded data back after a restore: one shop named Kissa, one
      // memo and two photo ids.
      shop = BackupTest.seedShop(db);
   }

   private static void idle() {
      // Queued main-looper work, such as loader callbacks and dialog shows, runs only when the
      // looper is idled here.
      shadowOf(Looper.getMainLooper()).idle();
   }

   private static void await(BooleanSupplier done) throws InterruptedException {
      // Polls up to 1000 times with 10 ms sleeps, about ten seconds, idling the looper each round
      // so background results posted to the main thread get delivered; the final assert fails the
      // test if the condition never held.
      for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
         Thread.sleep(10);
         idle();
      }
      assertTrue(done.getAsBoolean());
   }

   /**
    * Clicks a cloud row of the settings and starts the screen with the intent it sends; when the
    * screen asks for a sign-in, answers it as the sign-in screen does (with data, or cancelled).
    */
   private <T extends DriveSyncActivity> T start(Class<T> type, int row, Boolean signIn) {
      Intent start = new Intent(app, PreferenceActivity.class).putExtra("14", new long[0]);
      PreferenceActivity pref = Robolectric.buildActivity(PreferenceActivity.class, start).setup().get();
      // The cloud section is opened first because the backup and restore rows are clicked inside
      // it.
      pref.findViewById(R.id.cloud_menu).performClick();
      pref.findViewById(row).performClick();
      // The start-for-result is taken off and ignored; the test goes on with the intent read next.
      shadowOf(pref).getNextStartedActivityForResult();
      Intent intent = shadowOf(pref).getNextStartedActivity();
      assertTrue(intent.getBooleanExtra("50", false));
      T screen = Robolectric.buildActivity(type, intent).setup().get();
      ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
      // A sign-in request is expected exactly when signIn is non-null; null is passed once a test
      // has already signed in, so the screen goes straight on.
      assertEquals(signIn != null, asked != null);
      if (asked != null) {
         assertEquals(0, asked.requestCode);
         // Request code 0 is answered with RESULT_OK and an empty intent when signIn is true, or
         // RESULT_CANCELED and no data when it is false.
         shadowOf(screen).receiveResult(asked.intent, signIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
               signIn ? new Intent() : null);
      }
      return screen;
   }

   /** The screen's confirm dialog, once signing in and listing the Drive folder are done. */
   private static AlertDialog dialog(DriveSyncActivity screen, String tag) throws InterruptedException {
      // The dialog fragment is added only after sign-in and the Drive listing finish in the
      // background, so its tag is polled rather than looked up once.
      await(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null);
      return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
   }

   private static String message(AlertDialog dialog) {
      return shadowOf(dialog).getMessage().toString();
   }

   private static void confirm(DriveSyncActivity screen, AlertDialog dialog) throws InterruptedException {
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      idle();
      // The wait ends once loaders 0 and 1 are both gone from the screen's loader manager, which
      // the tests take as the upload or download being finished.
      await(() -> screen.loaderManager.getLoader(0) == null && screen.loaderManager.getLoader(1) == null);
   }

   private static String status(Activity screen) {
      return ((TextView) screen.findViewById(R.id.Status)).getText().toString();
   }

   private List<File> driveFolder() {
      return DRIVE.folder(app.getPrefsName());
   }

   /** The Drive backup's marker file, once it is stored. */
   private String marker() throws InterruptedException {
      // Polled because the upload runs in the background; the name is "backup_", a 12-character
      // time code, then "mmbk.zip".
      await(() -> driveFolder().stream().anyMatch(f -> f.getName().startsWith("backup_")));
      return driveFolder().stream().filter(f -> f.getName().startsWith("backup_")).findFirst().get().getName();
   }

   private DriveBackupActivity backup(Boolean signIn) throws InterruptedException {
      DriveBackupActivity screen = start(DriveBackupActivity.class, R.id.sub_menu_backup, signIn);
      confirm(screen, dialog(screen, "backup_dialog"));
      return screen;
   }

   private DriveRestoreActivity restore(boolean confirm) throws InterruptedException {
      DriveRestoreActivity screen = start(DriveRestoreActivity.class, R.id.sub_menu_restore, null);
      AlertDialog dialog = dialog(screen, "restore_dialog");
      if (confirm) {
         confirm(screen, dialog);
      }
      return screen;
   }

   private java.io.File[] localBackups() {
      // Local backups are picked out by the "mmbk.zip" suffix alone; restoreCompares shows they
      // are named by the same 12-character code.
      return new java.io.File(app.getStoragePath()).listFiles((dir, name) -> name.endsWith("mmbk.zip"));
   }

   /** Changes the data after a backup: the backed-up shop goes, another comes. */
   private void changeData() {
      ShopDatabase.ShopRecord other = new ShopDatabase.ShopRecord();
      other.groupId = 0;
      other.name = "Other";
      db.saveShop(other);
      // Afterwards the only shop is Other, so a restore that worked brings Kissa back and drops
      // Other, while a failed one leaves Other in place.
      db.deleteShop(shop.shopUniq);
   }

   private void assertRestored(DriveRestoreActivity screen) {
      assertTrue(status(screen), status(screen).contains(screen.getString(R.string.label_append_result, 1)));
      List<ShopDatabase.ShopRecord> shops = db.queryAllShops();
      // A single shop after the restore shows that the restored data replaced Other instead of
      // being added to it.
      assertEquals(1, shops.size());
      assertEquals("Kissa", shops.get(0).name);
      assertEquals(1, db.memosOfShop(shop.shopUniq).size());
      assertEquals(2, db.listPhotoIds().size());
   }

   @Test
   public void backupToDriveThenRestoreGivesBackTheData() throws Exception {
      DriveBackupActivity backup = backup(true);
      String marker = marker();
      List<String> names = new ArrayList<>();
      driveFolder().forEach(f -> names.add(f.getName()));
      // A full backup leaves exactly two files, in this order: the single zip part 0.zip, then the
      // marker.
      assertEquals(Arrays.asList("0.zip", marker), names);
      // Cuts "backup_" (7 characters) and "mmbk.zip" (8 characters) off the marker; the 12
      // characters left are what formatTimestamp renders.
      String code = marker.substring("backup_".length(), marker.length() - "mmbk.zip".length());
      assertEquals(12, code.length());
      assertEquals(backup.getString(R.string.title_to_drive) + backup.getString(R.string.status_complete) + "\n"
            + backup.getString(R.string.dir_to_drive) + ShopTextUtils.formatTimestamp(code), status(backup));

      // restored on a phone without the local backup, after the data changed
      for (java.io.File file : localBackups()) {
         assertTrue(file.delete());
      }
      changeData();
      DriveRestoreActivity screen = start(DriveRestoreActivity.class, R.id.sub_menu_restore, null);
      AlertDialog dialog = dialog(screen, "restore_dialog");
      // The whole message: the filename line, the Drive backup's time, then the two sync tips,
      // with nothing about a local backup.
      assertEquals(screen.getString(R.string.drive_sync_restore_msg_filename) + "\n"
            + screen.getString(R.string.dir_to_drive) + ShopTextUtils.formatTimestamp(code)
            + screen.getString(R.string.dialog_msg_p1_sync_tips) + screen.getString(R.string.dialog_msg_p3_sync_tips),
            message(dialog));
      confirm(screen, dialog);
      assertRestored(screen);
   }

   @Test
   public void cancelledSignInShowsTheError() {
      DriveBackupActivity screen = start(DriveBackupActivity.class, R.id.sub_menu_backup, false);
      idle();
      assertEquals(screen.getString(R.string.msg_error_drive_signin), status(screen));
      assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
      assertNull(screen.getSupportFragmentManager().findFragmentByTag("backup_dialog"));
      screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      assertTrue(screen.isFinishing());
   }

   @Test
   public void restoreComparesTheDriveBackupWithTheNewestLocalOne() throws Exception {
      backup(true);
      // Characters 7 to 18 are the 12-character code that follows "backup_".
      String code = marker().substring(7, 19);
      java.io.File local = localBackups()[0];
      assertEquals(code + "mmbk.zip", local.getName());
      String storage = app.getStorageLabel();

      // a newer local backup is named with its time
      java.io.File newer = new java.io.File(local.getParentFile(), "991231235958mmbk.zip");
      assertTrue(local.renameTo(newer));
      DriveRestoreActivity screen = restore(false);
      String shown = message(dialog(screen, "restore_dialog"));
      // A newer local file adds update_msg_local with the storage label and that file's time after
      // the Drive time.
      assertTrue(shown, shown.endsWith(screen.getString(R.string.update_msg_local, storage) + "\n"
            + screen.getString(R.string.dir_to_drive) + "2099/12/31 23:59"));

      // an older one is not named
      assertTrue(newer.renameTo(new java.io.File(local.getParentFile(), "000101000000mmbk.zip")));
      shown = message(dialog(restore(false), "restore_dialog"));
      assertTrue(shown, shown.endsWith(screen.getString(R.string.dialog_msg_p3_sync_tips)));
      assertFalse(shown, shown.contains(storage));

      // the same one is restored from the local file
      assertTrue(new java.io.File(local.getParentFile(), "000101000000mmbk.zip").renameTo(local));
      changeData();
      screen = start(DriveRestoreActivity.class, R.id.sub_menu_restore, null);
      AlertDialog dialog = dialog(screen, "restore_dialog");
      assertTrue(message(dialog).endsWith(screen.getString(R.string.update_msg_dupe, storage)));
      confirm(screen, dialog);
      assertRestored(screen);
   }

   @Test
   public void restoreFindsTheMarkerAmongThePartsAndJoinsThem() throws Exception {
      backup(true);
      String marker = marker();
      // a backup too big for one part: its zip in three parts
      File whole = driveFolder().get(0);
      byte[] zip = DRIVE.contents.get(whole.getId());
      DRIVE.files.remove(whole.getId());
      String folder = whole.getParents().get(0);
      // Integer division; the last part takes the remainder, so a 100-byte zip becomes parts of
      // 33, 33 and 34 bytes.
      int third = zip.length / 3;
      // The parts are named by index, and the restore must pick out the marker among them and join
      // 0, 1 and 2 in order to get the original zip.
      DRIVE.put("0.zip", folder, Arrays.copyOfRange(zip, 0, third));
      DRIVE.put("1.zip", folder, Arrays.copyOfRange(zip, third, 2 * third));
      DRIVE.put("2.zip", folder, Arrays.copyOfRange(zip, 2 * third, zip.length));
      for (java.io.File file : localBackups()) {
         assertTrue(file.delete());
      }
      changeData();
      DriveRestoreActivity screen = restore(false);
      String shown = message(dialog(screen, "restore_dialog"));
      // formatTimestamp gets the code with its "mmbk.zip" suffix still on, and the message must
      // contain its result.
      assertTrue(shown, shown.contains(ShopTextUtils.formatTimestamp(marker.substring(7))));
      confirm(screen, dialog(screen, "restore_dialog"));
      assertRestored(screen);

      // the next backup replaces every file of the folder, which it finds again
      backup(null);
      marker = marker();
      List<String> names = new ArrayList<>();
      driveFolder().forEach(f -> names.add(f.getName()));
      // The three parts are gone: only a new 0.zip and a new marker are left.
      assertEquals(Arrays.asList("0.zip", marker), names);
      // Exactly one stored file has no parents after the second backup.
      assertEquals(1, DRIVE.files.values().stream().filter(f -> f.getParents() == null).count());
   }

   @Test
   public void failedPartDownloadKeepsTheData() throws Exception {
      backup(true);
      marker();
      for (java.io.File file : localBackups()) {
         assertTrue(file.delete());
      }
      changeData();
      DriveRestoreActivity screen = restore(false);
      AlertDialog dialog = dialog(screen, "restore_dialog");
      // the part is gone by the time it is downloaded
      DRIVE.files.remove(driveFolder().stream().filter(f -> f.getName().equals("0.zip")).findFirst().get().getId());
      confirm(screen, dialog);
      // The status reports the abort, and the only shop is still Other, so the failed restore left
      // the data as it was.
      assertEquals(screen.getString(R.string.title_from_drive) + screen.getString(R.string.status_abort), status(screen));
      List<ShopDatabase.ShopRecord> shops = db.queryAllShops();
      assertEquals(1, shops.size());
      assertEquals("Other", shops.get(0).name);
   }

   /** The network drops once the Drive folder is found, so listing its files fails. */
   @Implements(AndroidHttp.class)
   public static class DroppingNetwork {
      /**
       * Swaps in a transport that forwards every request to DRIVE except those whose URL contains
       * "parents", as a Drive query for a folder's files does; those throw SocketException.
       */
      @Implementation
      protected static HttpTransport newCompatibleTransport() {
         return new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String method, String url) throws IOException {
               if (url.contains("parents")) {
                  throw new SocketException("Network is unreachable");
               }
               return DRIVE.buildRequest(method, url);
            }
         };
      }
   }

   @Test
   @Config(shadows = DroppingNetwork.class)
   public void failedListingShowsTheError() throws Exception {
      DriveBackupActivity screen = start(DriveBackupActivity.class, R.id.sub_menu_backup, true);
      // No dialog comes up in this case, so the wait is for the progress bar to be hidden instead.
      await(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
      assertEquals(screen.getString(R.string.abnormal), status(screen));
      assertNull(screen.getSupportFragmentManager().findFragmentByTag("backup_dialog"));
      screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      assertTrue(screen.isFinishing());
   }
}
