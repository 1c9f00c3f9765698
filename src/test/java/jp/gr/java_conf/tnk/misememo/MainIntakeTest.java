/*
 * Tests how MainActivity handles input that arrives from outside the app: the first-start download
 * prompt, shared page text, backup zips (by content URI, by file path or by an mmdata link), CSV
 * files (as a stream or as a path) and mailto links. Each test builds the screen from one chosen
 * intent with start(Intent), or from the launcher intent in the base class. Imports run off the
 * main thread, so importResult polls until the fragment tagged "showfile_dialog" exists and then
 * reads the message of the latest dialog. backupZip creates real input by exporting two shops with
 * MemoArchive and then emptying the store, so any shop seen afterwards must have come from the
 * import.
 */
package jp.gr.java_conf.tnk.misememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Issue 5: what reaches the main screen from outside: first start, shared text, backups and CSV. */
@RunWith(RobolectricTestRunner.class)
public class MainIntakeTest extends MainScreenBase {

   /**
    * Builds the screen from the given intent instead of the launcher intent, and replaces ctl and
    * act for the rest of the test.
    */
   void start(Intent intent) {
      ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
      act = ctl.get();
   }

   /** Waits for ImportTask, which runs off the main thread, to show its result dialog. */
   String importResult() throws InterruptedException {
      // Polls at most 500 times with a 20 ms sleep each, about ten seconds in all. Each pass idles
      // the main looper so the dialog the task posted can actually be added. If the dialog never
      // appears, the loop just ends and the assertion below fails.
      for (int i = 0; i < 500 && act.getSupportFragmentManager().findFragmentByTag("showfile_dialog") == null; i++) {
         Thread.sleep(20);
         idle();
      }
      // The text is read from the dialog rather than the fragment, because it sits in the dialog's
      // standard message view.
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
   }

   /** A backup zip of two shops written by MemoArchive, then the store emptied. */
   File backupZip() {
      shop("銀座の店", "東京", "銀座", "和食", true, 0);
      shop("梅田の店", "大阪", "梅田", "中華", false, 0);
      // External storage is marked as mounted so that the export has an external files directory
      // to write the zip into.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      File zip = new File(app().getExternalFilesDir(null), "mmbk.zip");
      MemoArchive.ImportResult info = new MemoArchive.ImportResult("バックアップ", "");
      assertTrue(MemoArchive.exportArchiveToFile(app(), app().getStore(), zip.getPath(), info));
      // Emptying the store after the export means the two shops seen later can only come from the
      // import, which is why the result message is checked for an append count of 2.
      app().getStore().resetDatabase();
      return zip;
   }

   @Test
   public void firstStartOffersTheDownloadPageUntilRefused() {
      start();
      press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
      Intent page = shadowOf(act).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, page.getAction());
      assertEquals("https", page.getData().getScheme());
      // Each start is torn down fully, so the next start() is a fresh launch that still sees the
      // same preferences.
      ctl.pause().stop().destroy();

      start();
      press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_NEGATIVE);
      // Refusing stores true under key "30". This flag is what keeps the dialog away on the third
      // start below.
      assertTrue(prefs().getBoolean("30", false));
      assertNull(shadowOf(act).getNextStartedActivity());
      ctl.pause().stop().destroy();

      // The remembered latest dialog is cleared here; otherwise the assertNull below would find
      // the dialog left over from the second start.
      ShadowDialog.reset();
      start();
      assertNull(ShadowDialog.getLatestDialog());
   }

   @Test
   public void sharedPageTextOpensInputWithItsFields() {
      // The shared text has the name line, the page link, and then label lines, each followed by
      // its value. The asserts check that every value after its label goes into its own extra, and
      // that the bracketed site name from the first line ends up in extra "31".
      Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "鮨 さかな")
            .putExtra(Intent.EXTRA_TEXT, "鮨 さかな - 銀座/寿司 [食べログ]\n"
                  + "https://tabelog.com/tokyo/A1301/A130101/13000001/\n住所\n東京都中央区銀座1-2-3\n"
                  + "電話番号\n03-1234-5678\n営業時間\n11:30～14:00\n定休日\n日曜日\n");
      start(send);
      // A share goes straight to InputActivity for a result; the last assert checks that no dialog
      // is shown on the main screen.
      ShadowActivity.IntentForResult sent = nextForResult();
      Intent input = sent.intent;
      assertEquals(InputActivity.class.getName(), input.getComponent().getClassName());
      assertEquals("鮨 さかな", input.getStringExtra("25"));
      assertEquals("https://tabelog.com/tokyo/A1301/A130101/13000001/", input.getStringExtra("24"));
      assertEquals("東京都中央区銀座1-2-3", input.getStringExtra("addless"));
      assertEquals("03-1234-5678", input.getStringExtra("tel"));
      assertEquals("11:30～14:00", input.getStringExtra("eigyo"));
      assertEquals("日曜日", input.getStringExtra("teikyu"));
      assertTrue(input.getStringExtra("31").contains("食べログ"));
      assertNull(ShadowDialog.getLatestDialog());   // no download dialog over a share
   }

   @Test
   public void backupZipOpenedWithTheAppIsImportedAndListed() throws Exception {
      File zip = backupZip();
      // A content URI with a registered input stream makes the import read through the
      // ContentResolver instead of opening a file path.
      Uri content = Uri.parse("content://downloads/backup/7");
      shadowOf(app().getContentResolver()).registerInputStream(content,
            new java.io.FileInputStream(zip));
      start(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/zip"));
      String message = importResult();
      assertTrue(message, message.contains(act.getString(R.string.label_append_result, 2)));
      assertEquals(2, names().size());
      assertTrue(names().contains("銀座の店"));
      // Once a content-URI import has finished, the temporary copy in the external cache must no
      // longer exist.
      assertFalse(new File(act.getExternalCacheDir(), "MisememoTemp.zip").exists());

      // the same file opened by path again: both are duplicates, and the user's file stays
      ctl.pause().stop().destroy();
      ShadowDialog.reset();
      // When the same zip is opened again by file URI, both shops match stored ones, so the result
      // message is label_duplicate_result formatted with 2 and 0. The list stays at two, and the
      // zip itself must still exist.
      start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip)));
      message = importResult();
      assertTrue(message, message.contains(act.getString(R.string.label_duplicate_result, 2, 0)));
      assertTrue(zip.exists());
      assertEquals(2, names().size());
   }

   @Test
   public void importWaitsForTheStoragePermissionBelowSdk33() throws Exception {
      File zip = backupZip();
      start();
      // SDK_INT is lowered to 32 only while the new intent is delivered, because the permission
      // request is made during newIntent. The finally block sets it back to 35 even if the
      // delivery throws.
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
      try {
         ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip)));
      } finally {
         ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
      }
      ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
      assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
      // After idling there is still no import dialog, which shows that the import waits for the
      // answer to the permission request.
      idle();
      assertNull(act.getSupportFragmentManager().findFragmentByTag("showfile_dialog"));
      // Handing in a granted result is what lets the import start, so importResult can only
      // succeed after this call.
      act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED});
      importResult();
      assertEquals(2, names().size());
   }

   @Test
   public void sharedCsvStreamIsImportedFromItsHeaderOn() throws Exception {
      // The header names each carry a trailing space before the comma, and the test requires
      // exactly this header. The link holds a full-width slash, which the import stores as a comma
      // (see the check on curry.dining). The second data row leaves most fields blank.
      String csv = "店名 ,グループ ,都道府県 ,市区町村 ,ジャンル ,住所 ,電話番号 ,営業時間 ,定休日 ,リンク ,メモ\n"
            + "カレー屋 ,仕事 ,東京 ,神田 ,カレー ,東京都千代田区神田1-1 ,03-0000-0000 ,11:00-21:00 ,月曜 ,https://a.example/x／y ,辛口\n"
            + "うどん屋 , ,香川 ,高松 ,うどん , , , , , \n";
      Uri content = Uri.parse("content://files/shared/shops.txt");
      shadowOf(app().getContentResolver()).registerInputStream(content,
            new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
      start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, content));
      String message = importResult();
      assertTrue(message, message.contains(act.getString(R.string.label_append_result, 2)));
      // Both data rows become shops. The header row is not imported, so the append count is 2.
      assertEquals(Arrays.asList("うどん屋", "カレー屋"), names());
      // Adapter item 1 is the curry shop in the order shown above. The item is cast straight to
      // ShopRecord, since the adapter hands out records.
      ShopDatabase.ShopRecord curry = (ShopDatabase.ShopRecord) list().getAdapter().getItem(1);
      assertEquals("神田", curry.placeLocal);
      assertEquals("https://a.example/x,y", curry.dining);
      assertEquals("辛口", curry.memo);
      assertEquals(0, curry.groupId);   // the group column counts in the paid editions only

      // a text without the header imports nothing
      ctl.pause().stop().destroy();
      ShadowDialog.reset();
      Uri plain = Uri.parse("content://files/shared/note.txt");
      shadowOf(app().getContentResolver()).registerInputStream(plain,
            new ByteArrayInputStream("カレー屋,東京\n".getBytes(StandardCharsets.UTF_8)));
      start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, plain));
      // A text without the header gets a result that starts with the miss_csv_format text, and the
      // store keeps only the two shops from before.
      assertTrue(importResult().startsWith(act.getString(R.string.miss_csv_format)));
      assertEquals(2, names().size());
   }

   /** An mmdata link names the backup's http address; the zip is served as bytes (LocalWeb serves text). */
   @Test
   public void backupZipLinkIsDownloadedAndImported() throws Exception {
      byte[] zip = Files.readAllBytes(backupZip().toPath());
      // Binding to port 0 on loopback lets the system pick a free port. The port is read back with
      // getAddress().getPort() to build the mmdata URI.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // The handler declares the exact byte length, writes the whole zip and closes the exchange,
      // so the download receives a complete body.
      server.createContext("/mmbk.zip", exchange -> {
         exchange.sendResponseHeaders(200, zip.length);
         exchange.getResponseBody().write(zip);
         exchange.close();
      });
      server.start();
      try {
         start(new Intent(Intent.ACTION_VIEW, Uri.parse("mmdata://127.0.0.1:" + server.getAddress().getPort() + "/mmbk.zip")));
         String message = importResult();
         assertTrue(message, message.contains(act.getString(R.string.label_append_result, 2)));
         assertEquals(2, names().size());
      } finally {
         // The server is stopped without delay, and this also runs when an assertion above fails.
         server.stop(0);
      }
   }

   @Test
   public void csvPathNamedInTheIntentIsImportedAndKept() throws Exception {
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      File csv = new File(app().getExternalFilesDir(null), "shops.csv");
      Files.write(csv.toPath(), ("店名 ,グループ ,都道府県 ,市区町村 ,ジャンル ,住所 ,電話番号 ,営業時間 ,定休日 ,リンク ,メモ\n"
            + "うどん屋 , ,香川 ,高松 ,うどん , , , , , \n").getBytes(StandardCharsets.UTF_8));
      // The CSV comes in as a file path in extra "68" instead of a stream. After the import the
      // file must still exist.
      start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra("68", csv.getPath()));
      String message = importResult();
      assertTrue(message, message.contains(act.getString(R.string.label_append_result, 1)));
      assertEquals(Arrays.asList("うどん屋"), names());
      assertTrue(csv.exists());
   }

   @Test
   public void mailLinkWithAnAddressOpensInputBelowSdk33() {
      start();
      String body = "鮨 さかな\nhttps://tabelog.com/tokyo/A1301/A130101/13000002/\n東京都中央区銀座1-2-3\n";
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
      try {
         // Subject and body are URI-encoded into the mailto query. At level 32 the test expects
         // the same fields as a page share to reach InputActivity.
         ctl.newIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:me@example.com?subject="
               + Uri.encode("鮨 さかな") + "&body=" + Uri.encode(body))));
      } finally {
         ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
      }
      Intent input = nextForResult().intent;
      assertEquals("鮨 さかな", input.getStringExtra("25"));
      assertEquals("https://tabelog.com/tokyo/A1301/A130101/13000002/", input.getStringExtra("24"));
      assertEquals("東京都中央区銀座1-2-3", input.getStringExtra("addless"));
   }
}
