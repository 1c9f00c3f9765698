/*
 * Runs the manifest's launcher activity under Robolectric with native graphics. It prints every
 * shown text on the screen, on a showing dialog and in the opened navigation drawer, and writes
 * two PNG snapshots of the window. start sets the static search and geocode URLs and the simulated
 * location before building the activity, because setup() runs the activity's creation code, which
 * may read them. save and printTexts both work from the same decor view, and printTexts walks it
 * depth-first.
 */
package jp.gr.java_conf.tnk.misememo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.FileOutputStream;
import java.util.HashMap;

import maps.GeocodeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import web.LocalWeb;

/**
 * The start, not a test (surefire's default includes skip it): `mvn -B test -Dtest=StartApp`
 * starts the manifest's launcher activity in the manifest's application, prints the texts the
 * screen and its dialog show, and saves target/start.png; then it opens the drawer and saves
 * target/start-drawer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
   @Test
   public void start() throws Exception {
      // The shop-link screen's web search goes to its stand-in (stubs/web), here with no pages.
      LocalWeb web = new LocalWeb(new HashMap<>());
      // This is a static field, so it is assigned before buildActivity, where screens opened from
      // the launcher read it.
      WebRegistActivity.searchUrl = web.searchUrl();
      Context context = RuntimeEnvironment.getApplication();
      // Stand-ins (README): the geocoding service, and the device's location (Tokyo Station).
      GeocodeServer geocoder = new GeocodeServer();
      ShopTextUtils.geocodeUrl = geocoder.url();
      Location here = new Location(LocationManager.GPS_PROVIDER);
      here.setLatitude(35.681);
      here.setLongitude(139.767);
      here.setTime(System.currentTimeMillis());
      // Feeds this fix to the shadowed LocationManager, so location requests made while the
      // activity starts receive it; the timestamp is set to now.
      Shadows.shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(here);
      // getLaunchIntentForPackage returns null when the manifest declares no launcher, and
      // getComponent on the next line would then throw.
      Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      Class<? extends Activity> launcher =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      // setup() drives create, start, post-create, resume and visible, so the window is laid out
      // with a real size before save draws it.
      Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
      System.out.println("application: " + activity.getApplication().getClass().getName());
      System.out.println("activity: " + launcher.getName());
      View root = activity.getWindow().getDecorView();
      printTexts(root);
      // Only the most recent dialog is checked, and getLatestDialog gives null when none was
      // shown.
      Dialog dialog = ShadowDialog.getLatestDialog();
      if (dialog != null && dialog.isShowing()) {
         System.out.println("dialog:");
         printTexts(dialog.getWindow().getDecorView());
      }
      save(root, "target/start.png");

      DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
      // Passing false opens the drawer without animation, and idling the main looper runs the
      // posted work, so the second snapshot shows it open.
      drawer.openDrawer(Gravity.START, false);
      ShadowLooper.idleMainLooper();
      System.out.println("drawer:");
      printTexts(activity.findViewById(R.id.nav_view));
      save(root, "target/start-drawer.png");
      web.close();
      geocoder.close();
   }

   private static void save(View root, String path) throws Exception {
      // The bitmap takes the decor view's laid-out size; createBitmap throws for a zero width or
      // height, so the view must be laid out first.
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      try (FileOutputStream out = new FileOutputStream(path)) {
         // PNG is lossless, so the quality argument 100 has no effect on the output.
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("saved " + path);
   }

   private static void printTexts(View view) {
      // isShown is false if this view or any ancestor is not visible, so a whole hidden subtree is
      // skipped at its root.
      if (!view.isShown()) {
         return;
      }
      // Empty texts are left out of the listing.
      if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
         System.out.println("  " + ((TextView) view).getText());
      }
      if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
         }
      }
   }
}
