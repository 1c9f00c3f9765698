/*
 * Drives the shop input form under Robolectric. Each test builds activities from the intents the
 * previous screen recorded, types into fields, fires menu items or buttons, and checks both the
 * screen and the ShopDatabase held by the MiseApp application. Results travel back as on a device:
 * the finished child's result intent is fed to the parent with receiveResult, usually between
 * pause and resume. Within a test, records that storeShop saves directly are seen by every screen
 * the test opens afterwards.
 */
package jp.gr.java_conf.tnk.misememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShopInputTest {

   /**
    * Replaces the field's whole text. The cast assumes the id belongs to an EditText in the
    * activity's layout.
    */
   static void type(Activity a, int id, String text) {
      ((EditText) a.findViewById(id)).setText(text);
   }

   /**
    * Reads any TextView, EditText included, as a plain String so it can be compared with
    * assertEquals.
    */
   static String text(Activity a, int id) {
      return ((TextView) a.findViewById(id)).getText().toString();
   }

   /**
    * Walks the whole add flow: the drawer item, the input form, save, and then the main screen's
    * handling of the returned row id.
    */
   @Test
   public void newShopIsStoredAndListed() {
      ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
      MainActivity main = mc.get();
      ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_input, 0);
      // Choosing the drawer's input item must start an activity for a result. The recorded intent
      // is reused both to build InputActivity and to route its answer back to main.
      ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
      // main is paused before the child is built, in the order a device uses when the parent
      // leaves the foreground.
      mc.pause();
      InputActivity input = Robolectric.buildActivity(InputActivity.class, sent.intent).setup().get();
      type(input, R.id.edit_placewide, "東京都");
      type(input, R.id.edit_placelocal, "新宿区");
      type(input, R.id.edit_streettype, "寿司");
      type(input, R.id.edit_name, "鮨はな");
      type(input, R.id.edit_address, "東京都新宿区西新宿1-1-1");
      type(input, R.id.edit_tel, "03-1234-5678");
      type(input, R.id.edit_busyness_hours, "11:00-22:00");
      type(input, R.id.edit_holiday, "月");
      // Saving may post work to the main looper. Idling it runs those posts, so finishing and the
      // result intent are in place before they are checked.
      shadowOf(input).clickMenuItem(R.id.action_save);
      ShadowLooper.idleMainLooper();
      assertTrue(input.isFinishing());
      // -1 comes back only when the result lacks a rowid extra.
      long id = shadowOf(input).getResultIntent().getLongExtra("rowid", -1);
      ShopDatabase.ShopRecord shop = ((MiseApp) input.getApplication()).getStore().findShop(id);
      assertEquals("鮨はな", shop.name);
      // Joining the seven fields with slashes checks them in one assertion, and a failure message
      // shows which field is misplaced.
      assertEquals("東京都/新宿区/寿司/東京都新宿区西新宿1-1-1/03-1234-5678/11:00-22:00/月",
            String.join("/", shop.placeWide, shop.placeLocal, shop.genre, shop.address, shop.tel, shop.businessHours, shop.holiday));
      // Main gets the child's result while paused and is then resumed. It is expected to start
      // another activity carrying the new id under "03" and to list exactly one shop.
      shadowOf(main).receiveResult(sent.intent, Activity.RESULT_OK, shadowOf(input).getResultIntent());
      mc.resume();
      assertEquals(id, shadowOf(main).getNextStartedActivity().getLongExtra("03", -1));
      ListView list = main.findViewById(R.id.list);
      assertEquals(1, list.getAdapter().getCount());
   }

   /**
    * Saves a shop directly in the store, outside any screen, in the default group with fixed place
    * and genre. The record keeps the row id from saveShop, so tests can open it, look it up or
    * save it again.
    */
   static ShopDatabase.ShopRecord storeShop(String name, String address) {
      ShopDatabase store = ((MiseApp) RuntimeEnvironment.getApplication()).getStore();
      ShopDatabase.ShopRecord shop = new ShopDatabase.ShopRecord();
      shop.groupId = store.defaultGroupId();
      shop.placeWide = "東京都";
      shop.placeLocal = "新宿区";
      shop.genre = "寿司";
      shop.name = name;
      shop.address = address;
      shop.rowId = store.saveShop(shop);
      return shop;
   }

   /**
    * The shop screen's edit item opens InputActivity filled from the stored record. Back with an
    * unsaved change asks before leaving, and saving updates both the store and the shop screen's
    * title.
    */
   @Test
   public void editShowsRecordSavesAndAsksBeforeLeavingChanges() {
      ShopDatabase.ShopRecord shop = storeShop("鮨はな", "東京都新宿区西新宿1-1-1");
      Intent open = new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class).putExtra("03", shop.rowId);
      ActivityController<ShopActivity> sc = Robolectric.buildActivity(ShopActivity.class, open).setup();
      shadowOf(sc.get()).clickMenuItem(R.id.action_edit);
      ShadowActivity.IntentForResult sent = shadowOf(sc.get()).getNextStartedActivityForResult();
      assertEquals(InputActivity.class.getName(), sent.intent.getComponent().getClassName());
      InputActivity input = Robolectric.buildActivity(InputActivity.class, sent.intent).setup().get();
      assertEquals("鮨はな", text(input, R.id.edit_name));
      assertEquals("新宿区", text(input, R.id.edit_placelocal));
      assertEquals("東京都新宿区西新宿1-1-1", text(input, R.id.edit_address));

      type(input, R.id.edit_name, "鮨はな本店");
      // After a change, a back key press must raise the save-confirm dialog instead of closing.
      // Idling lets the dialog appear before it is inspected.
      input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      ShadowLooper.idleMainLooper();
      assertEquals(input.getString(R.string.message_save_confirm), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
      assertFalse(input.isFinishing());

      // Saving still works from the menu while that dialog is up. This time the result carries the
      // edited record's row id instead of a new one.
      shadowOf(input).clickMenuItem(R.id.action_save);
      assertTrue(input.isFinishing());
      Intent result = shadowOf(input).getResultIntent();
      assertEquals(shop.rowId, result.getLongExtra("rowid", -1));
      ShopDatabase store = ((MiseApp) input.getApplication()).getStore();
      assertEquals("鮨はな本店", store.findShop(shop.rowId).name);
      // The shop screen is paused and resumed around the result, and its title must follow the
      // renamed record.
      sc.pause();
      shadowOf(sc.get()).receiveResult(sent.intent, Activity.RESULT_OK, result);
      sc.resume();
      assertEquals("鮨はな本店", sc.get().getTitle().toString());
   }

   /**
    * Runs pending looper work first, so a dialog shown by a post is already the latest one.
    * getLatestAlertDialog reports only the most recently shown dialog.
    */
   static String dialogMessage() {
      ShadowLooper.idleMainLooper();
      return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
   }

   /**
    * Three saves in turn. An empty form is rejected with a snackbar and stays open. A match for
    * the shop in the trip group gives the duplicate message. A match for the shop from storeShop
    * asks for group confirmation and saves only after the positive button.
    */
   @Test
   public void saveNeedsNameAndAsksOnSameShop() {
      ShopDatabase store = ((MiseApp) RuntimeEnvironment.getApplication()).getStore();
      storeShop("鮨はな", "東京都新宿区1-1");
      ShopDatabase.GroupRecord trip = new ShopDatabase.GroupRecord(true, "出張");
      store.saveGroup(trip);
      // storeShop puts this shop in the default group, so it is saved again with groupId moved to
      // trip. Since rowId is already set, the count of two shops checked below shows this second
      // save updates the row.
      ShopDatabase.ShopRecord other = storeShop("鮨ゆき", "大阪府大阪市北区1-1");
      other.groupId = trip.groupId;
      store.saveShop(other);

      // Built with no intent, so the form starts empty, as for a new shop.
      InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
      shadowOf(input).clickMenuItem(R.id.action_save);
      ShadowLooper.idleMainLooper();
      assertEquals(input.getString(R.string.message_input_error),
            ((TextView) input.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
      assertFalse(input.isFinishing());

      type(input, R.id.edit_name, "鮨ゆき");
      type(input, R.id.edit_address, "大阪府大阪市北区1-1");
      shadowOf(input).clickMenuItem(R.id.action_save);
      assertEquals(input.getString(R.string.message_duplicate), dialogMessage());
      assertFalse(input.isFinishing());

      type(input, R.id.edit_name, "鮨はな");
      type(input, R.id.edit_address, "東京都新宿区1-1");
      shadowOf(input).clickMenuItem(R.id.action_save);
      assertEquals(input.getString(R.string.message_group_confirm), dialogMessage());
      // Until the dialog is answered nothing is written: the two shops saved above are still the
      // only ones.
      assertEquals(2, store.queryAllShops().size());
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
      assertTrue(input.isFinishing());
      assertEquals(3, store.queryAllShops().size());
   }

   /**
    * The group button opens GroupActivity with the current group's id. The group it returns is
    * shown in the form and saved with the new shop.
    */
   @Test
   public void groupButtonPicksGroup() {
      ShopDatabase store = ((MiseApp) RuntimeEnvironment.getApplication()).getStore();
      ShopDatabase.GroupRecord trip = new ShopDatabase.GroupRecord(true, "出張");
      store.saveGroup(trip);
      InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
      String before = text(input, R.id.edit_group);
      input.findViewById(R.id.button_group).performClick();
      ShadowActivity.IntentForResult sent = shadowOf(input).getNextStartedActivityForResult();
      assertEquals(GroupActivity.class.getName(), sent.intent.getComponent().getClassName());
      assertEquals(4, sent.intent.getIntExtra("15", 0));
      // The groupid sent out must name the group whose label the field showed before the click.
      assertEquals(before, store.findGroup(sent.intent.getLongExtra("groupid", -1)).label);
      // The reply is fed straight to the form without running GroupActivity, and it carries only
      // the trip group's id.
      shadowOf(input).receiveResult(sent.intent, Activity.RESULT_OK, new Intent().putExtra("groupid", trip.groupId));
      assertEquals("出張", text(input, R.id.edit_group));
      type(input, R.id.edit_name, "鮨ゆき");
      shadowOf(input).clickMenuItem(R.id.action_save);
      long id = shadowOf(input).getResultIntent().getLongExtra("rowid", -1);
      assertEquals(trip.groupId, store.findShop(id).groupId);
   }

   /**
    * Each of the three category buttons must send SelectActivity the values stored so far.
    * Clicking that list's first row then fills the matching field.
    */
   @Test
   public void categoryButtonsPickExistingValues() {
      // The address is left empty. The pickers are expected to offer only the place and genre
      // values that storeShop sets.
      storeShop("鮨はな", "");
      ActivityController<InputActivity> ic = Robolectric.buildActivity(InputActivity.class).setup();
      InputActivity input = ic.get();
      // Each row holds the button id, the field that button fills, and the int expected under "57"
      // in the picker intent.
      int[][] rows = {{R.id.button_category_placewide, R.id.edit_placewide, 3},
            {R.id.button_category_placelocal, R.id.edit_placelocal, 4},
            {R.id.button_category_streettype, R.id.edit_streettype, 5}};
      String[] values = {"東京都", "新宿区", "寿司"};
      for (int i = 0; i < 3; i++) {
         input.findViewById(rows[i][0]).performClick();
         ShadowActivity.IntentForResult sent = shadowOf(input).getNextStartedActivityForResult();
         assertEquals(rows[i][2], sent.intent.getIntExtra("57", 0));
         // With one stored shop, each list holds one value, so joining with commas gives just that
         // value, e.g. "東京都" for the first button.
         assertEquals(values[i], String.join(",", sent.intent.getStringArrayExtra("51")));
         SelectActivity select = Robolectric.buildActivity(SelectActivity.class, sent.intent).setup().get();
         ListView list = select.findViewById(R.id.select_list);
         shadowOf(list).performItemClick(0);
         assertTrue(select.isFinishing());
         // The same InputActivity takes all three answers, so the pause and resume around
         // receiveResult repeat on each pass.
         ic.pause();
         shadowOf(input).receiveResult(sent.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
         ic.resume();
         assertEquals(values[i], text(input, rows[i][1]));
      }
   }

   /**
    * With "76" set to 1 in the app's preferences, the map button turns a latitude,longitude pair
    * into a view intent. Text without both numbers starts nothing.
    */
   @Test
   public void mapButtonOpensValidCoordinates() {
      Application app = RuntimeEnvironment.getApplication();
      app.getSharedPreferences(((MiseApp) app).getPrefsName(), 0).edit().putInt("76", 1).commit();
      InputActivity input = Robolectric.buildActivity(InputActivity.class).setup().get();
      type(input, R.id.edit_coords, "35.6895,139.6917");
      input.findViewById(R.id.button_map).performClick();
      Intent view = shadowOf(input).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      // Both numbers appear twice in the link: once as the place, and again after @ followed by
      // zoom 18z.
      assertEquals("https://maps.google.co.jp/maps/place/35.6895,139.6917/@35.6895,139.6917,18z", view.getDataString());
      type(input, R.id.edit_coords, "35.6895");
      input.findViewById(R.id.button_map).performClick();
      // "35.6895" has no second value after a comma, and no activity is started for it.
      assertEquals(null, shadowOf(input).getNextStartedActivity());
   }

   /**
    * A new intent for a different row replaces the form's contents. Saving then writes only to
    * that row and leaves the first shop's name untouched.
    */
   @Test
   public void newIntentForAnotherRowShowsThatRow() {
      ShopDatabase.ShopRecord hana = storeShop("鮨はな", "東京都新宿区西新宿1-1-1");
      ShopDatabase.ShopRecord yuki = storeShop("鮨ゆき", "大阪府大阪市北区1-1");
      Application app = RuntimeEnvironment.getApplication();
      ActivityController<InputActivity> ic = Robolectric.buildActivity(InputActivity.class,
            new Intent(app, InputActivity.class).putExtra("rowid", hana.rowId)).setup();
      ic.newIntent(new Intent(app, InputActivity.class).putExtra("rowid", yuki.rowId));
      assertEquals("鮨ゆき", text(ic.get(), R.id.edit_name));
      assertEquals("大阪府大阪市北区1-1", text(ic.get(), R.id.edit_address));
      shadowOf(ic.get()).clickMenuItem(R.id.action_save);
      ShopDatabase store = ((MiseApp) app).getStore();
      assertEquals("鮨はな", store.findShop(hana.rowId).name);
      assertEquals("鮨ゆき", store.findShop(yuki.rowId).name);
   }
}
