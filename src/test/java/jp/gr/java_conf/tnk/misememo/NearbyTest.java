/*
 * Robolectric tests for finding shops near a point. The first test drives the main screen through
 * the place list's by-location group and the map picker, then passes each result back. The second
 * skips the picker and hands the main screen a ready-made distance result. Both seed ShopDatabase
 * through MapTest helpers and compare the main list's names as comma-joined strings from the two
 * names helpers. Results go to the main screen between pause and resume of its controller, so the
 * list is rebuilt on resume.
 */
package jp.gr.java_conf.tnk.misememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** PlaceListViewActivity's by-location rows and MainActivity's distance filter. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
   /**
    * Reference point for every shop offset below; 0.001 degree of latitude is about 111 m.
    */
   static final LatLng HERE = new LatLng(35.681, 139.767);

   @Test
   public void byLocationRowPicksHereOnTheMapAndMainListsShopsWithin() throws Exception {
      MiseApp app = (MiseApp) RuntimeEnvironment.getApplication();
      ShopDatabase db = app.getStore();
      // About 445 m north (0.004 × 111 km), so inside the 500 m row; the next shop is about 667 m
      // south, outside it.
      MapTest.shop(db, "近い", "東京都千代田区丸の内1-9-1", HERE.latitude + 0.004, HERE.longitude, false, 0, "");
      MapTest.shop(db, "遠い", "東京都港区芝公園4-2-8", HERE.latitude - 0.006, HERE.longitude, false, 0, "");
      // Stored at 0,0; the final assertion expects it missing from the 500 m list.
      MapTest.shop(db, "未登録", "東京都台東区上野", 0, 0, false, 0, "");
      // Turns location on and puts the device at HERE, so the map opened below can start its point
      // there.
      Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
            Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
      MapTest.setDeviceLocation(HERE.latitude, HERE.longitude);

      ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
      MainActivity main = mainController.get();
      main.findViewById(R.id.place_button).performClick();
      // Robolectric only records started activities, so each next screen is built from the
      // captured intent.
      ShadowActivity.IntentForResult toPlaces = shadowOf(main).getNextStartedActivityForResult();
      PlaceListViewActivity places = Robolectric.buildActivity(PlaceListViewActivity.class, toPlaces.intent).setup().get();
      ExpandableListView list = places.findViewById(R.id.expandableListView1);
      assertEquals(app.getString(R.string.byLocation), list.getExpandableListAdapter().getGroup(0));
      list.expandGroup(0);
      // After group 0 is expanded, flat position 0 is the group row and 2 is its second child.
      assertEquals("500m", list.getItemAtPosition(2));
      list.performItemClick(null, 2, list.getItemIdAtPosition(2));

      // The row click waits on the location permission; granting it lets the map request go out
      // with request code 0.
      MapTest.grantLocation(places);
      ShadowActivity.IntentForResult mapRequest = shadowOf(places).getNextStartedActivityForResult();
      assertEquals(0, mapRequest.requestCode);
      Intent toMap = mapRequest.intent;
      assertTrue(toMap.getBooleanExtra("35", false));
      MapActivity map = Robolectric.buildActivity(MapActivity.class, toMap).setup().get();
      // The point starts at the device location, follows a map click, and the my-location button
      // puts it back at HERE, which is what gets submitted.
      Marker point = MapTest.awaitPoint(map, HERE);
      MapTest.renderer(map).clickMap(new LatLng(35.7, 139.8));
      assertEquals(new LatLng(35.7, 139.8), point.getPosition());
      map.findViewById(R.id.button_my_location).performClick();
      MapTest.awaitPoint(map, HERE);
      shadowOf(map).clickMenuItem(R.id.menu_map_submit);
      // The map's result reaches the place list, which is expected to finish with its own result
      // for the main screen.
      shadowOf(places).receiveResult(toMap, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
      assertTrue(places.isFinishing());

      mainController.pause();
      // Delivered while paused, as Android does, so that the resume after it shows only the shop
      // within 500 m.
      shadowOf(main).receiveResult(toPlaces.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
      mainController.resume();
      assertEquals(names("近い"), names(main));
   }

   @Test
   public void distanceFilterKeepsShopsUpToTheRowsDistance() {
      MiseApp app = (MiseApp) RuntimeEnvironment.getApplication();
      ShopDatabase db = app.getStore();
      // About 10 m inside and outside 1 km to the north.
      MapTest.shop(db, "内", "東京都千代田区一番町1", HERE.latitude + 0.0089, HERE.longitude, false, 0, "");
      MapTest.shop(db, "外", "東京都千代田区二番町1", HERE.latitude + 0.0091, HERE.longitude, false, 0, "");
      // Uses Android's own distance to check the two shops straddle 1000 m (about 989 m and 1011
      // m) and lie under 30 m apart.
      float[] inside = new float[1], outside = new float[1];
      Location.distanceBetween(HERE.latitude + 0.0089, HERE.longitude, HERE.latitude, HERE.longitude, inside);
      Location.distanceBetween(HERE.latitude + 0.0091, HERE.longitude, HERE.latitude, HERE.longitude, outside);
      assertTrue(inside[0] < 1000 && 1000 < outside[0] && outside[0] - inside[0] < 30);

      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
      MainActivity main = controller.get();
      // The result the place list would return for a 1 km row: "07" holds "1k" plus the
      // sort_distance text, and "32" and "33" hold HERE.
      Intent result = new Intent();
      result.putExtra("06", app.getString(R.string.byLocation));
      result.putExtra("07", "1k" + app.getString(R.string.sort_distance));
      result.putExtra("32", HERE.latitude);
      result.putExtra("33", HERE.longitude);
      controller.pause();
      // The click only produces the request intent, so that receiveResult matches the request it
      // answers.
      main.findViewById(R.id.place_button).performClick();
      ShadowActivity.IntentForResult toPlaces = shadowOf(main).getNextStartedActivityForResult();
      shadowOf(main).receiveResult(toPlaces.intent, Activity.RESULT_OK, result);
      controller.resume();
      assertEquals(names("内"), names(main));
   }

   static String names(String... names) {
      return String.join(",", names);
   }

   /**
    * Builds each row with getView and no recycled view, reading its name field; an empty list
    * gives "", so it compares directly with names(String...).
    */
   static String names(MainActivity main) {
      ListView list = main.findViewById(R.id.list);
      StringBuilder shown = new StringBuilder();
      for (int i = 0; i < list.getAdapter().getCount(); i++) {
         TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.name);
         shown.append(i == 0 ? "" : ",").append(name.getText());
      }
      return shown.toString();
   }
}
