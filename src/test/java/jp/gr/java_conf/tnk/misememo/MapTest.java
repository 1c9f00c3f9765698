/*
 * Robolectric tests that drive the shop map flow the way a user does. MainActivity's drawer opens
 * MapSelectActivity, whose list ticks shops. Its move button asks for location permission and then
 * starts MapActivity, whose markers, camera, detail panel and route intent are read through
 * MapRenderer's shadow. Shops are written straight into the app's ShopDatabase by shop(), together
 * with a stored place for each address. A local GeocodeServer, wired into ShopTextUtils.geocodeUrl
 * in setUp, answers address searches. Every selection screen started by startSelect is kept in
 * SELECTS so tearDown can pause it.
 */
package jp.gr.java_conf.tnk.misememo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import maps.GeocodeServer;
import maps.MapRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
   /**
    * Both location permissions in the order the selection screen must request them; grantLocation
    * compares the request against this array element by element.
    */
   static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
   /**
    * Static so the static helpers can register controllers; tearDown empties it so each test
    * starts with no screens left over.
    */
   static final List<ActivityController<MapSelectActivity>> SELECTS = new ArrayList<>();
   static final String ADDR_A = "東京都千代田区丸の内1-9-1", ADDR_B = "東京都港区芝公園4-2-8";
   MiseApp app;
   ShopDatabase db;
   GeocodeServer geocoder;

   @Before
   public void setUp() throws Exception {
      // The Robolectric application is the app's own class, and its store is the same database the
      // activities read.
      app = (MiseApp) RuntimeEnvironment.getApplication();
      db = app.getStore();
      // A fresh server per test; the app's geocode URL is pointed at it before any activity
      // starts, so address searches stay local.
      geocoder = new GeocodeServer();
      ShopTextUtils.geocodeUrl = geocoder.url();
      // The shadowed secure settings report high-accuracy location mode, so screens that read this
      // setting find location switched on.
      Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
            Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
   }

   @After
   public void tearDown() {
      // Closed each time because setUp makes a new server for the next test.
      geocoder.close();
      // Stops the GPS box's poller of each selection screen.
      SELECTS.forEach(ActivityController::pause);
      SELECTS.clear();
   }

   @Test
   public void selectListsShopsAndShowsTickedOnMapAfterPermission() {
      // 甲 has a real position; 乙 is stored at 0,0, and the assertions below show such a shop is
      // listed but cannot be ticked.
      long a = shop(db, "甲", ADDR_A, 35.681, 139.767, true, 0, "");
      shop(db, "乙", "東京都台東区上野", 0, 0, false, 0, "");
      MapSelectActivity select = startSelect();
      ListView list = select.findViewById(R.id._list);
      assertEquals(2, list.getCount());
      assertTrue(checkBox(list, "甲").isEnabled());
      assertFalse(checkBox(list, "乙").isEnabled());

      // All-on ticks only the enabled rows, so 乙 stays unticked.
      select.findViewById(R.id._all_on_button).performClick();
      assertTrue(checkBox(list, "甲").isChecked());
      assertFalse(checkBox(list, "乙").isChecked());
      select.findViewById(R.id._all_off_button).performClick();
      assertFalse(checkBox(list, "甲").isChecked());
      // Tapping the disabled 乙 changes nothing, so only 甲's id ends up in the map intent.
      tap(list, "甲");
      tap(list, "乙");
      // With GPS ticked the map intent carries true under "35", as asserted below.
      select.findViewById(R.id._gps_check).performClick();
      select.findViewById(R.id._move_button).performClick();

      // The move button asks for location first; the map intent is only started once the grant is
      // delivered.
      Intent map = grantLocation(select);
      assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
      assertTrue(map.getBooleanExtra("35", false));
      assertArrayEquals(new long[] {a}, map.getLongArrayExtra("37"));

      // The map shows the device's location (an invisible pin) beside the shop, each time it opens.
      setDeviceLocation(35.690, 139.700);
      // The second pass reopens the map through a fresh selection screen with permission already
      // granted, so the device pin must be added on every open.
      for (int open = 0; open < 2; open++) {
         if (open > 0) {
            map = openFromSelect(true, "甲");
         }
         MapActivity shown = Robolectric.buildActivity(MapActivity.class, map).setup().get();
         // Runs posted main-thread work so markers added after setup exist before they are read.
         ShadowLooper.idleMainLooper();
         List<Marker> markers = renderer(shown).getMarkers();
         assertEquals(2, markers.size());
         assertEquals(new LatLng(35.681, 139.767), marker(renderer(shown), "甲").getPosition());
         // The device pin is the second marker, after the single shop's.
         assertEquals(R.drawable.invisible_pushpin, icon(markers.get(1)));
         assertEquals(new LatLng(35.690, 139.700), markers.get(1).getPosition());
      }
   }

   @Test
   public void mapShowsShopsDetailsAndRoute() {
      long a = shop(db, "甲", ADDR_A, 35.681, 139.767, true, 0, "");
      // Gives 甲 a phone number and two-line hours so the detail panel has something to show.
      db.saveShop(withDetails(db.findShop(a)));
      shop(db, "乙", ADDR_B, 35.658, 139.745, false, 0, "");
      MapActivity map = Robolectric.buildActivity(MapActivity.class, openFromSelect(false)).setup().get();
      ShadowLooper.idleMainLooper();
      MapRenderer.Map renderer = renderer(map);
      Marker markerA = marker(renderer, "甲"), markerB = marker(renderer, "乙");
      assertEquals(new LatLng(35.681, 139.767), markerA.getPosition());
      // With several shops the camera fits their bounds: southwest takes the smaller latitude and
      // longitude (35.658, 139.745), northeast the larger (35.681, 139.767).
      assertEquals(new LatLngBounds(new LatLng(35.658, 139.745), new LatLng(35.681, 139.767)), renderer.getCameraBounds());

      renderer.clickMarker(markerA);
      assertEquals(View.VISIBLE, map.findViewById(R.id.detail_panel).getVisibility());
      assertEquals("甲", text(map, R.id.shop_name));
      // The panel joins address and phone with " ／ ".
      assertEquals(ADDR_A + " ／ 03-1234-5678", text(map, R.id.shop_address));
      // The newline in the stored hours is shown as a space.
      assertEquals("11:00-14:00 17:00-22:00", text(map, R.id.shop_memo));
      assertEquals(ContextCompat.getColor(app, R.color.dining_yes), color(map, R.id.shop_dining));
      assertEquals(ShopTextUtils.getStatusColor(app, true, 0, ""), color(map, R.id.shop_rank));
      // Tapping the panel opens ShopActivity for the shop shown, with its id under "03".
      map.findViewById(R.id.detail_panel).performClick();
      Intent shop = shadowOf(map).getNextStartedActivity();
      assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
      assertEquals(a, shop.getLongExtra("03", -1));

      // The search item switches the map into route mode, which changes the title.
      assertTrue(shadowOf(map).clickMenuItem(R.id.menu_map_search));
      assertEquals(app.getString(R.string.route_mode), map.getTitle().toString());
      // In route mode the first marker tapped becomes the red start and the second the blue goal.
      renderer.clickMarker(markerA);
      renderer.clickMarker(markerB);
      assertEquals(R.drawable.black_red_pushpin, icon(markerA));
      assertEquals(R.drawable.black_blue_pushpin, icon(markerB));
      map.findViewById(R.id.button_route).performClick();
      Intent route = shadowOf(map).getNextStartedActivity();
      assertEquals("com.google.android.apps.maps", route.getComponent().getPackageName());
      // The route opens in the maps app with saddr from the first tapped shop's address and daddr
      // from the second, both Uri-encoded.
      assertEquals("https://maps.google.co.jp/maps?saddr=" + Uri.encode(ADDR_A) + "&daddr=" + Uri.encode(ADDR_B), route.getDataString());
   }

   @Test
   public void pushpinPerStatusAndCameraForSeveralOrOneShop() {
      // DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 indexes the weekday string from its
      // Sunday character; a Wednesday gives 4 - 1 = 3.
      String today = String.valueOf("日月火水木金土".charAt(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1));
      shop(db, "行った", ADDR_A, 35.70, 139.70, true, 0, "");
      shop(db, "まだ", ADDR_B, 35.60, 139.80, false, 0, "");
      // The holiday names today's weekday, and the test expects a red pin for it.
      shop(db, "定休", "東京都中央区銀座1-1", 35.67, 139.77, false, 0, today + "曜日");
      // Visited with rank 32768, this shop is expected to get a green pin rather than the purple
      // of an ordinary visited shop.
      shop(db, "閉店", "東京都新宿区新宿3-1", 35.69, 139.70, true, 32768, "");
      MapActivity map = Robolectric.buildActivity(MapActivity.class, openFromSelect(false)).setup().get();
      ShadowLooper.idleMainLooper();
      MapRenderer.Map renderer = renderer(map);
      assertEquals(R.drawable.purple_pushpin, icon(marker(renderer, "行った")));
      assertEquals(R.drawable.gray_pushpin, icon(marker(renderer, "まだ")));
      assertEquals(R.drawable.red_pushpin, icon(marker(renderer, "定休")));
      assertEquals(R.drawable.green_pushpin, icon(marker(renderer, "閉店")));
      // Bounds mix corners from different shops: latitudes 35.60 to 35.70 and longitudes 139.70 to
      // 139.80.
      assertEquals(new LatLngBounds(new LatLng(35.60, 139.70), new LatLng(35.70, 139.80)), renderer.getCameraBounds());

      map = Robolectric.buildActivity(MapActivity.class, openFromSelect(false, "まだ")).setup().get();
      ShadowLooper.idleMainLooper();
      renderer = renderer(map);
      assertEquals(1, renderer.getMarkers().size());
      // A single shop sets no bounds; the camera is centred on it at zoom 16 instead.
      assertNull(renderer.getCameraBounds());
      assertEquals(new LatLng(35.60, 139.80), MapRenderer.mapOf(mapFragment(map)).getCameraPosition().target);
      assertEquals(16, MapRenderer.mapOf(mapFragment(map)).getCameraPosition().zoom, 0);
   }

   // Job 3 (picking a point) inside job 4's "store locations" (paid: begins at the menu's handler).
   @Test
   public void storeLocationsPicksAPointForEachTickedShop() throws Exception {
      // Both shops are stored at 35.0, 135.0, so the final assertions can only pass if the
      // geocoded or tapped points were saved over them.
      shop(db, "甲", ADDR_A, 35.0, 135.0, true, 0, "");
      shop(db, "乙", ADDR_B, 35.0, 135.0, false, 0, "");
      // put returns the server, so the calls chain; the third address is for the search typed
      // later.
      geocoder.put(ADDR_A, 35.681, 139.767).put(ADDR_B, 35.658, 139.745).put("東京都台東区上野公園", 35.715, 139.773);
      MapSelectActivity select = startSelect();
      select.findViewById(R.id._all_on_button).performClick();
      // Store locations starts one MapActivity for result per ticked shop.
      assertTrue(shadowOf(select).clickMenuItem(R.id._store_locations));
      // Robolectric hands the latest first: the map opened last, which is on top and answers first.
      Intent top = shadowOf(select).getNextStartedActivityForResult().intent;
      Intent below = shadowOf(select).getNextStartedActivityForResult().intent;
      String topAddress = top.getStringExtra("72"), belowAddress = below.getStringExtra("72");
      // Which shop opens last is not fixed; the check only requires that the two maps carry the
      // two different addresses.
      assertTrue(topAddress.equals(ADDR_A) ? belowAddress.equals(ADDR_B) : belowAddress.equals(ADDR_A));

      // GeocodeServer answers under its own lock: held, the answer comes after the screen is up,
      // as a network answer would.
      MapActivity map;
      synchronized (geocoder) {
         map = Robolectric.buildActivity(MapActivity.class, top).setup().get();
      }
      // The picking marker first stands at the geocoded point of the address the map was opened
      // for.
      Marker point = awaitPoint(map, found(topAddress));
      EditText query = map.findViewById(R.id.edit_query);
      query.setText("東京都台東区上野公園");
      // The search action geocodes the typed text and moves the marker and camera there.
      query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
      awaitPoint(map, new LatLng(35.715, 139.773));
      // A tap on the map moves the picking marker, and that point is what gets submitted.
      renderer(map).clickMap(new LatLng(35.716, 139.771));
      assertEquals(new LatLng(35.716, 139.771), point.getPosition());
      // In search mode the OK item shows in the toolbar, and the user presses it there.
      assertTrue(((Toolbar) map.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_map_submit).isVisible());
      ShopScreenTest.menu(map, R.id.toolbar, R.id.menu_map_submit);
      assertEquals(android.app.Activity.RESULT_OK, shadowOf(map).getResultCode());
      // The result goes back with the same intent, so the selection screen can match it to that
      // request.
      shadowOf(select).receiveResult(top, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

      synchronized (geocoder) {
         map = Robolectric.buildActivity(MapActivity.class, below).setup().get();
      }
      awaitPoint(map, found(belowAddress));
      // This map is submitted through its options menu, keeping the geocoded point unchanged.
      shadowOf(map).clickMenuItem(R.id.menu_map_submit);
      shadowOf(select).receiveResult(below, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

      // The top shop is saved at the tapped point, and the other at its geocoded point.
      assertEquals(35.716, db.findMapPlace(topAddress).latitude, 1e-9);
      assertEquals(139.771, db.findMapPlace(topAddress).longitude, 1e-9);
      assertEquals(found(belowAddress).latitude, db.findMapPlace(belowAddress).latitude, 1e-9);
      assertEquals(found(belowAddress).longitude, db.findMapPlace(belowAddress).longitude, 1e-9);
   }

   /**
    * Any address other than ADDR_A gets ADDR_B's point, so it is only meaningful for these two.
    */
   static LatLng found(String address) {
      return address.equals(ADDR_A) ? new LatLng(35.681, 139.767) : new LatLng(35.658, 139.745);
   }

   // Job 4, "register": paid, begins at the menu's handler.
   @Test
   public void registerQueuesTickedAddressesAndTellsTheCountLeft() {
      shop(db, "甲", ADDR_A, 35.681, 139.767, true, 0, "");
      shop(db, "乙", ADDR_B, 35.658, 139.745, false, 0, "");
      MapSelectActivity select = startSelect();
      select.findViewById(R.id._all_on_button).performClick();
      assertTrue(shadowOf(select).clickMenuItem(R.id._register_as_stores));
      ShadowLooper.idleMainLooper();
      // The confirm dialog's positive button queues the ticked addresses.
      dialog(select, "confirm_dialog").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();

      // Both ticked addresses are in the queue that fixMapPlaces returns.
      List<?> queued = db.fixMapPlaces();
      assertEquals(2, queued.size());
      ListView list = select.findViewById(R.id._list);
      // Once queued, 甲 can no longer be ticked.
      assertFalse(checkBox(list, "甲").isEnabled());
      TextView message = dialog(select, "agree_dialog").findViewById(android.R.id.message);
      assertEquals(app.getString(R.string.msg_register, 28), message.getText().toString());
   }

   /**
    * Saves a shop in group 0 and a place for its address with the given coordinates, and returns
    * the new shop id.
    */
   static long shop(ShopDatabase db, String name, String address, double lat, double lng, boolean visited, int rank,
         String holiday) {
      ShopDatabase.ShopRecord s = new ShopDatabase.ShopRecord();
      s.groupId = 0;
      s.name = name;
      s.address = address;
      s.visited = visited;
      s.rank = rank;
      s.holiday = holiday;
      long id = db.saveShop(s);
      ShopDatabase.GeoPlace place = new ShopDatabase.GeoPlace(address);
      place.latitude = lat;
      place.longitude = lng;
      db.saveMapPlace(place);
      return id;
   }

   /**
    * Fills in the given record and returns the same object, so the result can be passed straight
    * to saveShop.
    */
   static ShopDatabase.ShopRecord withDetails(ShopDatabase.ShopRecord s) {
      s.tel = "03-1234-5678";
      s.businessHours = "11:00-14:00\n17:00-22:00";
      return s;
   }

   /** MainActivity's drawer item Map, as the user taps it, opens MapSelectActivity. */
   static MapSelectActivity startSelect() {
      // A new MainActivity is built on every call, so each call yields its own selection screen.
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_map, 0);
      // The controller is stored before get() so tearDown can pause this screen later.
      SELECTS.add(Robolectric.buildActivity(MapSelectActivity.class, shadowOf(main).getNextStartedActivity()).setup());
      return SELECTS.get(SELECTS.size() - 1).get();
   }

   /** The intent MapSelectActivity's "show on map" sends for the given rows (all checkable rows if none). */
   static Intent openFromSelect(boolean gps, String... rows) {
      MapSelectActivity select = startSelect();
      ListView list = select.findViewById(R.id._list);
      // With no rows named, all-on ticks every enabled row.
      if (rows.length == 0) {
         select.findViewById(R.id._all_on_button).performClick();
      }
      for (String row : rows) {
         tap(list, row);
      }
      if (gps) {
         select.findViewById(R.id._gps_check).performClick();
      }
      select.findViewById(R.id._move_button).performClick();
      // Once granted, the map opens without asking again.
      return shadowOf(select).getLastRequestedPermission() == null ? shadowOf(select).getNextStartedActivity()
            : grantLocation(select);
   }

   /** The user grants the location permission the activity asked for. */
   static Intent grantLocation(FragmentActivity activity) {
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      // The request must use code 10 and ask for both location permissions.
      assertEquals(10, request.requestCode);
      assertArrayEquals(LOCATION, request.requestedPermissions);
      // The permissions are granted in the shadow application before the callback runs, so a
      // permission check inside the callback finds them granted.
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
      activity.onRequestPermissionsResult(10, LOCATION,
            new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
      return shadowOf(activity).getNextStartedActivity();
   }

   static void setDeviceLocation(double lat, double lng) {
      Location here = new Location(LocationManager.GPS_PROVIDER);
      here.setLatitude(lat);
      here.setLongitude(lng);
      // The fix is stamped with the current time and fed through the shadow LocationManager.
      here.setTime(System.currentTimeMillis());
      shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
   }

   static androidx.fragment.app.Fragment mapFragment(MapActivity map) {
      return map.getSupportFragmentManager().findFragmentById(R.id.map);
   }

   static MapRenderer.Map renderer(MapActivity map) {
      // This can be null until the map is ready, which awaitPoint checks for.
      return MapRenderer.shadowOf(MapRenderer.mapOf(mapFragment(map)));
   }

   /** Waits for the picking marker (the only marker in pick mode) to stand at a point. */
   static Marker awaitPoint(MapActivity map, LatLng point) throws InterruptedException {
      BooleanSupplier there = () -> renderer(map) != null && renderer(map).getMarkers().size() == 1
            && point.equals(renderer(map).getMarkers().get(0).getPosition());
      // Polls up to 200 times at 50 ms, about ten seconds, idling the main looper each round so a
      // geocoder answer posted from another thread reaches the map.
      for (int i = 0; i < 200 && !there.getAsBoolean(); i++) {
         Thread.sleep(50);
         ShadowLooper.idleMainLooper();
      }
      assertTrue(there.getAsBoolean());
      GoogleMap googleMap = MapRenderer.mapOf(mapFragment(map));
      // The camera must be centred on the point too.
      assertEquals(point, googleMap.getCameraPosition().target);
      return renderer(map).getMarkers().get(0);
   }

   static Marker marker(MapRenderer.Map renderer, String title) {
      for (Marker m : renderer.getMarkers()) {
         if (title.equals(m.getTitle())) {
            return m;
         }
      }
      // Fails the test instead of returning null.
      throw new AssertionError("no marker " + title);
   }

   static int icon(Marker marker) {
      // The resource id of the marker's icon, compared against drawable ids.
      return MapRenderer.resourceOf(MapRenderer.shadowOf(marker).getIcon());
   }

   static int row(ListView list, String title) {
      for (int i = 0; i < list.getCount(); i++) {
         // A fresh row view is built for each index, and rows are matched by their title text.
         View view = list.getAdapter().getView(i, null, list);
         if (title.equals(((TextView) view.findViewById(R.id._title)).getText().toString())) {
            return i;
         }
      }
      throw new AssertionError("no row " + title);
   }

   static CheckBox checkBox(ListView list, String title) {
      // The checkbox comes from a freshly built view, so it shows the adapter's current state.
      return list.getAdapter().getView(row(list, title), null, list).findViewById(R.id._check);
   }

   static void tap(ListView list, String title) {
      int row = row(list, title);
      // Position and id are both passed as the row index.
      list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
   }

   static AlertDialog dialog(FragmentActivity activity, String tag) {
      // Casts the fragment with this tag to a dialog fragment; the dialog must already be added.
      return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
   }

   static String text(MapActivity map, int id) {
      return ((TextView) map.findViewById(id)).getText().toString();
   }

   static int color(MapActivity map, int id) {
      // The view's background must be a ColorDrawable.
      return ((ColorDrawable) map.findViewById(id).getBackground()).getColor();
   }

   // Turning the phone while the address map is open makes the list anew; the map's answer is still
   // kept under the address of the shop it was opened for.
   @Test
   public void storeLocationsKeepsTheShopsAddressWhenTheListIsMadeAnew() {
      shop(db, "甲", ADDR_A, 35.0, 135.0, true, 0, "");
      MapSelectActivity select = startSelect();
      // Ticks only 甲.
      tap(select.findViewById(R.id._list), "甲");
      assertTrue(shadowOf(select).clickMenuItem(R.id._store_locations));
      ShadowActivity.IntentForResult request = shadowOf(select).getNextStartedActivityForResult();
      MapActivity map = Robolectric.buildActivity(MapActivity.class, request.intent).setup().get();
      renderer(map).clickMap(new LatLng(35.7, 139.8));
      ShopScreenTest.menu(map, R.id.toolbar, R.id.menu_map_submit);

      // Recreating the last selection screen stands in for turning the phone; the result is
      // delivered to the new instance under the original request code.
      select = SELECTS.get(SELECTS.size() - 1).recreate().get();
      shadowOf(select).callOnActivityResult(request.requestCode, shadowOf(map).getResultCode(),
            shadowOf(map).getResultIntent());
      // The point is saved under 甲's address even though the list was rebuilt.
      assertEquals(35.7, db.findMapPlace(ADDR_A).latitude, 1e-9);
      assertEquals(139.8, db.findMapPlace(ADDR_A).longitude, 1e-9);
   }
}
