/*
 * Shared set-up for the main screen's tests. It seeds shops into the application's store, starts
 * MainActivity the way the launcher does, reads list rows, clicks views and drawer items, and
 * hands activity results back. ctl and act hold the screen made by start() or by a subclass's own
 * builder, and every instance helper reads act, so one of those must run first. The static helpers
 * reach the application, its preferences and its store directly. Clicks, dialog presses and result
 * hand-backs idle the main looper afterwards, so work posted to it has run before a test asserts.
 */
package jp.gr.java_conf.tnk.misememo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Issue 5: what the main screen's tests share: shops in the store, the start, rows, clicks. */
abstract class MainScreenBase {
   ActivityController<MainActivity> ctl;
   MainActivity act;

   static MiseApp app() {
      return (MiseApp) RuntimeEnvironment.getApplication();
   }

   static SharedPreferences prefs() {
      // Opens the preferences under the name the application reports, with mode 0 (private).
      return app().getSharedPreferences(app().getPrefsName(), 0);
   }

   /**
    * Saves a shop in group 0 and returns the id that saveShop gives. Rank is stored as given, and
    * tests use it as a bit mask, for example 1 | 4.
    */
   static long shop(String name, String wide, String local, String genre, boolean visited, int rank) {
      ShopDatabase.ShopRecord s = new ShopDatabase.ShopRecord();
      s.groupId = 0;
      s.name = name;
      s.placeWide = wide;
      s.placeLocal = local;
      s.genre = genre;
      s.visited = visited;
      s.rank = rank;
      return app().getStore().saveShop(s);
   }

   /**
    * Runs every task queued on the main looper. Effects that Android posts instead of running at
    * once are in place only after this call.
    */
   static void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   static void press(Dialog dialog, int which) {
      ((AlertDialog) dialog).getButton(which).performClick();
      idle();
   }

   /** Starts the screen the way the launcher does. */
   void start() {
      Context c = app();
      ctl = Robolectric.buildActivity(MainActivity.class,
            c.getPackageManager().getLaunchIntentForPackage(c.getPackageName())).setup();
      act = ctl.get();
   }

   ListView list() {
      return act.findViewById(R.id.list);
   }

   View row(int i) {
      return list().getAdapter().getView(i, null, list());
   }

   List<String> names() {
      List<String> names = new ArrayList<>();
      // The adapter is checked on every pass because a filter that matches nothing leaves the list
      // with no adapter at all. In that case names() returns an empty list.
      for (int i = 0; list().getAdapter() != null && i < list().getAdapter().getCount(); i++) {
         names.add(((TextView) row(i).findViewById(R.id.name)).getText().toString());
      }
      return names;
   }

   void click(int id) {
      act.findViewById(id).performClick();
      idle();
   }

   void tapRow(int i) {
      // The position is passed as the id too. No looper idle follows, so tests read the started
      // intent straight away.
      list().performItemClick(row(i), i, i);
   }

   ShadowActivity.IntentForResult nextForResult() {
      return shadowOf(act).getNextStartedActivityForResult();
   }

   /** Hands a result back the way Android does: the caller paused, result, resume. */
   void feedBack(ShadowActivity.IntentForResult sent, Activity callee) {
      ctl.pause();
      shadowOf(act).receiveResult(sent.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
      ctl.resume();
      idle();
   }

   void openDrawer() {
      ((androidx.drawerlayout.widget.DrawerLayout) act.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START, false);
      idle();
   }

   void nav(int id) {
      NavigationView nav = act.findViewById(R.id.nav_view);
      // Runs the menu item as if it were chosen in the navigation view, with flag 0.
      nav.getMenu().performIdentifierAction(id, 0);
      idle();
   }
}
