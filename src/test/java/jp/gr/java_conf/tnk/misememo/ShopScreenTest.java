/*
 * Exercises the shop detail screen and the screens around it under Robolectric: the main list, the
 * share export, the memo editor and the rally view. Each test checks views, started intents and
 * the records in the MiseApp store. Records are set up directly through ShopDatabase. openFromList
 * then builds MainActivity and taps the first row, and openShop builds ShopActivity from the
 * intent that tap sends, keeping the MainActivity controller in the main field so results can be
 * returned to it. Screens show dialogs as fragments and post their work, so the helpers idle the
 * main looper around menu actions and dialog lookups; await polls for background loaders and
 * tasks.
 */
package jp.gr.java_conf.tnk.misememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Issue 7, jobs 1-8 and 16: the shop screen, its detail tab, share, rally. */
@RunWith(RobolectricTestRunner.class)
public class ShopScreenTest {
   /**
    * Day letters indexed by Calendar.DAY_OF_WEEK - 1, so Sunday (1) maps to index 0 and Saturday
    * (7) to index 6.
    */
   static final String WEEK = "日月火水木金土";
   /**
    * Initialised when JUnit creates the test instance, which happens before each test, from the
    * application Robolectric sets up for that test.
    */
   final ShopDatabase db = ((MiseApp) RuntimeEnvironment.getApplication()).getStore();
   ActivityController<MainActivity> main;

   /**
    * An 8x6 bitmap compressed as JPEG at quality 90 gives real JPEG bytes. They are enough for the
    * store and for the first-byte check on written files.
    */
   static byte[] jpeg() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
      return out.toByteArray();
   }

   /**
    * Stores fresh JPEG bytes and returns the id the store assigns. Tests keep such ids as text in
    * photo fields, comma-separated when there are several.
    */
   long photo() {
      return db.saveNewPhoto(jpeg());
   }

   /**
    * Saves a shop with only a name and a group. The row id is written back, so later saveShop
    * calls on the same object update that row.
    */
   ShopDatabase.ShopRecord shop(String name, long groupId) {
      ShopDatabase.ShopRecord shop = new ShopDatabase.ShopRecord();
      shop.name = name;
      shop.groupId = groupId;
      shop.rowId = db.saveShop(shop);
      return shop;
   }

   /** Opens the main list, taps its first row and returns the intent that tap sends. */
   Intent openFromList() {
      // Kept in the field rather than a local, so a test can later hand the shop screen's result
      // back to this MainActivity.
      main = Robolectric.buildActivity(MainActivity.class).setup();
      ListView list = main.get().findViewById(R.id.list);
      // getView builds the row view for position 0. performItemClick goes through the list's
      // listener as a tap would, and the started intent decides whether the shop or the rally
      // screen opens.
      list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
      return shadowOf(main.get()).getNextStartedActivity();
   }

   /**
    * The tapped row must open ShopActivity. The looper is idled after setup so posted loading has
    * finished before views are read.
    */
   ActivityController<ShopActivity> openShop() {
      Intent intent = openFromList();
      assertEquals(ShopActivity.class.getName(), intent.getComponent().getClassName());
      ActivityController<ShopActivity> c = Robolectric.buildActivity(ShopActivity.class, intent).setup();
      idle();
      return c;
   }

   /**
    * Runs the tasks queued on the main looper that are due now.
    */
   static void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   /**
    * Idles first so the toolbar menu is in place, fires the item as a tap would, then idles again
    * so any dialog or activity start it posts has happened.
    */
   static void menu(Activity activity, int toolbarId, int itemId) {
      idle();
      ((Toolbar) activity.findViewById(toolbarId)).getMenu().performIdentifierAction(itemId, 0);
      idle();
   }

   /**
    * Looks the dialog up by fragment tag after idling, so the fragment transaction has been
    * committed. A missing fragment fails with the tag as the message.
    */
   static AlertDialog dialog(FragmentActivity activity, String tag) {
      idle();
      DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
      assertNotNull(tag, fragment);
      return (AlertDialog) fragment.getDialog();
   }

   static String text(Activity activity, int id) {
      return ((TextView) activity.findViewById(id)).getText().toString();
   }

   /**
    * Counts the children of the first child of the container's first child, the layout the photo
    * containers are expected to have. An empty container gives 0 instead of failing on a missing
    * child.
    */
   static int rowCount(Activity activity, int containerId) {
      ViewGroup container = activity.findViewById(containerId);
      return container.getChildCount() == 0 ? 0
            : ((ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(0)).getChildCount();
   }

   /** Runs the loader or task in the background until check holds. */
   static void await(java.util.function.BooleanSupplier check) throws InterruptedException {
      // Allows up to 500 rounds of a 10 ms sleep plus a looper idle, about five seconds, before
      // the final assertion. The sleep gives background threads time to work; the idle delivers
      // what they post to the main thread.
      for (int i = 0; i < 500 && !check.getAsBoolean(); i++) {
         Thread.sleep(10);
         idle();
      }
      assertTrue(check.getAsBoolean());
   }

   /**
    * Builds a shop whose holiday names today's weekday, with two links, rank 1 | 32 and one photo.
    * Then it checks the three tabs, the detail views and each button's intent or clipboard effect.
    */
   @Test
   public void tabsDetailAndItsButtons() {
      Calendar now = Calendar.getInstance();
      ShopDatabase.ShopRecord shop = shop("テスト食堂", 0);
      shop.address = "東京都千代田区1-1";
      shop.tel = "03-1234-5678";
      // DAY_OF_WEEK runs from 1 to 7, so subtracting 1 indexes WEEK. On a Monday (2) this gives
      // 月曜日.
      shop.holiday = WEEK.charAt(now.get(Calendar.DAY_OF_WEEK) - 1) + "曜日";
      shop.dining = "<公式>https://a.example/,<予約>https://b.example/";
      // That is 33 in all. The tag container is expected to show two views for this value.
      shop.rank = 1 | 32;
      shop.photo = Long.toString(photo());
      db.saveShop(shop);
      ShopActivity activity = openShop().get();

      TabLayout tabs = activity.findViewById(R.id.tabs);
      assertEquals(3, tabs.getTabCount());
      assertEquals("詳細", tabs.getTabAt(0).getText());
      assertEquals("メモ", tabs.getTabAt(1).getText());
      assertEquals("写真", tabs.getTabAt(2).getText());
      assertEquals("テスト食堂", text(activity, R.id.shop_name));
      assertEquals("03-1234-5678", text(activity, R.id.shop_tel));
      assertEquals(View.VISIBLE, activity.findViewById(R.id.shop_url).getVisibility());
      assertEquals(2, ((ViewGroup) activity.findViewById(R.id.tagContainer)).getChildCount());
      assertEquals(1, rowCount(activity, R.id.photoCont));

      // The map button's view intent carries the address as its q query parameter.
      activity.findViewById(R.id.button_open_map).performClick();
      Intent map = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, map.getAction());
      assertEquals("東京都千代田区1-1", map.getData().getQueryParameter("q"));
      activity.findViewById(R.id.button_call_phone).performClick();
      Intent dial = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_DIAL, dial.getAction());
      assertEquals("tel:03-1234-5678", dial.getDataString());
      activity.findViewById(R.id.button_photolist).performClick();
      shadowOf(dialog(activity, "list_dialog")).clickOnItem(1);
      assertEquals("https://b.example/", shadowOf(activity).getNextStartedActivity().getDataString());

      // A long press on the phone button copies the number to the clipboard instead of dialing.
      activity.findViewById(R.id.button_call_phone).performLongClick();
      ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
      assertEquals("03-1234-5678", clip.getPrimaryClip().getItemAt(0).getText().toString());
   }

   /**
    * The floating button marks the shop visited, finishes the screen and restarts it with the
    * boolean extra "41" set. On the new screen the toolbar's action_up item is titled 取消：訪問, and
    * choosing it clears visited again.
    */
   @Test
   public void visitFromFabAndToolbar() {
      ShopDatabase.ShopRecord shop = shop("訪問店", 0);
      ShopActivity activity = openShop().get();
      activity.findViewById(R.id.fab_action).performClick();
      assertTrue(db.findShop(shop.rowId).visited);
      assertTrue(activity.isFinishing());
      Intent again = shadowOf(activity).getNextStartedActivity();
      assertTrue(again.getBooleanExtra("41", false));

      activity = Robolectric.buildActivity(ShopActivity.class, again).setup().get();
      idle();
      assertEquals("取消：訪問", ((Toolbar) activity.findViewById(R.id.shop_detail_toolbar))
            .getMenu().findItem(R.id.action_up).getTitle().toString());
      menu(activity, R.id.shop_detail_toolbar, R.id.action_up);
      assertFalse(db.findShop(shop.rowId).visited);
   }

   /**
    * The group has rally 1 and the shop has rally 2, and this pair makes the toolbar item ask
    * through rally_dialog before marking the shop visited. The positive button marks the shop
    * visited and clears bit 2.
    */
   @Test
   public void pendingRallyAsksFirst() {
      ShopDatabase.GroupRecord group = new ShopDatabase.GroupRecord(true, "ラリー");
      group.rally = 1;
      db.saveGroup(group);
      ShopDatabase.ShopRecord shop = shop("参加店", group.groupId);
      shop.rally = 2;
      db.saveShop(shop);
      ShopActivity activity = openShop().get();
      menu(activity, R.id.shop_detail_toolbar, R.id.action_up);
      assertFalse(db.findShop(shop.rowId).visited);
      dialog(activity, "rally_dialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle();
      ShopDatabase.ShopRecord stored = db.findShop(shop.rowId);
      assertTrue(stored.visited);
      assertEquals(0, stored.rally & 2);
   }

   /**
    * The edit item starts InputActivity with the shop's rowid. The test writes the new name into
    * the store itself and returns only the row id, so the screen must reload from the store to
    * show it.
    */
   @Test
   public void editShowsTheSavedRecord() {
      ShopDatabase.ShopRecord shop = shop("旧名", 0);
      ActivityController<ShopActivity> c = openShop();
      menu(c.get(), R.id.shop_detail_toolbar, R.id.action_edit);
      Intent edit = shadowOf(c.get()).getNextStartedActivity();
      assertEquals(InputActivity.class.getName(), edit.getComponent().getClassName());
      assertEquals(shop.rowId, edit.getLongExtra("rowid", -1));

      // What InputActivity stores and returns (its form is issue 5's).
      shop.name = "新名";
      db.saveShop(shop);
      // The screen is stopped and restarted around the result, and both the name view and the
      // title must pick up the stored name.
      c.pause().stop();
      shadowOf(c.get()).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("rowid", shop.rowId));
      c.restart().resume();
      idle();
      assertEquals("新名", text(c.get(), R.id.shop_name));
      assertEquals("新名", c.get().getTitle().toString());
   }

   /**
    * Delete asks first. After confirming, the shop, its memos and every photo they name are gone,
    * the other shop's memo photo stays, and the main list drops to one row. openShop taps the
    * first row, and the name check right after opening confirms it is the shop to delete.
    */
   @Test
   public void deleteRemovesShopMemosAndPhotos() {
      ShopDatabase.ShopRecord kept = shop("残る店", 0);
      ShopDatabase.MemoRecord keptMemo = new ShopDatabase.MemoRecord(kept.shopUniq);
      keptMemo.photo = Long.toString(photo());
      db.saveMemo(keptMemo);
      ShopDatabase.ShopRecord shop = shop("消す店", 0);
      long shopPhoto = photo(), p1 = photo(), p2 = photo();
      shop.photo = Long.toString(shopPhoto);
      db.saveShop(shop);
      ShopDatabase.MemoRecord memo = new ShopDatabase.MemoRecord(shop.shopUniq);
      // A memo may name several photos, comma-separated, and both must be removed.
      memo.photo = p1 + "," + p2;
      db.saveMemo(memo);

      ShopActivity activity = openShop().get();
      assertEquals("消す店", text(activity, R.id.shop_name));
      menu(activity, R.id.shop_detail_toolbar, R.id.action_remove);
      // Nothing is removed before delete_dialog is answered.
      assertNotNull(db.findShop(shop.rowId));
      dialog(activity, "delete_dialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle();
      assertTrue(activity.isFinishing());
      assertNull(db.findShop(shop.rowId));
      assertEquals(0, db.memosOfShop(shop.shopUniq).size());
      assertFalse(db.hasPhoto(shopPhoto) || db.hasPhoto(p1) || db.hasPhoto(p2));
      assertTrue(db.hasPhoto(Long.parseLong(keptMemo.photo)));

      // Main started the shop screen for a result, so the shop screen's result code and intent go
      // back to main, which then lists only the kept shop.
      Intent sent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
      main.pause().stop();
      shadowOf(main.get()).receiveResult(sent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
      main.restart().resume();
      ListView list = main.get().findViewById(R.id.list);
      assertEquals(1, list.getAdapter().getCount());
      assertEquals(kept.rowId, ((ShopDatabase.ShopRecord) list.getAdapter().getItem(0)).rowId);
   }

   /** Chooses the file in ShareActivity's document picker and waits for MemoBatchLoader. */
   static File share(Intent intent, boolean csv) throws Exception {
      assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
      ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
      // CSV is the default choice; the zip option has to be clicked to switch.
      if (!csv) share.findViewById(R.id.share_zip).performClick();
      share.findViewById(R.id.share_button).performClick();
      // The share button asks for a document to create. The answer is a temp file's URI, as a
      // picker would return.
      Intent create = shadowOf(share).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
      File file = File.createTempFile("share", csv ? ".csv" : ".zip");
      file.deleteOnExit();
      shadowOf(share).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
      String done = share.getString(R.string.share_done);
      // Writing runs in the background, so the status text is polled until it reads share_done.
      await(() -> text(share, R.id.share_status).equals(done));
      return file;
   }

   /**
    * Worked CSV row: a field with a comma is quoted, the memo's newline becomes a space, the comma
    * between links becomes ／, and every field is followed by a space before its comma. Empty
    * fields therefore appear as a lone space.
    */
   @Test
   public void shareFromShopWritesCsv() throws Exception {
      ShopDatabase.ShopRecord shop = shop("書出店", 0);
      shop.placeWide = "東京都";
      shop.address = "千代田区1-1, 2階";
      shop.memo = "うまい\nまた来る";
      shop.dining = "<公式>https://a.example/,<予約>https://b.example/";
      db.saveShop(shop);
      ShopActivity activity = openShop().get();
      menu(activity, R.id.shop_detail_toolbar, R.id.action_share);
      Intent intent = shadowOf(activity).getNextStartedActivity();
      assertEquals("書出店", intent.getStringExtra("25"));
      File file = share(intent, true);
      // Group 0 is the one shop() was given here. Its label is read from the store rather than
      // written into the expected row.
      String group = db.findGroup(0).label;
      assertEquals("書出店 ," + group + " ,東京都 , , ,\"千代田区1-1, 2階\" , , , ,"
            + "<公式>https://a.example/／<予約>https://b.example/ ,うまい また来る\n",
            new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
   }

   /**
    * The drawer's share item sends the shop row ids in the long array "14". As a zip, the export
    * holds MiseMemo.json plus one .jpg per photo id, named by that id.
    */
   @Test
   public void shareFromDrawerWritesZip() throws Exception {
      ShopDatabase.ShopRecord shop = shop("圧縮店", 0);
      long shopPhoto = photo(), memoPhoto = photo();
      shop.photo = Long.toString(shopPhoto);
      // 0x10001 is 65537. The shop read back from the JSON has rank 1, so bit 16 is not carried
      // into that record.
      shop.rank = 0x10001;
      db.saveShop(shop);
      ShopDatabase.MemoRecord memo = new ShopDatabase.MemoRecord(shop.shopUniq);
      memo.memo = "日々";
      memo.photo = Long.toString(memoPhoto);
      db.saveMemo(memo);
      main = Robolectric.buildActivity(MainActivity.class).setup();
      NavigationView nav = main.get().findViewById(R.id.nav_view);
      nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
      Intent intent = shadowOf(main.get()).getNextStartedActivity();
      assertEquals(shop.rowId, intent.getLongArrayExtra("14")[0]);
      File file = share(intent, false);

      Set<String> names = new HashSet<>();
      JSONObject json = null;
      try (ZipInputStream zin = new ZipInputStream(new FileInputStream(file))) {
         // Collects every entry name. The JSON entry is parsed while the stream sits on it, since
         // readAllBytes on a ZipInputStream stops at the end of the current entry.
         for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            names.add(e.getName());
            if (e.getName().endsWith(".json")) {
               json = new JSONObject(new String(zin.readAllBytes(), StandardCharsets.UTF_8));
            }
         }
      }
      assertEquals(Set.of("MiseMemo.json", shopPhoto + ".jpg", memoPhoto + ".jpg"), names);
      JSONObject s = json.getJSONArray("shop").getJSONObject(0);
      // The export is decoded with the ShopRecord and MemoRecord constructors that take a
      // JSONObject, so this checks the round trip, not the raw keys.
      assertEquals("圧縮店", new ShopDatabase.ShopRecord(s, "").name);
      assertEquals(1, new ShopDatabase.ShopRecord(s, "").rank);
      assertEquals("日々", new ShopDatabase.MemoRecord(json.getJSONArray("dailymemo").getJSONObject(0)).memo);
   }

   /**
    * On the photo tab (page 2) the toolbar's action_tag item must stay hidden.
    */
   @Test
   public void galleryActionIsForPaidEditions() throws Exception {
      shop("写真店", 0);
      ShopActivity activity = openShop().get();
      ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
      idle();
      assertFalse(((Toolbar) activity.findViewById(R.id.shop_detail_toolbar)).getMenu()
            .findItem(R.id.action_tag).isVisible());

      // Past the check: PhotoSelectActivity's answer to the action (request 0).
      long p1 = photo(), p2 = photo();
      // The resolver hands id 1 to the first insert, and a byte stream is registered for that
      // item's URI, so the first photo's written bytes can be read back.
      Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
      ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
      resolver.setNextDatabaseIdForInserts(1);
      ByteArrayOutputStream first = new ByteArrayOutputStream();
      resolver.registerOutputStream(Uri.withAppendedPath(images, "1"), first);
      // Two ids in the photo extra must give two inserts and two updates. The first insert has
      // DISPLAY_NAME set to the id plus .jpg, and the update at index 1 sets IS_PENDING to 0.
      activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("photo", p1 + "," + p2));
      await(() -> resolver.getUpdateStatements().size() == 2);
      assertEquals(2, resolver.getInsertStatements().size());
      assertEquals(p1 + ".jpg", resolver.getInsertStatements().get(0).getContentValues()
            .getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME));
      assertEquals(0, (int) resolver.getUpdateStatements().get(1).getContentValues()
            .getAsInteger(MediaStore.Images.ImageColumns.IS_PENDING));
      // A JPEG starts with byte 0xFF, so the first stream received image data.
      assertEquals((byte) 0xFF, first.toByteArray()[0]);
   }

   /**
    * The memo button opens DailyMemoInputActivity with the boolean extra "46" false. The text, the
    * ランチ stamp and the picked image returned from it are stored on the shop itself and shown on
    * the detail tab.
    */
   @Test
   public void shopMemoEditIsStoredOnTheShop() throws Exception {
      ShopDatabase.ShopRecord shop = shop("メモ店", 0);
      shop.memo = "古いメモ";
      db.saveShop(shop);
      ActivityController<ShopActivity> c = openShop();
      c.get().findViewById(R.id.button_edit_memo).performClick();
      Intent edit = shadowOf(c.get()).getNextStartedActivityForResult().intent;
      assertFalse(edit.getBooleanExtra("46", true));
      c.pause().stop();

      DailyMemoInputActivity editor = Robolectric.buildActivity(DailyMemoInputActivity.class, edit).setup().get();
      EditText memoEdit = editor.findViewById(R.id.edit_text);
      assertEquals("古いメモ", memoEdit.getText().toString());
      memoEdit.setText("新しいメモ");
      editor.findViewById(R.id.stamp_button).performClick();
      TagFilterList tags = new TagFilterList(((MiseApp) editor.getApplication()).loadTagArray());
      // Finds the index of the ランチ label in the app's tag list; the label must be present for the
      // loop to stop.
      int lunch = 0;
      while (!tags.getLabel(lunch).equals("ランチ")) lunch++;
      AlertDialog stamps = dialog(editor, "stamp_dialog_fragment");
      shadowOf(stamps).clickOnItem(lunch);
      stamps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      // A long press on the photo button opens a document picker, which is answered with a temp
      // JPEG file's URI.
      editor.findViewById(R.id.photo_button).performLongClick();
      Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
      File image = File.createTempFile("pick", ".jpg");
      image.deleteOnExit();
      try (FileOutputStream out = new FileOutputStream(image)) {
         out.write(jpeg());
      }
      shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
      menu(editor, R.id.toolbar, R.id.menu_done);
      assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

      shadowOf(c.get()).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
      c.restart().resume();
      idle();
      ShopDatabase.ShopRecord stored = db.findShop(shop.rowId);
      assertEquals("新しいメモ", stored.memo);
      // The ランチ stamp is expected to set bit 512 in rank and to show one tag view, and the picked
      // image is stored as a new photo id.
      assertEquals(512, stored.rank & 512);
      assertTrue(db.hasPhoto(Long.parseLong(stored.photo)));
      assertEquals("新しいメモ", text(c.get(), R.id.shop_memo));
      assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.tagContainer)).getChildCount());
      assertEquals(1, rowCount(c.get(), R.id.photoCont));
   }

   /**
    * Of five shops in the rally group, one record has rally 4, and the count 3 / 4 leaves that
    * record out. Three of the four other shops are visited, so progress is 75%. tel holds 0,2,5
    * and photo holds three ids, and the photo layout is expected to hold two.
    */
   @Test
   public void rallyShowsProgressDaysPhotosAndLink() {
      ShopDatabase.GroupRecord group = new ShopDatabase.GroupRecord(true, "ラリー");
      group.rally = 1;
      db.saveGroup(group);
      for (int i = 0; i < 4; i++) {
         ShopDatabase.ShopRecord member = shop("店" + i, group.groupId);
         member.visited = i < 3;
         db.saveShop(member);
      }
      ShopDatabase.ShopRecord rally = shop("スタンプラリー", group.groupId);
      rally.rally = 4;
      rally.tel = "0,2,5";
      rally.photo = photo() + "," + photo() + "," + photo();
      rally.dining = "<地図>https://map.example/rally";
      Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
      start.add(Calendar.DATE, -3);
      end.add(Calendar.DATE, 10);
      // Calendar months start at 0, hence the + 1. Dates are written as year/month/day without
      // padding, joined by - into a start-end range.
      rally.holiday = start.get(Calendar.YEAR) + "/" + (start.get(Calendar.MONTH) + 1) + "/" + start.get(Calendar.DATE)
            + "-" + end.get(Calendar.YEAR) + "/" + (end.get(Calendar.MONTH) + 1) + "/" + end.get(Calendar.DATE);
      db.saveShop(rally);

      Intent intent = openFromList();
      assertEquals(RallyActivity.class.getName(), intent.getComponent().getClassName());
      RallyActivity activity = Robolectric.buildActivity(RallyActivity.class, intent).setup().get();
      assertEquals("達成率 75%", text(activity, R.id.progressText));
      assertEquals("3 / 4 店", text(activity, R.id.countText));
      // The range ends 10 days after now, so 残り10日 is expected.
      assertEquals("残り10日", text(activity, R.id.daysLeftView));
      assertEquals(2, rowCount(activity, R.id.photoLayout));
      // The <地図> prefix becomes the visible label, and the URL after it is what a click opens.
      assertEquals("地図", text(activity, R.id.dining));
      activity.findViewById(R.id.dining).performClick();
      assertEquals("https://map.example/rally", shadowOf(activity).getNextStartedActivity().getDataString());
   }

   /**
    * other is tomorrow's letter: DAY_OF_WEEK % 7 wraps Saturday (7) to index 0, Sunday. n is
    * today's count of this weekday within the month. The 曜日 forms checked here are a plain
    * weekday, a ～ range ending today, and a 第n form.
    */
   @Test
   public void closedTodayRule() {
      Calendar now = Calendar.getInstance();
      char today = WEEK.charAt(now.get(Calendar.DAY_OF_WEEK) - 1);
      char other = WEEK.charAt(now.get(Calendar.DAY_OF_WEEK) % 7);
      int n = now.get(Calendar.DAY_OF_WEEK_IN_MONTH);
      assertTrue(ShopTextUtils.isHolidayToday(today + "曜日"));
      assertFalse(ShopTextUtils.isHolidayToday(other + "曜日"));
      assertTrue(ShopTextUtils.isHolidayToday(other + "～" + today + "曜日"));
      assertTrue(ShopTextUtils.isHolidayToday("第" + n + today + "曜日"));
      // n % 5 + 1 always differs from n within 1 to 5; for example n = 5 gives 1 and n = 2 gives
      // 3.
      assertFalse(ShopTextUtils.isHolidayToday("第" + (n % 5 + 1) + today + "曜日"));
      // In a list of counts joined by ・, one matching count is enough.
      assertTrue(ShopTextUtils.isHolidayToday("第" + (n % 5 + 1) + "・第" + n + today + "曜日"));
      // The app's holiday list ends in 2025: today is no public holiday, and 祝日 is no Sunday.
      assertFalse(ShopTextUtils.isHolidayToday("祝日"));
      assertTrue(ShopTextUtils.isHolidayToday(today + "曜・祝日"));
      assertFalse(ShopTextUtils.isHolidayToday(today + "曜日（祝日の場合は営業）、不定休"));
   }

   /**
    * The shop screen is saved to a bundle and recreated while the editor is open. The result
    * reaches the new instance through callOnActivityResult with the original request code, between
    * postCreate and resume. The new instance must still store and show the memo and keep its photo
    * row.
    */
   @Test
   public void memoEditReturnedToARecreatedScreenIsStoredAndShown() {
      ShopDatabase.ShopRecord shop = shop("メモ店", 0);
      shop.memo = "古いメモ";
      shop.photo = Long.toString(photo());
      db.saveShop(shop);
      ActivityController<ShopActivity> c = openShop();
      c.get().findViewById(R.id.button_edit_memo).performClick();
      ShadowActivity.IntentForResult edit = shadowOf(c.get()).getNextStartedActivityForResult();
      Bundle saved = new Bundle();
      c.pause().stop().saveInstanceState(saved);   // the system lets the shop screen go while the editor is open
      DailyMemoInputActivity editor = Robolectric.buildActivity(DailyMemoInputActivity.class, edit.intent).setup().get();
      ((EditText) editor.findViewById(R.id.edit_text)).setText("新しいメモ");
      menu(editor, R.id.toolbar, R.id.menu_done);

      ActivityController<ShopActivity> back = Robolectric.buildActivity(ShopActivity.class, c.get().getIntent())
            .create(saved).start().restoreInstanceState(saved).postCreate(saved);
      shadowOf(back.get()).callOnActivityResult(edit.requestCode, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
      back.resume().visible();
      idle();
      assertEquals("新しいメモ", db.findShop(shop.rowId).memo);
      assertEquals("新しいメモ", text(back.get(), R.id.shop_memo));
      assertEquals(1, rowCount(back.get(), R.id.photoCont));
   }

   /**
    * A long press is made from touch events one second apart on the paused looper. With two links
    * it must open only longclick_dialog, not the list_dialog a tap opens.
    */
   @Test
   public void longPressOnSeveralLinksOffersOnlyTheCopyList() {
      ShopDatabase.ShopRecord shop = shop("リンク店", 0);
      shop.dining = "<公式>https://a.example/,<予約>https://b.example/";
      db.saveShop(shop);
      ShopActivity activity = openShop().get();
      View links = activity.findViewById(R.id.button_photolist);
      long t = SystemClock.uptimeMillis();
      links.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
      // idleFor moves the looper clock on by one second, so the long-press timeout is reached
      // between DOWN and UP.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      links.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 1, 1, 0));
      idle();
      assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("longclick_dialog"));
      assertNull(activity.getSupportFragmentManager().findFragmentByTag("list_dialog"));
   }

   /**
    * No record with row id 999 was saved in this test. The rally screen must still open, and a
    * click on its dining view starts nothing.
    */
   @Test
   public void rallyWhoseRecordIsGoneOpensWithoutCrashing() {
      Intent intent = new Intent(RuntimeEnvironment.getApplication(), RallyActivity.class).putExtra("03", 999L);
      RallyActivity activity = Robolectric.buildActivity(RallyActivity.class, intent).setup().get();
      activity.findViewById(R.id.dining).performClick();
      assertNull(shadowOf(activity).getNextStartedActivity());
   }
}
