/*
 * Tests the main list screen: row content and count, sort orders, tapping shops, the recent list,
 * visit and tag filters, search, pull to refresh, group switching in the drawer, the drawer's
 * other items, the readme shown after an update, and long press. Tests seed shops and preferences
 * through the base class, start the screen, act through clicks, menus, the drawer or activity
 * results, and read back rows, title, mode text and preferences. Several tests change a preference
 * and then pause and resume so the screen applies it. Values the screen saves on pause, such as
 * the recent list under "09", are read only after ctl.pause().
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
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Issue 5: the main screen's list, filters, search, recent list, drawer and long press. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends MainScreenBase {
   @Test
   public void listShowsRowsOfCurrentGroupWithTitleInfoBarsTagsAndThumbnail() {
      // An 80×60 bitmap is stored as a JPEG photo, and its id goes into the shop's photo field as
      // a string, so the row has a thumbnail to show.
      Bitmap bmp = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
      long photo = app().getStore().saveNewPhoto(out.toByteArray());
      shop("そば処", "東京", "神田", "そば", false, 0);
      // Rank 1 | 4 gives two tag chips, ★★★★★ for bit 1 and ★★★ for bit 4. The status colour below
      // is computed with the combined value 5.
      long id = shop("あさひ亭", "東京", "銀座", "洋食", true, 1 | 4);
      ShopDatabase.ShopRecord s = app().getStore().findShop(id);
      s.photo = Long.toString(photo);
      app().getStore().saveShop(s);
      ShopDatabase.ShopRecord other = new ShopDatabase.ShopRecord();
      other.groupId = 7;
      other.name = "別グループの店";
      app().getStore().saveShop(other);
      // Key "16" set to 0 sorts by name, as listed in the sort test. Key "26" set to 1 shows
      // thumbnails, and setting it back to 0 at the end hides img1.
      prefs().edit().putInt("16", 0).putInt("26", 1).commit();
      start();

      assertEquals(Arrays.asList("あさひ亭", "そば処"), names());
      // Only the two group-0 shops are counted. The shop in group 7 stays out of both the rows and
      // the title count.
      assertEquals(act.getString(R.string.default_group) + " (2)", act.getTitle().toString());
      View row = row(0);
      assertEquals("銀座 洋食", ((TextView) row.findViewById(R.id.address)).getText().toString());
      assertEquals(ContextCompat.getColor(act, R.color.visitedShop),
            ((ColorDrawable) row.findViewById(R.id.visitedBar).getBackground()).getColor());
      assertEquals(ContextCompat.getColor(act, R.color.unvisitedShop),
            ((ColorDrawable) row(1).findViewById(R.id.visitedBar).getBackground()).getColor());
      assertEquals(ShopTextUtils.getStatusColor(act, true, 5, ""),
            ((ColorDrawable) row.findViewById(R.id.statusBar).getBackground()).getColor());
      android.widget.LinearLayout chips = row.findViewById(R.id.tag_chips);
      assertEquals(2, chips.getChildCount());
      assertEquals("★★★★★", ((TextView) chips.getChildAt(0)).getText().toString());
      assertEquals("★★★", ((TextView) chips.getChildAt(1)).getText().toString());
      assertEquals(View.VISIBLE, row.findViewById(R.id.img1).getVisibility());

      prefs().edit().putInt("26", 0).commit();
      ctl.pause().resume();
      assertEquals(View.GONE, row(0).findViewById(R.id.img1).getVisibility());
   }

   @Test
   public void sortSettingOrdersTheList() {
      shop("かもめ", "", "しながわ", "", false, 0);
      shop("あひる", "", "うめだ", "", false, 0);
      shop("うさぎ", "", "しぶや", "", false, 0);
      shop("いるか", "", "うめだ", "", false, 0);
      start();
      // Each row is the expected list for the value of key "16" at its index. The screen starts at
      // 1 without any preference being set.
      String[][] expected = {
            {"あひる", "いるか", "うさぎ", "かもめ"},   // 0 name
            {"いるか", "うさぎ", "あひる", "かもめ"},   // 1 newest first (default)
            {"あひる", "いるか", "かもめ", "うさぎ"},   // 2 local place, then name
            {"いるか", "あひる", "かもめ", "うさぎ"},   // 3 local place, then newest
      };
      assertEquals(Arrays.asList(expected[1]), names());
      for (int order = 0; order < 4; order++) {
         // Each order is written and then applied with a pause and resume. After the loop, "16" is
         // left at 3.
         prefs().edit().putInt("16", order).commit();
         ctl.pause().resume();
         assertEquals("order " + order, Arrays.asList(expected[order]), names());
      }
   }

   @Test
   public void tapOpensShopOrRallyAndPutsShopFirstInRecentList() {
      long first = shop("一番", "", "", "", false, 0);
      long second = shop("二番", "", "", "", false, 0);
      ShopDatabase.ShopRecord rally = new ShopDatabase.ShopRecord();
      rally.groupId = 0;
      rally.name = "ラリー";
      rally.rally = 4;
      long rallyId = app().getStore().saveShop(rally);
      start();
      // The rally shop was saved last, so it comes first in the default newest-first order.
      assertEquals(Arrays.asList("ラリー", "二番", "一番"), names());

      tapRow(0);
      // A rally row opens RallyActivity with a plain start, not for a result, and the id is in
      // "03".
      Intent rallyIntent = shadowOf(act).getNextStartedActivity();
      assertEquals(RallyActivity.class.getName(), rallyIntent.getComponent().getClassName());
      assertEquals(rallyId, rallyIntent.getLongExtra("03", -1));

      // An ordinary shop opens ShopActivity for a result with its id in "03". Row 2 is 一番, and row
      // 1 is 二番.
      tapRow(2);
      ShadowActivity.IntentForResult sent = nextForResult();
      assertEquals(ShopActivity.class.getName(), sent.intent.getComponent().getClassName());
      assertEquals(first, sent.intent.getLongExtra("03", -1));
      tapRow(1);
      sent = nextForResult();
      assertEquals(second, sent.intent.getLongExtra("03", -1));

      ctl.pause();
      // Saved on pause as comma-joined ids, most recently opened first. The rally shop, opened
      // first, ends up last.
      assertEquals(second + "," + first + "," + rallyId, prefs().getString("09", ""));
      ctl.resume();
      // The list mode shows the recent shops in the same order as the saved ids.
      click(R.id.mode_list);
      assertEquals(Arrays.asList("二番", "一番", "ラリー"), names());

      // the shop screen deleted the shop: RESULT_OK without extras drops it from the list
      shadowOf(act).receiveResult(sent.intent, Activity.RESULT_OK, new Intent());
      ctl.pause();
      // Only 二番, whose request got the empty OK result, leaves the saved list.
      assertEquals(first + "," + rallyId, prefs().getString("09", ""));
   }

   @Test
   public void recentListKeepsTenShopsInTheFreeEdition() {
      // Eleven shops, 店0 to 店10. Under newest-first order, 店10 is row 0 and 店0 is row 10.
      for (int i = 0; i < 11; i++) {
         shop("店" + i, "", "", "", false, 0);
      }
      start();
      // Tapping from row 10 down to row 0 opens 店0 first and 店10 last. With a limit of ten, 店0
      // falls off, leaving 店10 down to 店1.
      for (int i = 10; i >= 0; i--) {
         tapRow(i);   // oldest first, so 店10 is opened last
         nextForResult();
      }
      click(R.id.mode_list);
      List<String> names = names();
      assertEquals(10, names.size());
      assertEquals("店10", names.get(0));
      assertEquals("店1", names.get(9));
      assertEquals(act.getString(R.string.listMode, 10),
            ((TextView) act.findViewById(R.id.mode_text)).getText().toString());
      ctl.pause();
      assertEquals(10, prefs().getString("09", "").split(",").length);
   }

   @Test
   public void modeButtonsFilterByVisitState() {
      shop("行った店", "", "", "", true, 0);
      shop("まだの店", "", "", "", false, 0);
      start();
      click(R.id.mode_visited);
      assertEquals(Arrays.asList("行った店"), names());
      click(R.id.mode_unvisited);
      assertEquals(Arrays.asList("まだの店"), names());
      click(R.id.mode_all);
      assertEquals(2, names().size());
   }

   @Test
   public void noResultTextWhenAFilterMatchesNothing() {
      shop("まだの店", "", "", "", false, 0);
      start();
      click(R.id.mode_visited);
      // When nothing matches, the list gets no adapter. The empty view shows nosearchresult, and
      // the title count is 0.
      assertNull(list().getAdapter());
      TextView empty = act.findViewById(R.id.list_empty);
      assertEquals(View.VISIBLE, empty.getVisibility());
      assertEquals(act.getString(R.string.nosearchresult), empty.getText().toString());
      assertTrue(act.getTitle().toString().endsWith(" (0)"));
   }

   /**
    * Ticks the given positions in the list of the latest dialog, which must be an AlertDialog.
    */
   void tickTags(int... positions) {
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      ListView items = dialog.getListView();
      for (int p : positions) {
         items.performItemClick(items.getAdapter().getView(p, null, items), p, p);
      }
   }

   @Test
   public void tagDialogKeepsShopsWithAllTicksOrWithAnyTick() {
      shop("両方", "", "", "", false, 1 | 2);
      shop("五つ星だけ", "", "", "", false, 1);
      shop("なし", "", "", "", false, 0);
      start();
      // mode_cycle opens the tag dialog. Positions 0 and 1 stand for bits 1 and 2 of the rank.
      click(R.id.mode_cycle);
      tickTags(0, 1);   // ★★★★★ (1) and ★★★★ (2)
      // The positive button keeps only shops that have every tick, which is just 両方 (1 | 2), and
      // stores true under "44".
      press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
      assertEquals(Arrays.asList("両方"), names());
      assertTrue(prefs().getBoolean("44", false));

      click(R.id.mode_cycle);   // the dialog opens with the ticks of the current mask
      // The negative button keeps shops with any tick and stores false under "44". 五つ星だけ (bit 1)
      // joins 両方, and なし stays out.
      press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_NEGATIVE);
      assertEquals(Arrays.asList("五つ星だけ", "両方"), names());
      assertFalse(prefs().getBoolean("44", true));
   }

   @Test
   public void searchScreenResultListsMatchesOfNameMemoOrBoth() {
      shop("カニ本舗", "", "", "", false, 0);
      long memoShop = shop("海の家", "", "", "", false, 0);
      ShopDatabase.ShopRecord s = app().getStore().findShop(memoShop);
      s.memo = "かにが旨い";
      app().getStore().saveShop(s);
      shop("そば屋", "", "", "", false, 0);
      start();

      // Each case pairs the index of a radio button with the sorted names expected for "かに". カニ本舗
      // matches by name in katakana, and 海の家 matches by its hiragana memo.
      String[][] cases = {{"0", "カニ本舗"}, {"1", "海の家"}, {"2", "カニ本舗,海の家"}};
      int[] radios = {R.id.search_field_name, R.id.search_field_memo, R.id.search_field_all};
      for (String[] c : cases) {
         click(R.id.mode_search);
         ShadowActivity.IntentForResult sent = nextForResult();
         assertEquals(SearchActivity.class.getName(), sent.intent.getComponent().getClassName());
         SearchActivity search = Robolectric.buildActivity(SearchActivity.class, sent.intent).setup().get();
         ((TextView) search.findViewById(R.id.search_text)).setText("かに");
         search.findViewById(radios[Integer.parseInt(c[0])]).performClick();
         search.findViewById(R.id.search_button).performClick();
         assertTrue(search.isFinishing());
         feedBack(sent, search);
         List<String> names = names();
         names.sort(null);
         assertEquals(c[1], String.join(",", names));
      }
      // After the loop, the mode text shows the label of the last radio used, search_field_all,
      // followed by the query.
      assertEquals(act.getString(R.string.allInput) + "：かに",
            ((TextView) act.findViewById(R.id.mode_text)).getText().toString());
   }

   @Test
   public void searchWordsMustAllMatchInEitherKana() {
      long both = shop("寿司とカニの店", "", "", "", false, 0);
      shop("カニ料理", "", "", "", false, 0);
      long other = shop("すしかに", "", "", "", false, 0);
      ShopDatabase db = app().getStore();
      db.setCurrentGroup(-1);
      assertEquals(Arrays.asList(both), db.listShopIdsByName("寿司 かに", false));
      assertEquals(Arrays.asList(other), db.listShopIdsByName("スシ　カニ", true));
      assertEquals(Arrays.asList(), db.listShopIdsByName("寿司 うに", false));
   }

   @Test
   public void pullToRefreshCyclesTheInfoLineAtLevelThree() {
      long id = shop("店", "東京", "銀座", "洋食", false, 0);
      ShopDatabase.ShopRecord s = app().getStore().findShop(id);
      s.memo = "メモ";
      s.businessHours = "11:00-22:00";
      app().getStore().saveShop(s);
      start();
      SwipeRefreshLayout refresh = act.findViewById(R.id.swipe_refresh);
      // Pull to refresh stays disabled until key "40" is 3 and the screen has been paused and
      // resumed.
      assertFalse(refresh.isEnabled());
      prefs().edit().putInt("40", 3).commit();
      ctl.pause().resume();
      assertTrue(refresh.isEnabled());
      // Each refresh advances the row's info line: memo, then business hours, then back to place
      // and genre.
      String[] lines = {"メモ", "11:00-22:00", "銀座 洋食"};
      for (String line : lines) {
         act.onRefresh();   // what the layout calls when the list is pulled down
         assertEquals(line, ((TextView) row(0).findViewById(R.id.address)).getText().toString());
      }
   }

   @Test
   public void drawerSwitchesTheCurrentGroup() {
      shop("標準の店", "", "", "", false, 0);
      ShopDatabase.GroupRecord work = new ShopDatabase.GroupRecord(true, "仕事");
      app().getStore().saveGroup(work);
      ShopDatabase.ShopRecord s = new ShopDatabase.ShopRecord();
      s.groupId = work.groupId;
      s.name = "仕事の店";
      app().getStore().saveShop(s);
      start();
      assertEquals(2, names().size());
      NavigationView nav = act.findViewById(R.id.nav_view);
      // The group toggle in the drawer header shows the group items. Item id 2 is the new 仕事 group
      // in this store.
      View toggle = nav.getHeaderView(0).findViewById(R.id.nav_group_toggle);
      openDrawer();
      assertEquals(View.VISIBLE, toggle.getVisibility());
      toggle.performClick();
      assertTrue(nav.getMenu().findItem(2).isVisible());
      assertEquals("仕事", nav.getMenu().findItem(2).getTitle().toString());
      nav(2);
      assertEquals(Arrays.asList("仕事の店"), names());
      assertEquals("仕事 (1)", act.getTitle().toString());
      ctl.pause();
      // The chosen group is saved under "27" on pause, as the group id.
      assertEquals(work.groupId, prefs().getLong("27", -1));
      ctl.resume();
      openDrawer();
      toggle.performClick();
      // Item 0 shows every group, so both shops are listed and the title uses the app name.
      nav(0);   // "all"
      assertEquals(act.getString(R.string.app_name) + " (2)", act.getTitle().toString());
   }

   @Test
   public void drawerNewOpensInputAndTheSavedShopOpens() {
      long id = shop("既存", "", "", "", false, 0);
      start();
      nav(R.id.nav_input);
      ShadowActivity.IntentForResult sent = nextForResult();
      assertEquals(InputActivity.class.getName(), sent.intent.getComponent().getClassName());
      ctl.pause();
      // RESULT_OK with "rowid" makes the main screen open ShopActivity for that id at once.
      shadowOf(act).receiveResult(sent.intent, Activity.RESULT_OK, new Intent().putExtra("rowid", id));
      ShadowActivity.IntentForResult shop = nextForResult();
      assertEquals(ShopActivity.class.getName(), shop.intent.getComponent().getClassName());
      assertEquals(id, shop.intent.getLongExtra("03", -1));
   }

   @Test
   public void drawerItemsOpenTheirScreensAndPages() {
      long id = shop("店", "", "", "", false, 0);
      ShopDatabase.MemoRecord memo = new ShopDatabase.MemoRecord(app().getStore().findShop(id).shopUniq);
      app().getStore().saveMemo(memo);
      start();
      openDrawer();
      // Each pair is a drawer item id and the screen it should start. Every item except the daily
      // memo also passes the list's shop ids in "14", and this single shop's id comes first.
      Object[][] items = {
            {R.id.nav_map, MapSelectActivity.class}, {R.id.nav_daily_memo, DailyMemoActivity.class},
            {R.id.nav_share, ShareActivity.class}, {R.id.nav_config, PreferenceActivity.class}};
      for (Object[] item : items) {
         nav((Integer) item[0]);
         Intent sent = shadowOf(act).getNextStartedActivity();
         assertEquals(((Class<?>) item[1]).getName(), sent.getComponent().getClassName());
         if (item[1] != DailyMemoActivity.class) {
            assertEquals(id, sent.getLongArrayExtra("14")[0]);
         }
      }
      nav(R.id.nav_share_app);
      Intent page = shadowOf(act).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, page.getAction());
      assertEquals("https", page.getData().getScheme());
      nav(R.id.nav_fb);
      assertEquals(Intent.ACTION_VIEW, shadowOf(act).getNextStartedActivity().getAction());

      // The update item adds the fragment tagged "update" and shows its dialog.
      nav(R.id.nav_update);
      assertNotNull(act.getSupportFragmentManager().findFragmentByTag("update"));
      assertTrue(ShadowDialog.getLatestDialog().isShowing());
   }

   @Test
   public void readmeShowsOnceAfterTheVersionCodeGrows() {
      shop("店", "", "", "", false, 0);
      // The stored code 1 is lower than the package's version code of 2. The first start shows the
      // readme and stores 2, so the second start shows nothing.
      prefs().edit().putInt("29", 1).commit();
      shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).setLongVersionCode(2);
      start();
      assertNotNull(act.getSupportFragmentManager().findFragmentByTag("update"));
      assertEquals(2, prefs().getInt("29", 0));
      ctl.pause().stop().destroy();
      start();
      assertNull(act.getSupportFragmentManager().findFragmentByTag("update"));
   }

   @Test
   public void longPressCopiesNothingInTheFreeEdition() {
      shop("店", "", "", "", false, 0);
      start();
      assertTrue(app().isFree());
      // In the free edition the long-press listener returns false and puts nothing on the
      // clipboard.
      assertFalse(list().getOnItemLongClickListener().onItemLongClick(list(), row(0), 0, 0));
      ClipboardManager clip = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
      assertFalse(clip.hasPrimaryClip());
   }
}
