/*
 * Robolectric tests of the daily memo lists on the all-shops screen and on the shop screen's memo
 * tab. Static helpers save shops, memos and JPEG photos straight into the app's store, then open
 * screens the way the drawer or a shop intent does. cardText reads one TextView from a card.
 * Paging is driven by scrolling the TnkScrollView, with a pause before each scroll so every scroll
 * counts as a new end.
 */
package jp.gr.java_conf.tnk.misememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Daily memo lists (all shops and the shop's tab), adding, the long-press menu, paging, jump to a date. */
@RunWith(RobolectricTestRunner.class)
public class DailyMemoTest {
   /**
    * One day in milliseconds.
    */
   static final long DAY = 86400000L;
   /**
    * Parsed once; every memo date is an offset from it.
    */
   static final long MAR1 = ShopTextUtils.parseDate("2024/03/01");

   static MiseApp app() {
      return (MiseApp) RuntimeEnvironment.getApplication();
   }

   /**
    * The saved row id is written back so intents can pass it as "03".
    */
   static ShopDatabase.ShopRecord shop(String name, String photo) {
      ShopDatabase.ShopRecord shop = new ShopDatabase.ShopRecord();
      shop.groupId = 0;
      shop.name = name;
      shop.photo = photo;
      shop.rowId = app().getStore().saveShop(shop);
      return shop;
   }

   /** A memo dated noon of day n after 2024/03/01. */
   static ShopDatabase.MemoRecord memo(ShopDatabase.ShopRecord shop, int n, String text, String photo) {
      ShopDatabase.MemoRecord memo = new ShopDatabase.MemoRecord(shop.shopUniq);
      // n * DAY is a long, so large n cannot overflow int; for example, n = 2 gives MAR1 plus 2.5
      // days.
      memo.date = MAR1 + n * DAY + DAY / 2;
      memo.memo = text;
      memo.photo = photo;
      app().getStore().saveMemo(memo);
      return memo;
   }

   static long photo(int w, int h) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Compresses a blank bitmap of the given size at JPEG quality 90 and returns the store's new
      // photo id.
      Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
      return app().getStore().saveNewPhoto(out.toByteArray());
   }

   /** Whether some TextView under root shows text (snackbars included). */
   static boolean shows(View root, String text) {
      // Searches depth-first and returns at the first exact text match.
      if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
         return true;
      }
      if (root instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            if (shows(((ViewGroup) root).getChildAt(i), text)) {
               return true;
            }
         }
      }
      return false;
   }

   /** Presses OK; AlertDialog hands the press on through the main looper. */
   static void ok(AlertDialog dialog) {
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
   }

   static String cardText(LinearLayout list, int i, int id) {
      // Looks the id up inside the i-th card only.
      return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
   }

   /** The shop screen on its memo tab. */
   static ActivityController<ShopActivity> memoTab(ShopDatabase.ShopRecord shop) {
      Intent intent = new Intent(app(), ShopActivity.class).putExtra("03", shop.rowId);
      ActivityController<ShopActivity> controller = Robolectric.buildActivity(ShopActivity.class, intent).setup();
      ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);
      ShadowLooper.idleMainLooper();
      return controller;
   }

   /** The drawer's Daily memo item on the main screen, and the screen it starts. */
   static DailyMemoActivity openDailyMemo() {
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_daily_memo, 0);
      Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
      return Robolectric.buildActivity(DailyMemoActivity.class, intent).setup().get();
   }

   static void scrollTo(DailyMemoActivity activity, int y) throws InterruptedException {
      // TnkScrollView reports an end at most every 300 ms.
      Thread.sleep(310);
      ((TnkScrollView) activity.findViewById(R.id.daily_memoScroll)).scrollTo(0, y);
      ShadowLooper.idleMainLooper();
   }

   /** Memos m0 (oldest) to m12 of one shop, on the all-shops screen. */
   static DailyMemoActivity thirteenMemos() {
      ShopDatabase.ShopRecord shop = shop("店", "");
      // Days 0 to 12 make m12 the newest and m0 the oldest.
      for (int n = 0; n < 13; n++) {
         memo(shop, n, "m" + n, "");
      }
      return openDailyMemo();
   }

   @Test
   public void allShopsListsNewestFirstAndTapOpensTheShop() {
      ShopDatabase.ShopRecord a = shop("店A", "");
      ShopDatabase.ShopRecord b = shop("店B", "");
      memo(a, 1, "古い", "");
      memo(b, 2, "新しい", "");
      DailyMemoActivity activity = openDailyMemo();
      LinearLayout list = activity.findViewById(R.id.daily_linearMemos);
      // One card per memo, newest first, so 店B's day-2 memo comes first.
      assertEquals(2, list.getChildCount());
      assertEquals("店B", cardText(list, 0, R.id.memoShop));
      assertEquals("新しい", cardText(list, 0, R.id.memoMemo));
      // The date line is the memo's timestamp formatted with its weekday.
      assertEquals(ShopTextUtils.formatDateWithWeekday(MAR1 + 2 * DAY + DAY / 2), cardText(list, 0, R.id.memoDate));
      assertEquals("店A", cardText(list, 1, R.id.memoShop));
      assertEquals(View.GONE, activity.findViewById(R.id.daily_memoEmpty).getVisibility());

      list.getChildAt(0).findViewById(R.id.memoCardRoot).performClick();
      Intent shop = shadowOf(activity).getNextStartedActivity();
      assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
      // Tapping a card opens ShopActivity with that memo's shop row id.
      assertEquals(b.rowId, shop.getLongExtra("03", 0));
   }

   @Test
   public void pagingShowsTenThenTwoMoreAtTheBottomUpToTheEnd() throws Exception {
      DailyMemoActivity activity = thirteenMemos();
      LinearLayout list = activity.findViewById(R.id.daily_linearMemos);
      // The first page holds ten memos, m12 down to m3.
      assertEquals(10, list.getChildCount());
      assertEquals("m12", cardText(list, 0, R.id.memoMemo));
      // Scrolling to the bottom adds two cards (12, ending with m1), and scrolling again adds the
      // last one (13, ending with m0).
      scrollTo(activity, 100000);
      assertEquals(12, list.getChildCount());
      assertEquals("m1", cardText(list, 11, R.id.memoMemo));
      scrollTo(activity, 100000);
      assertEquals(13, list.getChildCount());
      assertEquals("m0", cardText(list, 12, R.id.memoMemo));
   }

   @Test
   public void jumpToDateListsFromThatDayAndScrollingToTopAddsNewerOnes() throws Exception {
      DailyMemoActivity activity = thirteenMemos();
      shadowOf(activity).clickMenuItem(R.id.pickDate);
      ShadowLooper.idleMainLooper();
      DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker");
      DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
      // The month is zero-based, so this is 2024/03/05, which is day 4; the list then holds m4
      // down to m0.
      dialog.updateDate(2024, 2, 5);
      ok(dialog);
      LinearLayout list = activity.findViewById(R.id.daily_linearMemos);
      assertEquals(5, list.getChildCount());
      assertEquals("m4", cardText(list, 0, R.id.memoMemo));

      // Scrolling down slightly and back to the top puts the newer m6 and m5 above m4.
      scrollTo(activity, 100);
      scrollTo(activity, 0);
      assertEquals(7, list.getChildCount());
      assertEquals("m6", cardText(list, 0, R.id.memoMemo));
      assertEquals("m5", cardText(list, 1, R.id.memoMemo));
      assertEquals("m4", cardText(list, 2, R.id.memoMemo));
   }

   @Test
   public void shopTabShowsEmptyTextThenTheAddedMemo() {
      ShopDatabase.ShopRecord shop = shop("店", "");
      ActivityController<ShopActivity> controller = memoTab(shop);
      ShopActivity activity = controller.get();
      // isShown checks the whole parent chain, so the empty text is really visible on the tab.
      assertTrue(activity.findViewById(R.id.daily_memoEmpty).isShown());

      activity.findViewById(R.id.floatingActionButton).performClick();
      // The floating button starts DailyMemoInputActivity for a result, and the test types into it
      // and presses done.
      ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
      DailyMemoInputActivity input = Robolectric.buildActivity(DailyMemoInputActivity.class, add.intent).setup().get();
      ((EditText) input.findViewById(R.id.edit_text)).setText("また来たい");
      shadowOf(input).clickMenuItem(R.id.menu_done);
      // The input screen's result is fed back by hand, and the tab is paused and resumed before
      // its list is checked.
      shadowOf(activity).receiveResult(add.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
      controller.pause().resume();

      LinearLayout list = activity.findViewById(R.id.daily_linearMemos);
      assertEquals(1, list.getChildCount());
      assertEquals("また来たい", cardText(list, 0, R.id.memoMemo));
      assertEquals(View.GONE, activity.findViewById(R.id.daily_memoEmpty).getVisibility());
      // The memo also reached the store.
      assertEquals("また来たい", ((ShopDatabase.MemoRecord) app().getStore().memosOfShop(shop.shopUniq).get(0)).memo);
   }

   @Test
   public void freeEditionStopsAddingAtTwoMemos() {
      ShopDatabase.ShopRecord shop = shop("店", "");
      memo(shop, 1, "一", "");
      memo(shop, 2, "二", "");
      ShopActivity activity = memoTab(shop).get();
      LinearLayout list = activity.findViewById(R.id.daily_linearMemos);
      assertEquals("二", cardText(list, 0, R.id.memoMemo));
      assertEquals("一", cardText(list, 1, R.id.memoMemo));

      activity.findViewById(R.id.floatingActionButton).performClick();
      ShadowLooper.idleMainLooper();
      // At the limit no input screen starts, and a message with the limit text appears instead.
      assertNull(shadowOf(activity).getNextStartedActivityForResult());
      assertTrue(shows(activity.getWindow().getDecorView(), "メモは2件までです"));
   }

   @Test
   public void longPressOffersCopyEditAndDeleteAfterAConfirm() {
      ShopDatabase.ShopRecord shop = shop("店", "");
      ShopDatabase.MemoRecord memo = memo(shop, 1, "うまい", "");
      ShopActivity activity = memoTab(shop).get();
      LinearLayout list = activity.findViewById(R.id.daily_linearMemos);

      list.getChildAt(0).findViewById(R.id.memoCardRoot).performLongClick();
      ShadowLooper.idleMainLooper();
      // Item 0 copies the shop name, date and memo, joined by ShopTextUtils.LINE_SEPARATOR.
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
      ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
      String date = ShopTextUtils.formatDateWithWeekday(memo.date);
      assertEquals("店" + ShopTextUtils.LINE_SEPARATOR + date + ShopTextUtils.LINE_SEPARATOR + "うまい",
            clipboard.getPrimaryClip().getItemAt(0).getText().toString());

      list.getChildAt(0).findViewById(R.id.memoCardRoot).performLongClick();
      ShadowLooper.idleMainLooper();
      // Item 1 opens the input screen to edit this memo, with its id under "uniqid" and "46" true.
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
      Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(DailyMemoInputActivity.class.getName(), edit.getComponent().getClassName());
      assertEquals(memo.memoId, edit.getLongExtra("uniqid", 0));
      assertTrue(edit.getBooleanExtra("46", false));

      list.getChildAt(0).findViewById(R.id.memoCardRoot).performLongClick();
      ShadowLooper.idleMainLooper();
      // Item 2 asks for confirmation, and the memo stays in the store until OK is pressed.
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
      ShadowLooper.idleMainLooper();
      AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(1, app().getStore().memosOfShop(shop.shopUniq).size());
      ok(confirm);
      assertEquals(0, app().getStore().memosOfShop(shop.shopUniq).size());
      // After the delete, the card is removed and the empty text shows.
      assertEquals(0, list.getChildCount());
      assertTrue(activity.findViewById(R.id.daily_memoEmpty).isShown());
   }
}
