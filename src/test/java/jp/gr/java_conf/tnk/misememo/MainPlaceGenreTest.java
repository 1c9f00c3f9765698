/*
 * Tests the place and genre pickers that the main screen's buttons open. Each test seeds three
 * shops and starts the screen with setUpShops. It then opens a picker with openPlaces or
 * openGenres: each reads the intent MainActivity started for a result, stores it in sent, and
 * builds the picker from that same intent. The test acts on the picker, then feedBack hands the
 * picker's result back to the main screen, and the main list and button text are checked. Each
 * open must therefore come before its feedBack. The search helper imitates a submitted search by
 * delivering a new ACTION_SEARCH intent.
 */
package jp.gr.java_conf.tnk.misememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Issue 5: the place and genre pickers that the main screen opens, and their results. */
@RunWith(RobolectricTestRunner.class)
public class MainPlaceGenreTest extends MainScreenBase {

   /**
    * Clicks the place button, checks that the request carries both extras "32" and "33", and
    * builds the picker from that exact intent so the picker sees what the main screen sent.
    */
   ActivityController<PlaceListViewActivity> openPlaces() {
      click(R.id.place_button);
      sent = nextForResult();
      assertEquals(PlaceListViewActivity.class.getName(), sent.intent.getComponent().getClassName());
      assertTrue(sent.intent.hasExtra("32") && sent.intent.hasExtra("33"));
      return Robolectric.buildActivity(PlaceListViewActivity.class, sent.intent).setup();
   }

   /**
    * Written by openPlaces and openGenres and read by feedBack. It holds only the latest request,
    * so each feedBack answers the picker opened most recently.
    */
   ShadowActivity.IntentForResult sent;

   /** What the search view's submit sends to the singleTop screen. */
   static void search(ActivityController<?> c, String query) {
      // The screen is paused around newIntent and then resumed, matching how Android delivers a
      // new intent to a running singleTop activity.
      c.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)).resume();
   }

   /**
    * Collects the children of one group in adapter order, using each child's toString.
    */
   static List<String> rows(ExpandableListAdapter a, int group) {
      List<String> rows = new ArrayList<>();
      for (int i = 0; i < a.getChildrenCount(group); i++) {
         rows.add(a.getChild(group, i).toString());
      }
      return rows;
   }

   /**
    * Collects the group labels in adapter order, the same way rows does for children.
    */
   static List<String> groups(ExpandableListAdapter a) {
      List<String> rows = new ArrayList<>();
      for (int i = 0; i < a.getGroupCount(); i++) {
         rows.add(a.getGroup(i).toString());
      }
      return rows;
   }

   /**
    * Seeds three shops in group 0, two in 東京 and one in 大阪. The 銀座 shop's genre holds two names
    * joined by 、. The main screen is started last, so it sees all three.
    */
   void setUpShops() {
      shop("銀座の店", "東京", "銀座", "和食、寿司", false, 0);
      shop("新宿の店", "東京", "新宿", "洋食", false, 0);
      shop("梅田の店", "大阪", "梅田", "中華", false, 0);
      start();
   }

   @Test
   public void placePickFiltersTheListAndAllPlacesClearsIt() {
      setUpShops();
      PlaceListViewActivity places = openPlaces().get();
      ExpandableListView lv = places.findViewById(R.id.expandableListView1);
      ExpandableListAdapter a = lv.getExpandableListAdapter();
      // Group 0 is the fixed 現在地 entry and the prefectures follow it. Each prefecture's children
      // begin with すべて.
      assertEquals(Arrays.asList("現在地", "東京", "大阪"), groups(a));
      assertEquals(Arrays.asList("すべて", "銀座", "新宿"), rows(a, 1));
      lv.expandGroup(1);
      // Flat position 4 counts 現在地 0, 東京 1, すべて 2, 銀座 3 and 新宿 4. This only holds because group 1
      // was just expanded and group 0 stays collapsed.
      lv.performItemClick(lv.getAdapter().getView(4, null, lv), 4, lv.getItemIdAtPosition(4));   // 新宿
      assertTrue(places.isFinishing());
      feedBack(sent, places);
      assertEquals(Arrays.asList("新宿の店"), names());
      assertEquals("東京-新宿", ((TextView) act.findViewById(R.id.place_button)).getText().toString());

      places = openPlaces().get();
      lv = places.findViewById(R.id.expandableListView1);
      lv.expandGroup(1);
      // With group 1 expanded again, position 2 is 東京's すべて child. It keeps both Tokyo shops,
      // listed here as 新宿の店 then 銀座の店.
      lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, lv.getItemIdAtPosition(2));   // 東京: すべて
      feedBack(sent, places);
      assertEquals(Arrays.asList("新宿の店", "銀座の店"), names());

      places = openPlaces().get();
      // Reset clears the place filter: all three shops come back, and both stored place values,
      // "06" and "07", become empty strings.
      places.findViewById(R.id.reset).performClick();
      feedBack(sent, places);
      assertEquals(3, names().size());
      assertEquals("", prefs().getString("06", null));
      assertEquals("", prefs().getString("07", null));
   }

   @Test
   public void placeListSearchesSortsAndLongPressOpensChange() {
      setUpShops();
      ActivityController<PlaceListViewActivity> ctlPlaces = openPlaces();
      PlaceListViewActivity places = ctlPlaces.get();
      ExpandableListView lv = places.findViewById(R.id.expandableListView1);

      // The two sort items give mirror orders of each other, for the prefectures and for the
      // places inside them. The adapter is fetched again after each click before it is read.
      shadowOf(places).clickMenuItem(R.id.mappref_sort_oldest);
      ExpandableListAdapter a = lv.getExpandableListAdapter();
      assertEquals(Arrays.asList("現在地", "大阪", "東京"), groups(a));
      assertEquals(Arrays.asList("すべて", "新宿", "銀座"), rows(a, 2));
      shadowOf(places).clickMenuItem(R.id.mappref_sort_latest);
      a = lv.getExpandableListAdapter();
      assertEquals(Arrays.asList("現在地", "東京", "大阪"), groups(a));
      assertEquals(Arrays.asList("すべて", "銀座", "新宿"), rows(a, 1));

      lv.expandGroup(1);
      // The long press is fired through the listener directly at flat position 4 (新宿). The
      // confirming button then opens ChangeActivity with the prefecture in "06" and the local
      // place in "07".
      lv.getOnItemLongClickListener().onItemLongClick(lv, null, 4, lv.getItemIdAtPosition(4));
      idle();
      press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
      Intent change = shadowOf(places).getNextStartedActivity();
      assertEquals(ChangeActivity.class.getName(), change.getComponent().getClassName());
      assertEquals("東京", change.getStringExtra("06"));
      assertEquals("新宿", change.getStringExtra("07"));

      // a query that matches one local place picks it at once
      search(ctlPlaces, "梅");
      assertTrue(places.isFinishing());
      feedBack(sent, places);
      assertEquals(Arrays.asList("梅田の店"), names());
   }

   /**
    * With no place filter set, the genre request carries empty strings in "06" and "07".
    */
   ActivityController<GenreListViewActivity> openGenres() {
      click(R.id.genre_button);
      sent = nextForResult();
      assertEquals(GenreListViewActivity.class.getName(), sent.intent.getComponent().getClassName());
      assertEquals("", sent.intent.getStringExtra("06"));
      assertEquals("", sent.intent.getStringExtra("07"));
      return Robolectric.buildActivity(GenreListViewActivity.class, sent.intent).setup();
   }

   /**
    * Reads the label of each row from views built by the adapter, in adapter order, so the result
    * matches what is displayed.
    */
   static List<String> genreRows(GenreListViewActivity g) {
      ListView lv = g.findViewById(R.id.list_view);
      List<String> rows = new ArrayList<>();
      for (int i = 0; i < lv.getAdapter().getCount(); i++) {
         rows.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.label)).getText().toString());
      }
      return rows;
   }

   /**
    * Finds the first row whose label equals the name, and taps it with the position also used as
    * the id.
    */
   static void tapGenre(GenreListViewActivity g, String name) {
      ListView lv = g.findViewById(R.id.list_view);
      int i = genreRows(g).indexOf(name);
      lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
   }

   @Test
   public void genrePickFiltersTheListSingleOrUpToTwoInTheFreeEdition() {
      setUpShops();
      GenreListViewActivity genres = openGenres().get();
      // The shop with 和食、寿司 gives two rows, so three shops yield four genres.
      assertEquals(Arrays.asList("和食", "寿司", "洋食", "中華"), genreRows(genres));
      tapGenre(genres, "洋食");
      feedBack(sent, genres);
      assertEquals(Arrays.asList("新宿の店"), names());
      assertEquals("洋食", ((TextView) act.findViewById(R.id.genre_button)).getText().toString());

      genres = openGenres().get();
      // In multi-select mode, 寿司 and 中華 are ticked and the third tick, 洋食, is refused. Confirming
      // returns the two ticked genres in "02", joined by a comma, and the button shows the first
      // genre plus the count of the others, "寿司+1".
      shadowOf(genres).clickMenuItem(R.id.menu_multi_select);
      tapGenre(genres, "寿司");
      tapGenre(genres, "中華");
      tapGenre(genres, "洋食");   // a third tick is refused in the free edition
      genres.findViewById(R.id.confirm_button).performClick();
      assertEquals("寿司,中華", shadowOf(genres).getResultIntent().getStringExtra("02"));
      feedBack(sent, genres);
      List<String> names = names();
      // Sorting makes the check independent of the list's order; only the set of shops with either
      // genre matters.
      names.sort(null);
      assertEquals(Arrays.asList("梅田の店", "銀座の店"), names);
      assertEquals("寿司+1", ((TextView) act.findViewById(R.id.genre_button)).getText().toString());
   }

   @Test
   public void genreNameOrderSortsAndIsKeptOnTheNextOpen() {
      setUpShops();
      ActivityController<GenreListViewActivity> c = openGenres();
      shadowOf(c.get()).clickMenuItem(R.id.menu_sort_alph);
      // Name order puts 中華 first. The second open, after a full teardown, must show the same
      // order, so the choice is kept outside the picker instance.
      assertEquals(Arrays.asList("中華", "和食", "寿司", "洋食"), genreRows(c.get()));
      c.pause().stop().destroy();
      assertEquals(Arrays.asList("中華", "和食", "寿司", "洋食"), genreRows(openGenres().get()));
   }

   @Test
   public void severalGenresKeepToTheCurrentGroup() {
      ShopDatabase.GroupRecord work = new ShopDatabase.GroupRecord(true, "仕事");
      app().getStore().saveGroup(work);
      ShopDatabase.ShopRecord s = new ShopDatabase.ShopRecord();
      s.groupId = work.groupId;
      s.name = "仕事の中華";
      s.genre = "中華";
      app().getStore().saveShop(s);
      // These preferences are written before setUpShops starts the screen, so the list opens
      // already filtered on two genres. Key "27" is 0, so 仕事の中華 in the other group is left out
      // even though its genre matches.
      prefs().edit().putLong("27", 0).putString("02", "寿司,中華").commit();
      setUpShops();
      List<String> names = names();
      names.sort(null);
      assertEquals(Arrays.asList("梅田の店", "銀座の店"), names);
   }

   @Test
   public void genreListSearchesAndLongPressOpensChange() {
      setUpShops();
      ActivityController<GenreListViewActivity> c = openGenres();
      GenreListViewActivity genres = c.get();
      ListView lv = genres.findViewById(R.id.list_view);
      // Position 0 is 和食 in the default order, which is why "02" on ChangeActivity is expected to
      // be 和食.
      lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
      idle();
      press(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
      Intent change = shadowOf(genres).getNextStartedActivity();
      assertEquals(ChangeActivity.class.getName(), change.getComponent().getClassName());
      assertEquals("和食", change.getStringExtra("02"));

      // "食" narrows the list to the two genres that contain it. "中" matches only 中華, which the
      // test expects to be picked at once, finishing the picker as a tap would.
      search(c, "食");
      assertEquals(Arrays.asList("和食", "洋食"), genreRows(c.get()));
      search(c, "中");
      assertTrue(c.get().isFinishing());
      feedBack(sent, c.get());
      assertEquals(Arrays.asList("梅田の店"), names());
   }

   @Test
   public void genreChecksAndSearchOutliveARecreation() {
      setUpShops();
      ActivityController<GenreListViewActivity> c = openGenres();
      shadowOf(c.get()).clickMenuItem(R.id.menu_multi_select);
      search(c, "食");
      tapGenre(c.get(), "洋食");
      // Recreating the picker destroys and rebuilds it. Both the search filter and the tick on 洋食
      // must survive, so confirming returns 洋食 alone.
      c.recreate();
      assertEquals(Arrays.asList("和食", "洋食"), genreRows(c.get()));
      c.get().findViewById(R.id.confirm_button).performClick();
      assertEquals("洋食", shadowOf(c.get()).getResultIntent().getStringExtra("02"));
   }
}
