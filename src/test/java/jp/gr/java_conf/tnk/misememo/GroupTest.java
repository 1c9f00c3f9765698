/*
 * Tests the group screens reached from the settings' group section, with the default group, Cafe
 * and Bar stored and two shops in Cafe before each test. fromSettings opens the section, requires
 * the button to be shown and enabled, and builds GroupActivity from the intent the settings start
 * for a result; tap clicks list rows, while dialog, confirm and idle come from SettingsTest.
 * Results are checked in the database: labels in stored order, the visible groups and the shops
 * per group.
 */
package jp.gr.java_conf.tnk.misememo;

import static jp.gr.java_conf.tnk.misememo.SettingsTest.confirm;
import static jp.gr.java_conf.tnk.misememo.SettingsTest.dialog;
import static jp.gr.java_conf.tnk.misememo.SettingsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Groups: the settings' group buttons and GroupActivity's modes. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
   private MiseApp app;
   private ShopDatabase db;
   private long cafe;

   @Before
   public void setUp() {
      app = (MiseApp) RuntimeEnvironment.getApplication();
      db = app.getStore();
      // what the settings' "new group" (a paid button) stores for the entered name
      ShopDatabase.GroupRecord group = new ShopDatabase.GroupRecord(true, "Cafe");
      db.saveGroup(group);
      // saveGroup fills in groupId, which is kept to put shops into Cafe and to check visibility
      // later.
      cafe = group.groupId;
      db.saveGroup(new ShopDatabase.GroupRecord(true, "Bar"));
      for (String name : new String[]{"Kissa", "Roastery"}) {
         ShopDatabase.ShopRecord shop = new ShopDatabase.ShopRecord();
         shop.groupId = cafe;
         shop.name = name;
         db.saveShop(shop);
      }
   }

   /** Opens the settings' group section and taps a button; returns the group screen it starts. */
   private ActivityController<GroupActivity> fromSettings(int button) {
      PreferenceActivity pref = Robolectric.buildActivity(PreferenceActivity.class,
            new Intent(app, PreferenceActivity.class).putExtra("14", new long[0])).setup().get();
      pref.findViewById(R.id.group_settings_button).performClick();
      View view = pref.findViewById(button);
      // A hidden or disabled button, as a paid one may be, fails the test here.
      assertTrue(view.isShown() && view.isEnabled());
      view.performClick();
      return Robolectric.buildActivity(GroupActivity.class,
            shadowOf(pref).getNextStartedActivityForResult().intent).setup();
   }

   private static void tap(GroupActivity screen, int position) {
      ListView list = screen.findViewById(R.id.group_list);
      // The row view comes from the adapter, and the position is also passed as the id.
      list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
      idle();
   }

   /**
    * A depth-first search that returns the first EditText in the tree, or null if there is none.
    */
   static EditText editText(View view) {
      if (view instanceof EditText) {
         return (EditText) view;
      }
      // A view that is not a ViewGroup never enters the loop and falls through to null.
      for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
         EditText found = editText(((ViewGroup) view).getChildAt(i));
         if (found != null) {
            return found;
         }
      }
      return null;
   }

   private List<String> labels() {
      List<String> labels = new ArrayList<>();
      for (Object group : db.listGroups()) {
         labels.add(((ShopDatabase.GroupRecord) group).label);
      }
      return labels;
   }

   /** Waits for GroupActivity's background task to redraw the list with count rows. */
   private static void awaitRows(GroupActivity screen, int count) throws InterruptedException {
      ListView list = screen.findViewById(R.id.group_list);
      // Polls up to 500 times, 10 ms apart, idling each round so the task's result reaches the
      // adapter.
      for (int i = 0; i < 500 && list.getAdapter().getCount() != count; i++) {
         Thread.sleep(10);
         idle();
      }
      assertEquals(count, list.getAdapter().getCount());
   }

   @Test
   public void visibleGroupsKeepOneAndRenameStoresTheName() {
      ActivityController<GroupActivity> controller = fromSettings(R.id.view_all_groups);
      GroupActivity screen = controller.get();
      // Tapping rows 0, 1 and 2, then row 1 again, leaves Cafe as the one visible group; the first
      // back press does not finish the screen, but the one after the extra tap does.
      for (int i = 0; i < 3; i++) {
         tap(screen, i);
      }
      KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
      screen.dispatchKeyEvent(back);
      assertFalse(screen.isFinishing());
      tap(screen, 1);
      screen.dispatchKeyEvent(back);
      screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      assertTrue(screen.isFinishing());
      // The database is read only after the pause.
      controller.pause();
      List<?> visible = db.listVisibleGroups();
      assertEquals(1, visible.size());
      assertEquals(cafe, ((ShopDatabase.GroupRecord) visible.get(0)).groupId);

      // renaming is a paid button: the screen it starts, with "15" = 1
      screen = Robolectric.buildActivity(GroupActivity.class,
            new Intent(app, GroupActivity.class).putExtra("15", 1)).setup().get();
      // Row 2 is Bar; renamed to Pub, it keeps its place in the order.
      tap(screen, 2);
      editText(dialog().getWindow().getDecorView()).setText("Pub");
      confirm();
      assertEquals(List.of(app.getString(R.string.default_group), "Cafe", "Pub"), labels());
   }

   @Test
   public void mergeMovesShopsAndDeleteRemovesThem() throws Exception {
      GroupActivity screen = fromSettings(R.id.group_button_two).get();
      // Merging rows 1 (Cafe) and 2 (Bar) moves Cafe's two shops into Bar and removes Cafe,
      // leaving two rows.
      tap(screen, 1);
      tap(screen, 2);
      confirm();
      awaitRows(screen, 2);
      assertEquals(List.of(app.getString(R.string.default_group), "Bar"), labels());
      long bar = db.findGroupIdByLabel("Bar");
      assertEquals(2, db.listShopUniqsInGroup(bar).size());

      screen = fromSettings(R.id.group_button_three).get();
      // Row 1 is now Bar, and the dialog must name it; once confirmed, one row is left and no
      // shops remain.
      tap(screen, 1);
      assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("Bar"));
      confirm();
      awaitRows(screen, 1);
      assertFalse(db.hasAnyShop());
   }

   @Test
   public void newGroupLabelsStayUnique() {
      // Duplicate labels get "(1)", "(2)" suffixes in the order they are saved.
      db.saveGroup(new ShopDatabase.GroupRecord(true, "Cafe"));
      db.saveGroup(new ShopDatabase.GroupRecord(true, "Cafe"));
      assertEquals(List.of(app.getString(R.string.default_group), "Cafe", "Bar", "Cafe(1)", "Cafe(2)"), labels());
   }
}
