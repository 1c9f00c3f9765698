/*
 * Runs MainActivity's geocoding step against a local GeocodeServer, whose URL goes into
 * ShopTextUtils.geocodeUrl so that each request is recorded in asked and askedAt. queue adds map
 * rows with an address and a failure count; geocodePending builds a MainActivity, creates its
 * inner GeocodeTask by reflection, gives it the test's database and calls geocodePlaces on
 * db.fixMapPlaces(). Prefs "73" and "74" are set before a run and read after it to check the month
 * and the count.
 */
package jp.gr.java_conf.tnk.misememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.List;

import maps.GeocodeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * MainActivity's GeocodeTask. Geocoding runs in the paid editions only, so those tests begin behind
 * the edition check, at the task's step that the check guards (geocodePlaces).
 */
@RunWith(RobolectricTestRunner.class)
public class GeocodeTest {
   static final String KNOWN = "東京都千代田区丸の内1-9-1", UNKNOWN = "どこにもない町1-1";
   MiseApp app;
   ShopDatabase db;
   GeocodeServer geocoder;
   SharedPreferences prefs;

   @Before
   public void setUp() throws Exception {
      app = (MiseApp) RuntimeEnvironment.getApplication();
      db = app.getStore();
      // Only KNOWN has coordinates; the server treats any other address as unknown unless a test
      // puts it.
      geocoder = new GeocodeServer().put(KNOWN, 35.681, 139.767);
      // The URL is a static field, so each test points it at its own server, and tearDown closes
      // that server.
      ShopTextUtils.geocodeUrl = geocoder.url();
      prefs = app.getSharedPreferences(app.getPrefsName(), 0);
   }

   @After
   public void tearDown() {
      geocoder.close();
   }

   @Test
   public void queuedAddressesGetCoordinatesOneEveryTwoSeconds() throws Exception {
      queue(KNOWN, 0);
      queue(UNKNOWN, 0);
      // Two addresses are asked, and the count goes from 5 to 6, not to 7.
      prefs.edit().putInt("74", 5).commit();
      geocodePending();

      assertEquals(List.of(KNOWN, UNKNOWN), geocoder.asked);
      // At least 1900 ms apart: the two-second spacing, less a little timing slack.
      assertTrue(geocoder.askedAt.get(1) - geocoder.askedAt.get(0) >= 1900);
      assertEquals(35.681, db.findMapPlace(KNOWN).latitude, 1e-9);
      assertEquals(139.767, db.findMapPlace(KNOWN).longitude, 1e-9);
      // A failed address keeps latitude 0, and its longitude holds the failure count, which goes
      // from 0 to 1 here.
      assertEquals(0, db.findMapPlace(UNKNOWN).latitude, 0);
      assertEquals(1, db.findMapPlace(UNKNOWN).longitude, 0); // one failure counted
      assertEquals(6, prefs.getInt("74", 0));
   }

   @Test
   public void monthlyCountStopsAtThirty() throws Exception {
      String other = "東京都港区芝公園4-2-8";
      geocoder.put(other, 35.658, 139.745);
      queue(KNOWN, 0);
      queue(other, 0);
      // From 29, the first request brings the count to 30 and the second address is never asked; a
      // second run asks nothing more.
      prefs.edit().putInt("74", 29).commit();
      geocodePending();
      assertEquals(List.of(KNOWN), geocoder.asked);
      assertEquals(30, prefs.getInt("74", 0));

      geocodePending();
      assertEquals(1, geocoder.asked.size());
      assertEquals(0, db.findMapPlace(other).latitude, 0);
   }

   @Test
   public void rowIsDroppedAfterThreeFailures() throws Exception {
      String twice = "どこにもない村2-2";
      // The row already at 3 failures is deleted without a request; the one at 2 is asked, fails
      // and reaches 3.
      queue(UNKNOWN, 3);
      queue(twice, 2);
      geocodePending();
      assertNull(db.findMapPlace(UNKNOWN));
      assertEquals(List.of(twice), geocoder.asked);
      assertEquals(3, db.findMapPlace(twice).longitude, 0);
   }

   // The free edition, as the app runs: a new month clears the count, and pending rows are dropped.
   @Test
   public void freeEditionDropsPendingRowsAndANewMonthClearsTheCount() throws Exception {
      // Calendar.MONTH counts from zero, so this gives 1 to 12; thisMonth % 12 + 1 is the next
      // month, with 12 wrapping to 1, so the stored month always differs from the current one.
      int thisMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
      prefs.edit().putInt("73", thisMonth % 12 + 1).putInt("74", 30).commit();
      queue(KNOWN, 0);
      Robolectric.buildActivity(MainActivity.class).setup();
      // Polls up to 100 times, 50 ms apart, for the row to be dropped by the activity's own run.
      for (int i = 0; i < 100 && db.findMapPlace(KNOWN) != null; i++) {
         Thread.sleep(50);
         ShadowLooper.idleMainLooper();
      }
      assertNull(db.findMapPlace(KNOWN));
      assertTrue(geocoder.asked.isEmpty());
      assertEquals(thisMonth, prefs.getInt("73", 0));
      assertEquals(0, prefs.getInt("74", -1));
   }

   void queue(String address, int failures) {
      MapTest.shop(db, address, address, 0, failures, false, 0, "");
   }

   /** The paid editions' step of GeocodeTask, on a MainActivity as the app creates it. */
   void geocodePending() throws Exception {
      MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
      // GeocodeTask is an inner class, so its constructor takes the enclosing MainActivity.
      Object task = ReflectionHelpers.callConstructor(Class.forName(MainActivity.class.getName() + "$GeocodeTask"),
            ClassParameter.from(MainActivity.class, main));
      // Setting the field lets geocodePlaces run on the test's database without the task's earlier
      // steps.
      ReflectionHelpers.setField(task, "repository", db);
      ReflectionHelpers.callInstanceMethod(task, "geocodePlaces", ClassParameter.from(List.class, db.fixMapPlaces()));
   }

   // A map row left by an older version with a newline in its address and no coordinates.
   @Test
   public void rowWithANewlineIsGeocodedUnderItsCleanedAddress() throws Exception {
      String cleaned = "東京都千代田区 丸の内1-9-1";
      geocoder.put(cleaned, 35.681, 139.767);
      ContentValues row = new ContentValues();
      row.put("addless", "東京都千代田区\n丸の内1-9-1");
      row.put("latitude", 0.0);
      row.put("longitude", 0.0);
      ((SQLiteDatabase) ReflectionHelpers.getField(db, "writeDb")).insert("maptable", null, row);
      geocodePending();
      // The row is found under the cleaned address, with the newline turned into a space, and
      // fixMapPlaces returns nothing afterwards.
      assertEquals(35.681, db.findMapPlace(cleaned).latitude, 1e-9);
      assertTrue(db.fixMapPlaces().isEmpty());
   }
}
