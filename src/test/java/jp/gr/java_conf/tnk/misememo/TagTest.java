/*
 * Exercises tags through the app's MiseApp and its ShopDatabase. TagOperationActivity creates,
 * edits and deletes tags, TagSetActivity adds or removes a tag on ticked shops, and TagFilterList
 * handles the bits directly. A tag is one bit from bit 16 up, and it shares a shop's or memo's
 * rank with low bits. The tests therefore compare whole rank values to show that only the tag bit
 * changed. The dialog, confirm and idle helpers come from SettingsTest.
 */
package jp.gr.java_conf.tnk.misememo;

import static jp.gr.java_conf.tnk.misememo.SettingsTest.confirm;
import static jp.gr.java_conf.tnk.misememo.SettingsTest.dialog;
import static jp.gr.java_conf.tnk.misememo.SettingsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tags: TagOperationActivity (new, edit, delete), TagSetActivity and TagFilterList. */
@RunWith(RobolectricTestRunner.class)
public class TagTest {
   /**
    * Bit 16, 65536, is the lowest tag bit and the id a first new tag receives; the bits below it
    * hold other rank data that must survive tag changes.
    */
   private static final int CAFE = 1 << 16;
   private MiseApp app;
   private ShopDatabase db;

   @Before
   public void setUp() {
      app = (MiseApp) RuntimeEnvironment.getApplication();
      db = app.getStore();
   }

   /**
    * Saves a shop in group 0 and returns it; the given rank may combine a tag bit with low bits.
    */
   private ShopDatabase.ShopRecord shop(String name, int rank) {
      ShopDatabase.ShopRecord shop = new ShopDatabase.ShopRecord();
      shop.groupId = 0;
      shop.name = name;
      shop.rank = rank;
      db.saveShop(shop);
      return shop;
   }

   /**
    * The tag buttons sit in a paid section of the settings: this starts the screen the way they
    * do, with the string id of the operation under "65".
    */
   private TagOperationActivity operation(int command) {
      // The extra carries a string resource id (tag_new, tag_edit or tag_delete), which selects
      // the mode.
      return Robolectric.buildActivity(TagOperationActivity.class,
            new Intent(app, TagOperationActivity.class).putExtra("65", command)).setup().get();
   }

   /**
    * Returns entry 0 of the stored tag array; each test keeps at most one tag, so this is the one
    * just written.
    */
   private TagData stored() {
      return new TagData(app.loadTagArray().optJSONObject(0));
   }

   @Test
   public void newTagIsStoredAndEditKeepsItsColour() {
      TagOperationActivity screen = operation(R.string.tag_new);
      ((EditText) screen.findViewById(R.id.edit_name)).setText("Cafe");
      // The colour picked here is the one asserted below, and the edit pass must keep it without
      // touching the colour buttons.
      screen.findViewById(R.id.color1).performClick();
      shadowOf(screen).clickMenuItem(R.id.action_check);
      assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
      TagData tag = stored();
      assertEquals(CAFE, tag.id);
      assertEquals(0xFFF44336, tag.color);
      assertEquals("Cafe", tag.tag);

      screen = operation(R.string.tag_edit);
      // Edit mode first lists the stored tags in a dialog; item 0 is the only one, and choosing it
      // fills the form.
      shadowOf(dialog()).clickOnItem(0);
      EditText name = screen.findViewById(R.id.edit_name);
      assertEquals("Cafe", name.getText().toString());
      name.setText("Kissa");
      shadowOf(screen).clickMenuItem(R.id.action_check);
      // Still one tag, so the edit replaced the entry rather than adding a second.
      assertEquals(1, app.getTagCount());
      tag = stored();
      assertEquals("Kissa", tag.tag);
      assertEquals(CAFE, tag.id);
      assertEquals(0xFFF44336, tag.color);
   }

   @Test
   public void deletingATagClearsItsBitOnShopsAndMemos() {
      app.updateTag(new TagData(CAFE, 0xFFF44336, "Cafe"), true);
      // The shop's rank is 65537 and the memo's is 65538; deleting the tag must leave 1 and 2, the
      // low bits only.
      ShopDatabase.ShopRecord shop = shop("Kissa", CAFE | 1);
      ShopDatabase.MemoRecord memo = new ShopDatabase.MemoRecord(shop.shopUniq);
      memo.rank = CAFE | 2;
      db.saveMemo(memo);

      TagOperationActivity screen = operation(R.string.tag_delete);
      shadowOf(dialog()).clickOnItem(0);
      // confirm answers the yes/no dialog that follows the choice, after which the screen
      // finishes.
      confirm();
      assertTrue(screen.isFinishing());
      assertEquals(0, app.getTagCount());
      assertEquals(1, db.findShopByUniq(shop.shopUniq).rank);
      assertEquals(2, db.findMemo(memo.memoId).rank);
   }

   @Test
   public void tagSetAddsAndRemovesTagsOnTickedShops() {
      app.updateTag(new TagData(CAFE, 0xFFF44336, "Cafe"), true);
      ShopDatabase.ShopRecord first = shop("A", 0);
      ShopDatabase.ShopRecord second = shop("B", 8);
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_config, 0);
      PreferenceActivity pref = Robolectric.buildActivity(PreferenceActivity.class,
            shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
      pref.findViewById(R.id.tag_view_menu).performClick();
      pref.findViewById(R.id.tag_set_control).performClick();
      Intent intent = shadowOf(pref).getNextStartedActivity();

      TagSetActivity screen = Robolectric.buildActivity(TagSetActivity.class, intent).setup().get();
      ListView list = screen.findViewById(R.id.rallyList);
      assertEquals(2, list.getAdapter().getCount());
      list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
      list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
      // Add, pick the only tag, confirm, then register and confirm: shop A goes from 0 to 65536
      // and shop B from 8 to 65544, keeping its bit 8.
      screen.findViewById(R.id.buttonAdd).performClick();
      shadowOf(dialog()).clickOnItem(0);
      confirm();
      shadowOf(screen).clickMenuItem(R.id.itemRegister);
      confirm();
      assertTrue(screen.isFinishing());
      assertEquals(CAFE, db.findShopByUniq(first.shopUniq).rank);
      assertEquals(CAFE | 8, db.findShopByUniq(second.shopUniq).rank);

      screen = Robolectric.buildActivity(TagSetActivity.class, intent).setup().get();
      list = screen.findViewById(R.id.rallyList);
      // As the assertions show, row 0 is shop B in this run, so removing the tag there leaves B at
      // 8 and A at 65536.
      list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
      screen.findViewById(R.id.buttonRemove).performClick();
      shadowOf(dialog()).clickOnItem(0);
      confirm();
      shadowOf(screen).clickMenuItem(R.id.itemRegister);
      confirm();
      assertEquals(8, db.findShopByUniq(second.shopUniq).rank);
      assertEquals(CAFE, db.findShopByUniq(first.shopUniq).rank);
   }

   @Test
   public void filterChecksWholeIdsAndFreeBitSkipsTakenOnes() throws Exception {
      // The taken ids are bit 16 (65536) and bit 18 (262144), so the lowest free tag bit is bit
      // 17, 131072.
      TagFilterList tags = new TagFilterList(new JSONArray(
            "[{\"ID\":65536,\"color\":1,\"tag\":\"Cafe\"},{\"ID\":262144,\"color\":2,\"tag\":\"Bar\"}]"));
      assertEquals(1 << 17, tags.nextFreeFlag());
      // The mask mixes tag bit 18 with low bits 2, 4 and 8, and checkedMask gives it back
      // unchanged. Only the tag whose whole id is in the mask, index 1, counts as checked, while
      // 65536 is absent.
      tags.applyFilter(262144 | 4 | 8 | 2);
      assertEquals(262144 | 4 | 8 | 2, tags.checkedMask());
      assertFalse(tags.isChecked(0));
      assertTrue(tags.isChecked(1));
      // findClosedIndex points at an entry beyond the two given tags, which carries this fixed
      // label.
      assertEquals("閉店", tags.getLabel(tags.findClosedIndex()));

      JSONArray full = new JSONArray();
      // Takes all sixteen bits from 16 to 31, so nextFreeFlag reports 0 for "none free".
      for (int i = 16; i < 32; i++) {
         full.put(new TagData(1 << i, 0, "t" + i).toJson());
      }
      assertEquals(0, new TagFilterList(full).nextFreeFlag());
   }

   @Test
   public void oneLetterTagIsItsOwnMark() {
      TagOperationActivity screen = operation(R.string.tag_new);
      ((EditText) screen.findViewById(R.id.edit_name)).setText("Ú");
      shadowOf(screen).clickMenuItem(R.id.action_check);
      assertEquals("Ú", stored().header);
   }
}
