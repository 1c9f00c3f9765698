/*
 * Tests for the shop screen's gallery tab, the PhotoActivity viewer and PhotoSelectActivity.
 * Fixtures come from static helpers in DailyMemoTest and MemoEditorTest. galleryTab, tapSecond and
 * viewer chain the screens, each built from the intent the previous one started. The touch helpers
 * make MotionEvents on a clock held in the field time, so gesture detection sees steady
 * timestamps. Thumbnails load off the main thread, so loaded polls and idles the main looper until
 * an image shows.
 */
package jp.gr.java_conf.tnk.misememo;

import static jp.gr.java_conf.tnk.misememo.DailyMemoTest.app;
import static jp.gr.java_conf.tnk.misememo.DailyMemoTest.memo;
import static jp.gr.java_conf.tnk.misememo.DailyMemoTest.photo;
import static jp.gr.java_conf.tnk.misememo.DailyMemoTest.shop;
import static jp.gr.java_conf.tnk.misememo.MemoEditorTest.imageFile;
import static jp.gr.java_conf.tnk.misememo.MemoEditorTest.newMemo;
import static jp.gr.java_conf.tnk.misememo.MemoEditorTest.thumbnails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.PicassoProvider;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The gallery tab, PhotoActivity and PhotoSelectActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewTest {
   /**
    * Event time in ms of the next synthetic event; JUnit makes a new instance per test, so each
    * test starts at 1000.
    */
   private long time = 1000;

   @Before
   public void setUp() throws Exception {
      MemoEditorTest.nativeClassesOnTheMainThread();
   }

   /** A touch event; xy holds each pointer's x and y. */
   private MotionEvent touch(int action, float... xy) {
      // Pairs of values give pointers 0 to n-1; an odd trailing value is dropped.
      int n = xy.length / 2;
      MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
      MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
      for (int i = 0; i < n; i++) {
         properties[i] = new MotionEvent.PointerProperties();
         properties[i].id = i;
         properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
         coords[i] = new MotionEvent.PointerCoords();
         coords[i].x = xy[2 * i];
         coords[i].y = xy[2 * i + 1];
      }
      // Each event is 20 ms after the last, so a swipe has a measurable speed and two taps fall
      // inside a double-tap window.
      time += 20;
      // Down time is fixed at 900, always before any event time; precisions are 1 and the source
      // is a touchscreen, as a finger would report.
      return MotionEvent.obtain(900, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
   }

   /**
    * Drags from 90% of the width toward 5% in steps of 0.15, then idles a second so the page
    * change settles before anything is checked.
    */
   private void swipeLeft(View pager) {
      float y = pager.getHeight() / 2f;
      float w = pager.getWidth();
      pager.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, w * 0.9f, y));
      for (float x = 0.8f; x > 0.05f; x -= 0.15f) {
         pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, w * x, y));
      }
      pager.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, w * 0.05f, y));
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
   }

   private void doubleTap(View pager) {
      float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
      pager.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
      pager.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
      // The view settles for 100 ms after a finger lifts and ignores taps meanwhile.
      time += 130;
      // Runs the 100 ms settle plus margin before the second tap.
      ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
      pager.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
      pager.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
      // Gives the view time to finish reacting to the double tap before the next gesture.
      ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
   }

   /** Two fingers, one above the other, spreading from 100 to 200 px apart. */
   private void pinchOut(View pager) {
      // The second finger goes down as pointer index 1, shifted into the action; the moves widen
      // the gap from 120 to 200 px, and the fingers lift in reverse order.
      float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
      pager.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y - 50));
      pager.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 50, x, y + 50));
      for (int d = 60; d <= 100; d += 10) {
         pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y - d, x, y + d));
      }
      pager.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 100, x, y + 100));
      pager.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y - 100));
      ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
   }

   /** The image a thumbnail shows once the loaders working off the main thread are through. */
   static Object loaded(ImageView view) throws InterruptedException {
      // Up to 40 rounds of 50 ms real sleep plus 100 ms of looper time, about 2 s of waiting;
      // returns null when nothing loaded, so assertNotNull fails.
      for (int i = 0; i < 40 && view.getDrawable() == null; i++) {
         Thread.sleep(50);
         ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      }
      return view.getDrawable();
   }

   static View cell(View grid, int i) {
      // i counts laid-out children, not adapter positions, so after scrolling cell 0 is the top
      // visible cell.
      return ((ViewGroup) grid).getChildAt(i).findViewById(R.id.thumbnail);
   }

   /** A shop with a photo and two memos with a photo each, on its gallery tab. */
   static ShopActivity galleryTab(long[] ids) throws InterruptedException {
      // Ids are stored in the order the tab is expected to show them: shop photo, then the photo
      // of memo 2, then that of memo 1.
      ShopDatabase.ShopRecord shop = shop("店", "" + (ids[0] = photo(400, 300)));
      memo(shop, 1, "", "" + (ids[2] = photo(300, 400)));
      memo(shop, 2, "", "" + (ids[1] = photo(500, 300)));
      // "03" carries the shop's row id.
      Intent intent = new Intent(app(), ShopActivity.class).putExtra("03", shop.rowId);
      ShopActivity activity = Robolectric.buildActivity(ShopActivity.class, intent).setup().get();
      ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
      ShadowLooper.idleMainLooper();
      GridView grid = activity.findViewById(R.id.gallery);
      assertEquals(3, grid.getChildCount());
      for (int i = 0; i < 3; i++) {
         // Waits for every cell's image so a later click hits a bound cell.
         assertNotNull(loaded((ImageView) cell(grid, i)));
      }
      return activity;
   }

   /** Taps the second cell; the intent it starts. */
   static Intent tapSecond(ShopActivity activity) {
      cell(activity.findViewById(R.id.gallery), 1).performClick();
      return shadowOf(activity).getNextStartedActivityForResult().intent;
   }

   @Test
   public void galleryTabShowsShopAndMemoPhotosAndATapOpensTheViewerThere() throws Exception {
      long[] ids = new long[3];
      Intent viewer = tapSecond(galleryTab(ids));
      assertEquals(PhotoActivity.class.getName(), viewer.getComponent().getClassName());
      // The viewer gets every photo id comma-joined in grid order, and "posi" holds the tapped
      // index 1.
      assertEquals(ids[0] + "," + ids[1] + "," + ids[2], viewer.getStringExtra("photo"));
      assertEquals(1, viewer.getIntExtra("posi", -1));
   }

   /** The viewer's pager, opened from the gallery tab at the second photo. */
   static ViewPager viewer() throws Exception {
      PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class, tapSecond(galleryTab(new long[3]))).setup().get();
      // The pager is the first child of the viewer's main layout.
      return (ViewPager) ((ViewGroup) activity.findViewById(R.id.activity_photo_layout_main)).getChildAt(0);
   }

   @Test
   public void viewerSwipesJumpsFromTheStripAndCloses() throws Exception {
      ViewPager pager = viewer();
      PhotoActivity activity = (PhotoActivity) pager.getContext();
      assertEquals(1, pager.getCurrentItem());
      swipeLeft(pager);
      assertEquals(2, pager.getCurrentItem());

      // Thumbs in the strip are tagged with their page index; a touch-down alone on tag 0 is
      // expected to jump to page 0.
      activity.findViewById(R.id.thumbInner).findViewWithTag(0).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
      assertEquals(0, pager.getCurrentItem());

      activity.findViewById(R.id.photoClose).performClick();
      assertTrue(activity.isFinishing());
   }

   @Test
   public void zoomedPhotosDoNotSwipeUntilDoubleTappedBack() throws Exception {
      ViewPager pager = viewer();
      pinchOut(pager);
      // While zoomed in, a swipe is expected to pan the photo instead of changing page.
      swipeLeft(pager);
      assertEquals(1, pager.getCurrentItem());

      doubleTap(pager);   // zoomed in fully
      swipeLeft(pager);
      assertEquals(1, pager.getCurrentItem());
      doubleTap(pager);   // back to the fitted size
      swipeLeft(pager);
      assertEquals(2, pager.getCurrentItem());
   }

   @Test
   public void photoSelectReturnsATappedShopPhoto() {
      // The shop itself has no photo, so the grid holds just the memo's two.
      ShopDatabase.ShopRecord shop = shop("店", "");
      long a = photo(40, 30), b = photo(30, 40);
      memo(shop, 1, "", a + "," + b);
      // As the shop screen's save-to-gallery item opens it.
      app().lastTagId = shop.shopUniq;
      // Both PhotoSelectActivity tests here clear notice before the screen starts.
      app().notice = "";
      PhotoSelectActivity select = Robolectric.buildActivity(PhotoSelectActivity.class).setup().get();
      ShadowLooper.idleMainLooper();
      GridView grid = select.findViewById(R.id.gallery);
      assertEquals(2, grid.getChildCount());
      cell(grid, 1).performClick();
      assertTrue(select.isFinishing());
      assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
      // Picking a stored photo returns its id as a decimal string under "photo" with RESULT_OK.
      assertEquals(Long.toString(b), shadowOf(select).getResultIntent().getStringExtra("photo"));
   }

   @Test
   public void photoSelectPicksADeviceImageForTheMemo() throws Exception {
      // Android starts the manifest's providers with the app; Robolectric on first use. Picasso
      // needs its own started.
      Robolectric.setupContentProvider(PicassoProvider.class);
      // A stub provider registered for the "media" authority serves the paths added to it as
      // device images.
      MediaImagesStub media = Robolectric.setupContentProvider(MediaImagesStub.class, "media");
      media.paths.add(imageFile("old.jpg").getPath());
      media.paths.add(imageFile("new.jpg").getPath());
      DailyMemoInputActivity input = newMemo(shop("店", ""));
      // What the photo button starts below API 33 (launchPhotoSelect).
      app().notice = "";
      input.photoSelectLauncher.launch(new Intent(input, PhotoSelectActivity.class));
      ShadowActivity.IntentForResult pick = shadowOf(input).getNextStartedActivityForResult();
      PhotoSelectActivity select = Robolectric.buildActivity(PhotoSelectActivity.class, pick.intent).setup().get();
      GridView grid = select.findViewById(R.id.gallery);
      assertEquals(2, grid.getChildCount());
      assertNotNull(loaded((ImageView) cell(grid, 0)));
      assertNotNull(loaded((ImageView) cell(grid, 1)));
      cell(grid, 0).performClick();
      // The first cell holds the path added last, so device images are expected newest first.
      assertEquals(media.paths.get(1), shadowOf(select).getResultIntent().getStringExtra("photo"));

      // The pick handed back to the memo editor is expected to show as one thumbnail.
      shadowOf(input).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
      assertEquals(1, thumbnails(input));
   }

   @Test
   public void viewerKeepsTheSwipedToPageForTheStripAndRotation() throws Exception {
      ActivityController<PhotoActivity> controller = Robolectric.buildActivity(PhotoActivity.class, tapSecond(galleryTab(new long[3]))).setup();
      ViewPager pager = (ViewPager) ((ViewGroup) controller.get().findViewById(R.id.activity_photo_layout_main)).getChildAt(0);
      swipeLeft(pager);
      // The thumb of the page swiped away from brings it back.
      controller.get().findViewById(R.id.thumbInner).findViewWithTag(1).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
      assertEquals(1, pager.getCurrentItem());
      swipeLeft(pager);
      assertEquals(2, pager.getCurrentItem());
      // Switches to landscape, and the recreate builds a new activity, so the pager is looked up
      // again; it should still be on page 2.
      RuntimeEnvironment.setQualifiers("+land");
      controller.recreate();
      pager = (ViewPager) ((ViewGroup) controller.get().findViewById(R.id.activity_photo_layout_main)).getChildAt(0);
      assertEquals(2, pager.getCurrentItem());
   }

   @Test
   public void checkMarksStayWithTheirPhotosWhenTheGridScrolls() throws Exception {
      // More photos than the grid lays out before its thumbnails load (and its cells grow), so the
      // cells of the last ones come from cells scrolled off at the top.
      ShopDatabase.ShopRecord shop = shop("店", "");
      StringBuilder ids = new StringBuilder("" + photo(40, 40));
      // 84 photos in all, positions 0 to 83; the loop below runs until the last one is laid out.
      for (int i = 1; i < 84; i++) {
         ids.append(",").append(photo(40, 40));
      }
      memo(shop, 1, "", ids.toString());
      app().lastTagId = shop.shopUniq;
      app().notice = "";
      PhotoSelectActivity select = Robolectric.buildActivity(PhotoSelectActivity.class).setup().get();
      // Several photos are picked in the paid editions only: past the edition check.
      ReflectionHelpers.setField(select, "freeEdition", false);
      GridView grid = select.findViewById(R.id.gallery);
      // Each row is ticked as it reaches the top, and rows scrolling in at the bottom show no ticks.
      Set<Object> ticked = new HashSet<>();
      while (grid.getLastVisiblePosition() < 83) {
         for (int i = 0; i < grid.getChildCount(); i++) {
            assertNotNull(loaded((ImageView) cell(grid, i)));
         }
         // The first three children are taken as the top row; the cell's tag identifies its photo
         // across recycling.
         for (int i = 0; i < 3; i++) {
            ticked.add(cell(grid, i).getTag());
            cell(grid, i).performClick();
         }
         // Scrolls by exactly one row, and idling binds the recycled cells before their check
         // marks are read.
         grid.scrollListBy(grid.getChildAt(0).getHeight());
         ShadowLooper.idleMainLooper();
         for (int i = 0; i < grid.getChildCount(); i++) {
            // A recycled cell must show the tick of the photo it now holds, not the one it held
            // before.
            assertEquals(ticked.contains(cell(grid, i).getTag()) ? View.VISIBLE : View.INVISIBLE,
                  grid.getChildAt(i).findViewById(R.id.checkMark).getVisibility());
         }
      }
   }

   @Test
   public void deviceImagesCursorIsClosedWithItsGridAndQueriedAgain() throws Exception {
      Robolectric.setupContentProvider(PicassoProvider.class);
      MediaImagesStub media = Robolectric.setupContentProvider(MediaImagesStub.class, "media");
      media.paths.add(imageFile("a.jpg").getPath());
      app().notice = "";
      ActivityController<PhotoSelectActivity> controller = Robolectric.buildActivity(PhotoSelectActivity.class).setup();
      // Keeps the first activity's cursor so that after recreate the test can see it closed and a
      // fresh query showing the one image.
      Cursor cursor = ((CursorAdapter) ((GridView) controller.get().findViewById(R.id.gallery)).getAdapter()).getCursor();
      controller.recreate();
      assertTrue(cursor.isClosed());
      ShadowLooper.idleMainLooper();
      assertEquals(1, ((GridView) controller.get().findViewById(R.id.gallery)).getChildCount());
   }
}
