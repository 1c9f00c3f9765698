/*
 * Tests for the settings screen (PreferenceActivity), bulk renames through ChangeActivity, and CSV
 * export and import through MemoArchive. setUp fetches the application and its ShopDatabase before
 * each test, and the shop helper saves records into it. Dialogs and their follow-up work are
 * queued on the main looper, so idle, dialog and confirm run it before reading or clicking
 * anything. Stored settings are checked in the app's SharedPreferences under numeric keys.
 */
package jp.gr.java_conf.tnk.misememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Settings (PreferenceActivity), bulk renames (ChangeActivity) and CSV files. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
   private MiseApp app;
   private ShopDatabase db;

   @Before
   public void setUp() {
      app = (MiseApp) RuntimeEnvironment.getApplication();
      db = app.getStore();
   }

   /**
    * Saved with groupId 0; the returned row id is kept on the record for later saves and lookups.
    */
   private ShopDatabase.ShopRecord shop(String name, String wide, String local, String genre) {
      ShopDatabase.ShopRecord shop = new ShopDatabase.ShopRecord();
      shop.groupId = 0;
      shop.name = name;
      shop.placeWide = wide;
      shop.placeLocal = local;
      shop.genre = genre;
      shop.rowId = db.saveShop(shop);
      return shop;
   }

   static void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   /**
    * Runs the looper first so a dialog posted by the last click is showing, then returns it as an
    * AlertDialog.
    */
   static AlertDialog dialog() {
      idle();
      return (AlertDialog) ShadowDialog.getLatestDialog();
   }

   static void confirm() {
      // Idles again afterwards so whatever the positive button queues has run.
      dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      idle();
   }

   /** Taps a settings row and picks an entry in the list dialog it opens. */
   private static void choose(Activity screen, int row, int which) {
      screen.findViewById(row).performClick();
      shadowOf(dialog()).clickOnItem(which);
      idle();
   }

   private static String text(Activity screen, int id) {
      return ((TextView) screen.findViewById(id)).getText().toString();
   }

   @Test
   public void settingsAreStoredAndChangeTheMainList() {
      // Under the starting settings the shop with business hours is listed first.
      shop("A", "", "", "");
      ShopDatabase.ShopRecord b = shop("B", "", "", "");
      b.businessHours = "9-17";
      db.saveShop(b);
      ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
      ListView list = main.get().findViewById(R.id.list);
      TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.name);
      assertEquals("B", first.getText().toString());

      NavigationView nav = main.get().findViewById(R.id.nav_view);
      // The config menu item starts the settings for a result; the screen is built from the
      // captured intent.
      nav.getMenu().performIdentifierAction(R.id.nav_config, 0);
      ShadowActivity.IntentForResult sent = shadowOf(main.get()).getNextStartedActivityForResult();
      PreferenceActivity pref = Robolectric.buildActivity(PreferenceActivity.class, sent.intent).setup().get();
      // one section is open at a time
      assertFalse(pref.findViewById(R.id.sort_control).isShown());
      pref.findViewById(R.id.view_menu).performClick();
      assertTrue(pref.findViewById(R.id.sort_control).isShown());
      pref.findViewById(R.id.cloud_menu).performClick();
      assertFalse(pref.findViewById(R.id.sort_control).isShown());
      assertTrue(pref.findViewById(R.id.sub_menu_backup).isShown());
      // Reopens the view section so its rows are shown and can be tapped.
      pref.findViewById(R.id.view_menu).performClick();

      // Read before the size choice so the change of cell size can be seen afterwards.
      int cell = app.getCellSize();
      choose(pref, R.id.sort_control, 0);
      choose(pref, R.id.size_control, 2);
      choose(pref, R.id.icon_control, 1);
      choose(pref, R.id.info_control, 2);
      SharedPreferences prefs = app.getSharedPreferences(app.getPrefsName(), Context.MODE_PRIVATE);
      // Each choice is stored as the chosen index: sort under "16", size "20", icon "26", info
      // "40".
      assertEquals(0, prefs.getInt("16", -1));
      assertEquals(2, prefs.getInt("20", -1));
      assertEquals(1, prefs.getInt("26", -1));
      assertEquals(2, prefs.getInt("40", -1));
      assertTrue(text(pref, R.id.info_value).endsWith(pref.getString(R.string.gt_full)));
      assertNotEquals(cell, app.getCellSize());

      // back on the main screen, as Android returns there
      pref.finish();
      main.pause();
      // A cancelled result with no data still leaves the list rebuilt on resume: A now sorts
      // first, the row shows its icon, and B's address field shows its hours.
      shadowOf(main.get()).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
      main.resume();
      android.view.View row = list.getAdapter().getView(0, null, list);
      assertEquals("A", ((TextView) row.findViewById(R.id.name)).getText().toString());
      assertNotEquals(android.view.View.GONE, row.findViewById(R.id.img1).getVisibility());
      row = list.getAdapter().getView(1, null, list);
      assertEquals("9-17", ((TextView) row.findViewById(R.id.address)).getText().toString());
   }

   /** Fills ChangeActivity's fields (null leaves one as it is) and saves through its confirm. */
   private static void change(ChangeActivity screen, String title, String subtitle, String content, String note) {
      // Fields in order: title, subtitle, content, note.
      int[] ids = {R.id.editTitle, R.id.editSubtitle, R.id.editContent, R.id.editNote};
      String[] values = {title, subtitle, content, note};
      for (int i = 0; i < ids.length; i++) {
         if (values[i] != null) {
            ((EditText) screen.findViewById(ids[i])).setText(values[i]);
         }
      }
      // Save asks first; confirm accepts.
      shadowOf(screen).clickMenuItem(R.id.save);
      confirm();
   }

   @Test
   public void changeRenamesPlacesAndGenresOnEveryMatchingShop() {
      shop("A", "Tokio", "Shibuya", "Sushi");
      // B's genre holds two entries joined by U+3001; only the Sushi part should change.
      shop("B", "Tokio", "Ueno", "Ramen\u3001Sushi");
      shop("C", "Osaka", "Umeda", "Ramen");

      // from the settings: rename a wide place
      PreferenceActivity pref = Robolectric.buildActivity(PreferenceActivity.class,
            new Intent(app, PreferenceActivity.class).putExtra("14", new long[0])).setup().get();
      // The tag section's change row starts ChangeActivity without asking for a result.
      pref.findViewById(R.id.tag_view_menu).performClick();
      pref.findViewById(R.id.tag_change_control).performClick();
      ChangeActivity change = Robolectric.buildActivity(ChangeActivity.class,
            shadowOf(pref).getNextStartedActivity()).setup().get();
      // Title is the name to replace, content the new name; from settings the screen stays open
      // and empties the content field after saving.
      change(change, "Tokio", null, "Tokyo", null);
      assertEquals("", text(change, R.id.editContent));

      // from a long press in the place list: rename a local place
      PlaceListViewActivity places = Robolectric.buildActivity(PlaceListViewActivity.class,
            new Intent(app, PlaceListViewActivity.class)).setup().get();
      ExpandableListView tree = places.findViewById(R.id.expandableListView1);
      // Group 0 comes before the wide places, so Tokyo's group is one past its index.
      int group = 1 + List.of(db.listWidePlaces("")).indexOf("Tokyo");
      tree.expandGroup(group);
      // Child 2 of Tokyo is the one the change screen then shows as Ueno.
      int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 2));
      // A long press asks for confirmation before starting ChangeActivity.
      tree.getOnItemLongClickListener().onItemLongClick(tree, null, flat, tree.getAdapter().getItemId(flat));
      confirm();
      change = Robolectric.buildActivity(ChangeActivity.class, shadowOf(places).getNextStartedActivity()).setup().get();
      assertEquals("Ueno", text(change, R.id.editSubtitle));
      change(change, null, null, null, "Taito");
      assertTrue(change.isFinishing());

      // from a long press in the genre list: rename a genre
      GenreListViewActivity genres = Robolectric.buildActivity(GenreListViewActivity.class,
            new Intent(app, GenreListViewActivity.class).putExtra("06", "").putExtra("07", "")).setup().get();
      ListView genreList = genres.findViewById(R.id.list_view);
      int sushi = 0;
      // Walks the rows until one reads Sushi; with no such row getView would run past the end and
      // throw.
      while (!"Sushi".equals(((TextView) genreList.getAdapter().getView(sushi, null, genreList)
            .findViewById(R.id.label)).getText().toString())) {
         sushi++;
      }
      genreList.getOnItemLongClickListener().onItemLongClick(genreList, null, sushi, sushi);
      confirm();
      // Opened from the genre list, the screen labels its field with the genre item name.
      change = Robolectric.buildActivity(ChangeActivity.class, shadowOf(genres).getNextStartedActivity()).setup().get();
      assertEquals(change.getString(R.string.item_genre), text(change, R.id.labelTop));
      change(change, null, null, "Sashimi", null);

      List<String> rows = new ArrayList<>();
      for (ShopDatabase.ShopRecord s : db.queryAllShops()) {
         rows.add(s.name + ":" + s.placeWide + "/" + s.placeLocal + "/" + s.genre);
      }
      // All three renames apply to every matching shop, assuming queryAllShops returns A, B, C in
      // that order.
      assertEquals(List.of("A:Tokyo/Shibuya/Sashimi", "B:Tokyo/Taito/Ramen\u3001Sashimi", "C:Osaka/Umeda/Ramen"), rows);
   }

   /**
    * CSV reading and writing is a paid setting (its buttons stay grey in the free app): this
    * follows it past that check, through what the settings screen calls.
    */
   @Test
   public void csvHeaderFileReadsBackShops() throws Exception {
      PreferenceActivity pref = Robolectric.buildActivity(PreferenceActivity.class,
            new Intent(app, PreferenceActivity.class).putExtra("14", new long[0])).setup().get();
      File file = new File(app.getFilesDir(), "header.txt");
      // The header row starts with the name column.
      MemoArchive.writeCsvHeader(pref, Uri.fromFile(file));
      String header = new String(Files.readAllBytes(file.toPath()), "UTF-8");
      assertTrue(header, header.startsWith(pref.getString(R.string.item_name)));
      // Append mode adds two identical ten-field rows after a newline; the second should count as
      // a duplicate.
      try (FileWriter out = new FileWriter(file, true)) {
         out.write("\nSoba ,Kanda ,Tokyo ,Chiyoda ,Noodle ,1-1 ,03 ,11-20 ,Sun ,web\n");
         out.write("Soba ,Kanda ,Tokyo ,Chiyoda ,Noodle ,1-1 ,03 ,11-20 ,Sun ,web\n");
      }
      MemoArchive.ImportResult result = MemoArchive.importCsv(pref, db, Uri.fromFile(file), true);
      assertEquals(2, result.totalCount);
      assertEquals(1, result.addedCount);
      assertEquals(1, result.duplicateCount);
      ShopDatabase.ShopRecord soba = db.queryAllShops().get(0);
      // The second column becomes the group's label and the fifth the genre, with the trailing
      // spaces gone.
      assertEquals("Kanda", db.findGroup(soba.groupId).label);
      assertEquals("Noodle", soba.genre);

      ShopTextUtils.showFileDialog(pref, result);
      String message = shadowOf(dialog()).getMessage().toString();
      // The summary message holds the duplicate line formatted with 2 total and 1 duplicate.
      assertTrue(message, message.contains(pref.getString(R.string.label_duplicate_result, 2, 1)));
   }

   /** The icon colour (a paid setting) chosen before is the one shown when the screen opens again. */
   @Test
   public void chosenIconColourIsShownOnTheNextOpen() {
      Intent open = new Intent(app, PreferenceActivity.class).putExtra("14", new long[0]);
      // The same intent is reused so the second screen reads the choice the first one stored.
      PreferenceActivity pref = Robolectric.buildActivity(PreferenceActivity.class, open).setup().get();
      choose(pref, R.id.color_control, 3);
      pref = Robolectric.buildActivity(PreferenceActivity.class, open).setup().get();
      assertTrue(text(pref, R.id.color_value).endsWith(pref.getString(R.string.gt_red)));
   }

   /**
    * Below SDK 33 the storage rationale shows only after a refusal, and a grant that reaches the
    * screen after it was recreated (a rotation) still runs the chosen action.
    */
   @Test
   public void storagePermissionBelowSdk33() {
      ActivityController<PreferenceActivity> c = Robolectric.buildActivity(PreferenceActivity.class,
            new Intent(app, PreferenceActivity.class).putExtra("14", new long[0])).setup();
      c.get().findViewById(R.id.cloud_menu).performClick();
      // Only for the two taps; afterwards SDK_INT is set to 35 whatever happens.
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
      try {
         c.get().findViewById(R.id.sub_menu_restore).performClick();
         idle();
         // No refusal yet, so the first tap shows no rationale.
         assertNull(c.get().findViewById(com.google.android.material.R.id.snackbar_text));
         shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
               Manifest.permission.READ_EXTERNAL_STORAGE, true);
         c.get().findViewById(R.id.sub_menu_restore).performClick();
         idle();
      } finally {
         ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
      }
      assertEquals(app.getString(R.string.gt_storage_tag_permit),
            text(c.get(), com.google.android.material.R.id.snackbar_text));

      // The grant goes to the recreated instance, which is still expected to start the restore
      // screen chosen before the rotation.
      ShadowActivity.PermissionsRequest asked = shadowOf(c.get()).getLastRequestedPermission();
      c.recreate();
      c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[]{PackageManager.PERMISSION_GRANTED});
      Intent next = shadowOf(c.get()).getNextStartedActivity();
      assertEquals(DriveRestoreActivity.class.getName(), next.getComponent().getClassName());
   }
}
