/*
 * Robolectric tests of DailyMemoInputActivity, reached as a user reaches it from ShopActivity's
 * memo tab, either by the add button or by a memo's long-press edit item. Shops, memos, stored
 * photos and the tab come from DailyMemoTest's helpers. Results are read through done(), which
 * clicks Done and requires RESULT_OK. Photo thumbnails are counted and tapped through nested views
 * under photo_scroll_view. The class runs in native graphics mode, so setUp decodes one image on
 * the main thread before any thumbnail loader starts.
 */
package jp.gr.java_conf.tnk.misememo;

import static jp.gr.java_conf.tnk.misememo.DailyMemoTest.app;
import static jp.gr.java_conf.tnk.misememo.DailyMemoTest.memo;
import static jp.gr.java_conf.tnk.misememo.DailyMemoTest.memoTab;
import static jp.gr.java_conf.tnk.misememo.DailyMemoTest.ok;
import static jp.gr.java_conf.tnk.misememo.DailyMemoTest.photo;
import static jp.gr.java_conf.tnk.misememo.DailyMemoTest.shop;
import static jp.gr.java_conf.tnk.misememo.DailyMemoTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** DailyMemoInputActivity: date, stamps, voice, photos (pickers, menu, rotation, order), Done and Back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemoEditorTest {

   /**
    * Robolectric's native graphics look their JNI classes up on first use; when that falls on a
    * thumbnail loader's background thread, the JVM aborts ("Class not found: java/nio/FloatBuffer").
    * A decode from a file descriptor on the main thread makes the first use happen here.
    */
   static void nativeClassesOnTheMainThread() throws Exception {
      // imageFile writes a real JPEG, and decoding it by file descriptor triggers the native class
      // lookup on this thread.
      try (FileInputStream in = new FileInputStream(imageFile("init.jpg").getPath())) {
         BitmapFactory.decodeFileDescriptor(in.getFD());
      }
   }

   @Before
   public void setUp() throws Exception {
      // Runs before every test because any test may start thumbnail loaders.
      nativeClassesOnTheMainThread();
   }

   /** The editor for a new memo, from the shop tab's add button. */
   static DailyMemoInputActivity newMemo(ShopDatabase.ShopRecord shop) {
      // The add button starts the editor for result, and the editor is then built from that
      // intent.
      ShopActivity activity = memoTab(shop).get();
      activity.findViewById(R.id.floatingActionButton).performClick();
      Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
      return Robolectric.buildActivity(DailyMemoInputActivity.class, intent).setup().get();
   }

   /** The editor for the tab's first memo, from its long-press menu. */
   static ActivityController<DailyMemoInputActivity> editFirst(ShopDatabase.ShopRecord shop) {
      ShopActivity activity = memoTab(shop).get();
      LinearLayout list = activity.findViewById(R.id.daily_linearMemos);
      // Long-pressing the first memo card shows a dialog; item 1 is clicked and starts the editor
      // for result.
      list.getChildAt(0).findViewById(R.id.memoCardRoot).performLongClick();
      ShadowLooper.idleMainLooper();
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
      Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
      // Returns the controller so tests can pause and resume the editor.
      return Robolectric.buildActivity(DailyMemoInputActivity.class, intent).setup();
   }

   static Uri imageFile(String name) throws Exception {
      File file = new File(app().getCacheDir(), name);
      try (FileOutputStream out = new FileOutputStream(file)) {
         // A blank 40 by 20 bitmap saved as JPEG at quality 90; a file with the same name is
         // overwritten.
         Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
      return Uri.fromFile(file);
   }

   /** The row of photo thumbnails. */
   static ViewGroup row(DailyMemoInputActivity input) {
      ViewGroup photos = input.findViewById(R.id.photo_scroll_view);
      // Thumbnails sit two levels down: the scroll view's first child, then that child's first
      // child. An empty scroll view gives null, which thumbnails counts as 0.
      return photos.getChildCount() == 0 ? null : (ViewGroup) ((ViewGroup) photos.getChildAt(0)).getChildAt(0);
   }

   static int thumbnails(DailyMemoInputActivity input) {
      return row(input) == null ? 0 : row(input).getChildCount();
   }

   /** Taps a thumbnail and returns its photo menu. */
   static Dialog menu(DailyMemoInputActivity input, int i) {
      row(input).getChildAt(i).performClick();
      // Returns the most recently created dialog in the app, which is the menu the tap just
      // opened.
      return ShadowDialog.getLatestDialog();
   }

   static Intent done(DailyMemoInputActivity input) {
      shadowOf(input).clickMenuItem(R.id.menu_done);
      assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
      return shadowOf(input).getResultIntent();
   }

   @Test
   public void dateStampsAndVoiceGoIntoTheDoneResult() {
      DailyMemoInputActivity input = newMemo(shop("店", ""));
      assertEquals("店", input.getTitle().toString());
      input.findViewById(R.id.date_button).performClick();
      ShadowLooper.idleMainLooper();
      assertTrue(ShadowDialog.getLatestDialog().isShowing());
      ShadowDialog.getLatestDialog().dismiss();
      // Robolectric's createPendingResult gives null, so the picker's result is delivered as
      // Android delivers it: to onActivityResult under the request code 4 that it targets.
      long jan15 = ShopTextUtils.parseDate("2024/01/15");
      // The chosen date travels in milliseconds under "date".
      input.onActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("date", jan15));
      assertEquals(ShopTextUtils.formatDateWithWeekday(jan15), ((TextView) input.findViewById(R.id.date_text)).getText().toString());

      input.findViewById(R.id.stamp_button).performClick();
      ShadowLooper.idleMainLooper();
      AlertDialog stamps = ShadowAlertDialog.getLatestAlertDialog();
      // The first stamp item followed by OK is expected to show five stars and give rank 1 in the
      // result.
      shadowOf(stamps).clickOnItem(0);
      ok(stamps);
      assertTrue(shows(input.findViewById(R.id.stamp_scroll_view), "★★★★★"));

      EditText edit = input.findViewById(R.id.edit_text);
      edit.setText("窓際の席");
      // With the cursor at 2, the first recognised phrase is inserted there: 窓際 + 奥 + の席; the
      // second candidate is ignored.
      edit.setSelection(2);
      input.findViewById(R.id.speech_button).performClick();
      ShadowActivity.IntentForResult speech = shadowOf(input).getNextStartedActivityForResult();
      assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
      Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("奥", "億")));
      shadowOf(input).receiveResult(speech.intent, Activity.RESULT_OK, heard);
      assertEquals("窓際奥の席", edit.getText().toString());

      Intent result = done(input);
      assertTrue(result.getBooleanExtra("42", false));
      assertEquals(jan15, result.getLongExtra("date", 0));
      assertEquals(1, result.getIntExtra("rank", 0));
      assertEquals("窓際奥の席", result.getStringExtra("memo"));
   }

   @Test
   public void photosComeFromThePhotoPickerAndTheDocumentPickerUpToTwo() throws Exception {
      DailyMemoInputActivity input = newMemo(shop("店", ""));
      input.findViewById(R.id.photo_button).performClick();
      ShadowActivity.IntentForResult pick = shadowOf(input).getNextStartedActivityForResult();
      assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.getAction());
      // The photo picker is started without a maximum count extra.
      assertFalse(pick.intent.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX));
      // A single pick comes back in getData().
      shadowOf(input).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(imageFile("a.jpg")));
      assertEquals(1, thumbnails(input));

      // A long press opens the document picker instead of the photo picker.
      input.findViewById(R.id.photo_button).performLongClick();
      ShadowActivity.IntentForResult document = shadowOf(input).getNextStartedActivityForResult();
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, document.intent.getAction());
      shadowOf(input).receiveResult(document.intent, Activity.RESULT_OK, new Intent().setData(imageFile("b.jpg")));
      assertEquals(2, thumbnails(input));

      // With two photos held, a third pick starts nothing and shows the two-photo limit message.
      input.findViewById(R.id.photo_button).performClick();
      ShadowLooper.idleMainLooper();
      assertNull(shadowOf(input).getNextStartedActivityForResult());
      assertTrue(shows(input.getWindow().getDecorView(), "写真は2枚までです"));
      // Photo ids come back joined by commas.
      assertEquals(2, done(input).getStringExtra("photo").split(",").length);
   }

   @Test
   public void photoMenuMovesAndDeletesAfterAConfirm() {
      ShopDatabase.ShopRecord shop = shop("店", "");
      // Three stored photos of different widths, attached to one memo in this order.
      long p0 = photo(40, 20), p1 = photo(30, 20), p2 = photo(50, 20);
      memo(shop, 1, "写真", p0 + "," + p1 + "," + p2);
      DailyMemoInputActivity input = editFirst(shop).get();
      assertEquals(3, thumbnails(input));

      Dialog menu = menu(input, 0);
      // The first thumbnail's menu has no move-left item, and the replace item is hidden.
      assertEquals(View.GONE, menu.findViewById(R.id.move_left_component).getVisibility());
      assertEquals(View.GONE, menu.findViewById(R.id.replace_option_component).getVisibility());
      menu.findViewById(R.id.move_right_component).performClick();   // p1,p0,p2
      // The last thumbnail's menu has no move-right item.
      assertEquals(View.GONE, menu(input, 2).findViewById(R.id.move_right_component).getVisibility());
      // Deleting first asks for confirmation; only OK removes the photo.
      menu(input, 0).findViewById(R.id.delete_option_component).performClick();
      ShadowLooper.idleMainLooper();
      AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(shows(confirm.getWindow().getDecorView(), "この写真を削除しますか？"));
      ok(confirm);   // p0,p2
      assertEquals(2, thumbnails(input));
      menu(input, 1).findViewById(R.id.move_left_component).performClick(); // p2,p0
      assertEquals(p2 + "," + p0, done(input).getStringExtra("photo"));
   }

   static boolean red(Bitmap bitmap, int x, int y) {
      int pixel = bitmap.getPixel(x, y);
      // Loose thresholds allow for JPEG colour drift near the red and blue halves.
      return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
   }

   static Bitmap stored(String id) {
      // Loads the stored bytes for a photo id and decodes them so pixels can be checked.
      byte[] bytes = app().getStore().loadPhoto(Long.parseLong(id));
      return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
   }

   @Test
   public void rotationTurnsClockwiseOrBackInTheSameSlot() {
      // Left half red, right half blue.
      Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
      source.eraseColor(Color.BLUE);
      for (int x = 0; x < 20; x++) {
         for (int y = 0; y < 20; y++) {
            source.setPixel(x, y, Color.RED);
         }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Quality 100 keeps the two halves' colours distinct after compression.
      source.compress(Bitmap.CompressFormat.JPEG, 100, out);
      long first = photo(10, 10);
      // Two identical photos, so each slot can be turned a different way and compared.
      long p1 = app().getStore().saveNewPhoto(out.toByteArray()), p2 = app().getStore().saveNewPhoto(out.toByteArray());
      ShopDatabase.ShopRecord shop = shop("店", "");
      memo(shop, 1, "", first + "," + p1 + "," + p2);
      DailyMemoInputActivity input = editFirst(shop).get();

      // Slot 1 is turned 90 degrees clockwise and slot 2 by 270, which is a quarter-turn back.
      menu(input, 1).findViewById(R.id.rotate_90_component).performClick();
      menu(input, 2).findViewById(R.id.rotate_270_component).performClick();
      String[] ids = done(input).getStringExtra("photo").split(",");
      // The untouched first photo keeps its id.
      assertEquals(Long.toString(first), ids[0]);
      Bitmap clockwise = stored(ids[1]), counter = stored(ids[2]);
      // A 40 by 20 image becomes 20 wide and 40 high after a quarter turn.
      assertEquals(20, clockwise.getWidth());
      assertEquals(40, clockwise.getHeight());
      // The left half comes on top when turned clockwise, at the bottom when turned back.
      assertTrue(red(clockwise, 10, 5) && !red(clockwise, 10, 35));
      assertTrue(red(counter, 10, 35) && !red(counter, 10, 5));
   }

   @Test
   public void replaceKeepsWhatPhotoSelectReturns() {
      ShopDatabase.ShopRecord shop = shop("店", "");
      long p0 = photo(40, 20), p1 = photo(30, 20);
      memo(shop, 1, "", p0 + "," + p1);
      ActivityController<DailyMemoInputActivity> controller = editFirst(shop);
      DailyMemoInputActivity input = controller.get();
      // What the menu's replace item starts outside the free edition (launchPhotoReplace).
      app().lastTagId = -1;
      app().notice = p0 + "," + p1;
      input.photoReplaceLauncher.launch(new Intent(input, PhotoSelectActivity.class));
      ShadowActivity.IntentForResult pick = shadowOf(input).getNextStartedActivityForResult();
      PhotoSelectActivity select = Robolectric.buildActivity(PhotoSelectActivity.class, pick.intent).setup().get();
      // Selecting cell 1 returns p1.
      PhotoViewTest.cell(select.findViewById(R.id.gallery), 1).performClick();
      // The editor is paused while the result arrives and resumed afterwards, as when it sits
      // behind the selection screen.
      controller.pause();
      shadowOf(input).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
      controller.resume();
      // Replace keeps only what the selection returned: a single thumbnail, p1.
      assertEquals(1, thumbnails(input));
      assertEquals(Long.toString(p1), done(input).getStringExtra("photo"));
   }

   @Test
   public void backAsksWhenChangedAndDiscardDropsTheNewPhotos() throws Exception {
      DailyMemoInputActivity input = newMemo(shop("店", ""));
      input.findViewById(R.id.photo_button).performClick();
      ShadowActivity.IntentForResult pick = shadowOf(input).getNextStartedActivityForResult();
      shadowOf(input).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(imageFile("c.jpg")));
      ((EditText) input.findViewById(R.id.edit_text)).setText("書きかけ");

      // Back with a new photo and changed text asks first instead of finishing.
      input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      ShadowLooper.idleMainLooper();
      assertFalse(input.isFinishing());
      AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(shows(confirm.getWindow().getDecorView(), "内容が変わっています。破棄しますか？"));
      ok(confirm);
      assertTrue(input.isFinishing());
      assertEquals(Activity.RESULT_CANCELED, shadowOf(input).getResultCode());
      String photo = shadowOf(input).getResultIntent().getStringExtra("photo");
      // Discarding removes the newly added photo from the store, though the result intent still
      // carries its id.
      assertFalse(app().getStore().hasPhoto(Long.parseLong(photo)));
   }
}
