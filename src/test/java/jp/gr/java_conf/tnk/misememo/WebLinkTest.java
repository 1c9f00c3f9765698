/*
 * Exercises the shop form's link flow against a LocalWeb server whose pages each test supplies.
 * InputActivity starts WebRegistActivity or WebListActivity for a result; those screens search
 * pages or start WebAnalyze, and the chosen link returns to the form. The form then fetches
 * address, phone and hours from that page. serve has to run before a link screen is built because
 * it sets the static search URL, and stop closes the server after each test. Background fetches
 * are awaited with waitFor, which also runs the main looper so posted UI work completes. Links
 * travel as one string of <name>url entries separated by commas, which WebItemList parses.
 */
package jp.gr.java_conf.tnk.misememo;

import static jp.gr.java_conf.tnk.misememo.ShopInputTest.text;
import static jp.gr.java_conf.tnk.misememo.ShopInputTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import web.LocalWeb;

@RunWith(RobolectricTestRunner.class)
public class WebLinkTest {
   /**
    * This page is served under this path, and results hand its URL back without the trailing
    * slash, as the expected strings below show.
    */
   static final String TABE = "/tabelog.com/tokyo/A1304/13000001/";
   private LocalWeb web;

   @After
   public void stop() {
      // web stays null in tests that never call serve.
      if (web != null) web.close();
   }

   static String page(String title, String body) {
      return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
   }

   LocalWeb serve(String... pathsAndPages) throws Exception {
      Map<String, String> pages = new LinkedHashMap<>();
      // Arguments alternate path and page, and LinkedHashMap keeps their order; an odd count
      // throws ArrayIndexOutOfBoundsException on the last pair.
      for (int i = 0; i < pathsAndPages.length; i += 2) pages.put(pathsAndPages[i], pathsAndPages[i + 1]);
      web = new LocalWeb(pages);
      // This is a static field, so it is set here, before any WebRegistActivity is built.
      WebRegistActivity.searchUrl = web.searchUrl();
      return web;
   }

   static void waitFor(BooleanSupplier done) throws InterruptedException {
      // Polls every 10 ms and runs posted main-thread work between checks, so results posted from
      // background threads land. It fails after 3000 polls, about 30 seconds of sleeping.
      for (int i = 0; !done.getAsBoolean(); i++) {
         assertTrue("timed out", i < 3000);
         Thread.sleep(10);
         ShadowLooper.idleMainLooper();
      }
   }

   static AlertDialog waitForDialog() throws InterruptedException {
      // Requires the latest alert dialog to be showing, so a dialog that was already dismissed
      // does not count.
      waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
      return ShadowAlertDialog.getLatestAlertDialog();
   }

   /** Opens the shop form, fills name and local place, and clicks the link button. */
   static ShadowActivity.IntentForResult clickLink(ActivityController<InputActivity> ic, String name) {
      type(ic.get(), R.id.edit_name, name);
      type(ic.get(), R.id.edit_placelocal, "新宿区");
      // The link button starts a screen for a result, and the returned record keeps the intent
      // that giveBack needs.
      ic.get().findViewById(R.id.button_link).performClick();
      return shadowOf(ic.get()).getNextStartedActivityForResult();
   }

   /** Hands the callee's result back to the form as Android does (onActivityResult, onResume). */
   static void giveBack(ActivityController<InputActivity> ic, Intent sent, Activity callee) {
      // Pausing, delivering, then resuming follows the order in which Android calls
      // onActivityResult before onResume, so resume-time code sees the result.
      ic.pause();
      shadowOf(ic.get()).receiveResult(sent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
      ic.resume();
   }

   /** Waits for the form's fetch of its link and gives address, phone and hours. */
   static String fetched(InputActivity form) throws InterruptedException {
      // A filled address field is the completion signal, and the result reads address|tel|hours.
      waitFor(() -> !text(form, R.id.edit_address).isEmpty());
      return String.join("|", text(form, R.id.edit_address), text(form, R.id.edit_tel), text(form, R.id.edit_busyness_hours));
   }

   @Test
   public void siteButtonsSaveTheOneHitOrOfferAChoiceAndTheFormFetchesIt() throws Exception {
      serve(TABE, page("鮨ゆき (新宿/寿司) - 食べログ", AutoFillTest.TABE.replace("鮨はな", "鮨ゆき")),
            "/r.gnavi.co.jp.a1/", page("鮨はな 新宿店 - ぐるなび", AutoFillTest.GNAVI),
            "/r.gnavi.co.jp.a2/", page("鮨はな 西口店 - ぐるなび", AutoFillTest.GNAVI.replace("03-1234-5678", "03-2222-3333")));
      ActivityController<InputActivity> ic = Robolectric.buildActivity(InputActivity.class).setup();
      ShadowActivity.IntentForResult sent = clickLink(ic, "鮨はな");
      assertEquals(WebRegistActivity.class.getName(), sent.intent.getComponent().getClassName());
      WebRegistActivity regist = Robolectric.buildActivity(WebRegistActivity.class, sent.intent).setup().get();
      // The first site's only page is titled for 鮨ゆき, so searching for 鮨はな finds nothing: the
      // screen shows toast1 and stays open.
      regist.findViewById(R.id.web_tabelog_btn).performClick();
      waitFor(() -> ShadowToast.getLatestToast() != null);
      assertEquals(regist.getString(R.string.toast1), ShadowToast.getTextOfLatestToast());
      // Two of the second site's pages match, so a dialog lists their titles with the " - site"
      // suffix cut off.
      regist.findViewById(R.id.web_gnavi_btn).performClick();
      AlertDialog choice = waitForDialog();
      assertEquals("鮨はな 新宿店,鮨はな 西口店", String.join(",", shadowOf(choice).getItems()));
      shadowOf(choice).clickOnItem(1);
      assertTrue(regist.isFinishing());
      // The result is the chosen title in angle brackets followed by the page URL without its
      // trailing slash.
      assertEquals("<鮨はな 西口店>" + web.url("/r.gnavi.co.jp.a2"), shadowOf(regist).getResultIntent().getStringExtra("tabe"));
      giveBack(ic, sent.intent, regist);
      // The phone number is the second branch's, which shows that the form fetched the page chosen
      // in the dialog.
      assertEquals("東京都新宿区西新宿1-1-1|03-2222-3333|11:00～22:00", fetched(ic.get()));

      ActivityController<InputActivity> yuki = Robolectric.buildActivity(InputActivity.class).setup();
      sent = clickLink(yuki, "鮨ゆき");
      regist = Robolectric.buildActivity(WebRegistActivity.class, sent.intent).setup().get();
      // With exactly one hit the screen saves it and finishes without a dialog once the background
      // search ends, so the test waits on isFinishing.
      regist.findViewById(R.id.web_tabelog_btn).performClick();
      // regist is reassigned above, so the method reference needs the effectively final copy r.
      WebRegistActivity r = regist;
      waitFor(r::isFinishing);
      assertEquals("<鮨ゆき (新宿/寿司)>" + web.url("/tabelog.com/tokyo/A1304/13000001"),
            shadowOf(regist).getResultIntent().getStringExtra("tabe"));
      giveBack(yuki, sent.intent, regist);
      assertEquals("東京都新宿区西新宿1-1-1|03-1234-5678|11:00 - 22:00", fetched(yuki.get()));
   }

   @Test
   public void registOpensClearsAndTakesThePageChosenInWebAnalyze() throws Exception {
      serve("/hana/", page("鮨はな 公式", "<p>鮨はな</p><p>新宿区の鮨屋</p><p>東京都新宿区西新宿1-1-1</p>"));
      ActivityController<InputActivity> ic = Robolectric.buildActivity(InputActivity.class).setup();
      ShadowActivity.IntentForResult sent = clickLink(ic, "鮨はな");
      WebRegistActivity regist = Robolectric.buildActivity(WebRegistActivity.class, sent.intent).setup().get();
      type(regist, R.id.web_url_edt, web.url("/hana/"));
      // Open hands the typed URL to an ACTION_VIEW intent for another app instead of loading it in
      // the screen.
      regist.findViewById(R.id.web_open_btn).performClick();
      Intent view = shadowOf(regist).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals(web.url("/hana/"), view.getDataString());
      type(regist, R.id.web_name_edt, "はな");
      // Clear asks first, with the tag_add_hex message, and only the positive button empties both
      // fields.
      regist.findViewById(R.id.web_clear_btn).performClick();
      AlertDialog confirm = waitForDialog();
      assertEquals(regist.getString(R.string.tag_add_hex), shadowOf(confirm).getMessage());
      confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
      assertEquals("", text(regist, R.id.web_name_edt) + text(regist, R.id.web_url_edt));

      // The web button starts WebAnalyze with a search built from the name and local place; the
      // title check confirms the search page loaded.
      regist.findViewById(R.id.web_web_btn).performClick();
      ShadowActivity.IntentForResult analyze = shadowOf(regist).getNextStartedActivityForResult();
      assertEquals(WebAnalyze.class.getName(), analyze.intent.getComponent().getClassName());
      WebAnalyze browser = Robolectric.buildActivity(WebAnalyze.class, analyze.intent).setup().get();
      ShadowLooper.idleMainLooper();
      android.webkit.WebView webView = browser.findViewById(R.id.webView1);
      assertEquals("鮨はな 新宿区 - Search", browser.getTitle().toString());
      webView.loadUrl(web.url("/hana/"));   // the user taps the hit
      ShadowLooper.idleMainLooper();
      // Deciding returns the loaded page's title and URL, plus its text lines under key "01", each
      // ending in a newline.
      shadowOf(browser).clickMenuItem(R.id.action_decide);
      Intent page = shadowOf(browser).getResultIntent();
      assertEquals("鮨はな 公式", page.getStringExtra("webname"));
      assertEquals(web.url("/hana/"), page.getStringExtra("weburl"));
      assertTrue(page.getStringExtra("01").contains("東京都新宿区西新宿1-1-1\n"));

      // Delivering the page fills the name field; OK then returns the link to the form, which
      // counts one link and fills the address from the page.
      shadowOf(regist).receiveResult(analyze.intent, Activity.RESULT_OK, page);
      assertEquals("鮨はな 公式", text(regist, R.id.web_name_edt));
      shadowOf(regist).clickMenuItem(R.id.item_ok);
      giveBack(ic, sent.intent, regist);
      assertEquals(ic.get().getString(R.string.button_links, 1), text(ic.get(), R.id.button_link));
      assertEquals("東京都新宿区西新宿1-1-1", text(ic.get(), R.id.edit_address));
      shadowOf(ic.get()).clickMenuItem(R.id.action_save);
      // -1 would mean no row id came back; the saved dining field holds the single link as
      // <name>url.
      long id = shadowOf(ic.get()).getResultIntent().getLongExtra("rowid", -1);
      assertEquals("<鮨はな 公式>" + web.url("/hana/"), ((MiseApp) ic.get().getApplication()).getStore().findShop(id).dining);
   }

   @Test
   public void linkListEditsMovesAndDeletesLinks() {
      ShopDatabase.ShopRecord shop = ShopInputTest.storeShop("鮨はな", "東京都新宿区1-1");
      // With two stored links, the form labels its button with the count and opens the list screen
      // instead of the register screen.
      shop.dining = "<本店>http://a/,<支店>http://b/";
      ((MiseApp) org.robolectric.RuntimeEnvironment.getApplication()).getStore().saveShop(shop);
      Intent edit = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), InputActivity.class).putExtra("rowid", shop.rowId);
      ActivityController<InputActivity> ic = Robolectric.buildActivity(InputActivity.class, edit).setup();
      assertEquals(ic.get().getString(R.string.button_links, 2), text(ic.get(), R.id.button_link));
      ic.get().findViewById(R.id.button_link).performClick();
      ShadowActivity.IntentForResult sent = shadowOf(ic.get()).getNextStartedActivityForResult();
      assertEquals(WebListActivity.class.getName(), sent.intent.getComponent().getClassName());
      ActivityController<WebListActivity> lc = Robolectric.buildActivity(WebListActivity.class, sent.intent).setup();
      WebListActivity list = lc.get();
      ListView rows = list.findViewById(R.id.listWeb);
      assertEquals(2, rows.getAdapter().getCount());

      // Tapping a row opens the register screen filled with that link for editing.
      shadowOf(rows).performItemClick(1);   // edit the second link
      ShadowActivity.IntentForResult reg = shadowOf(list).getNextStartedActivityForResult();
      WebRegistActivity regist = Robolectric.buildActivity(WebRegistActivity.class, reg.intent).setup().get();
      assertEquals("支店", text(regist, R.id.web_name_edt));
      type(regist, R.id.web_url_edt, "http://c/");
      shadowOf(regist).clickMenuItem(R.id.item_ok);
      shadowOf(list).receiveResult(reg.intent, Activity.RESULT_OK, shadowOf(regist).getResultIntent());

      list.onClick(list.findViewById(R.id.fab));   // add: the FAB's listener past the edition check
      reg = shadowOf(list).getNextStartedActivityForResult();
      regist = Robolectric.buildActivity(WebRegistActivity.class, reg.intent).setup().get();
      type(regist, R.id.web_name_edt, "別館");
      type(regist, R.id.web_url_edt, "http://d/");
      shadowOf(regist).clickMenuItem(R.id.item_ok);
      shadowOf(list).receiveResult(reg.intent, Activity.RESULT_OK, shadowOf(regist).getResultIntent());
      rows = list.findViewById(R.id.listWeb);
      assertEquals(3, rows.getAdapter().getCount());

      // Starting from [本店, 支店, 別館]: up on row 2 gives [本店, 別館, 支店], down on row 0 gives [別館, 本店,
      // 支店], and delete on row 2 leaves [別館, 本店], which is the string asserted below.
      menu(rows, 2, R.id.txtUp);
      menu(rows, 0, R.id.txtDown);
      menu(rows, 2, R.id.txtDelete);
      shadowOf(list).clickMenuItem(R.id.action_decide);
      assertEquals("<別館>http://d/,<本店>http://a/", shadowOf(list).getResultIntent().getStringExtra("tabe"));
      giveBack(ic, sent.intent, list);
      assertEquals(ic.get().getString(R.string.button_links, 2), text(ic.get(), R.id.button_link));
   }

   static void menu(ListView rows, int position, int item) {
      // Calls the long-click listener directly with a null view and an id equal to the position,
      // then taps the chosen item in the dialog it opens.
      rows.getOnItemLongClickListener().onItemLongClick(rows, null, position, position);
      ShadowDialog.getLatestDialog().findViewById(item).performClick();
      ShadowLooper.idleMainLooper();
   }

   @Test
   public void webItemListFormat() {
      // A comma inside a URL stays part of it, as in "?x=1,2", and the name-only entry <空> is
      // dropped, leaving 2 items.
      WebItemList list = new WebItemList("<本店>http://a/?x=1,2,<支店>http://b/,<空>");
      assertEquals(2, list.size());
      assertEquals("http://a/?x=1,2", list.getValue(0));
      assertEquals("支店", list.getName(1));
      // swap(0,1) reorders the two items, and swap(1,2) reaches past the last index and leaves the
      // list as it is.
      list.swap(0, 1);
      list.swap(1, 2);
      assertEquals("<支店>http://b/,<本店>http://a/?x=1,2", list.serialize());
      list.removeAt(0);
      // Index 5 is out of range, so this removal changes nothing.
      list.removeAt(5);
      assertEquals("<本店>http://a/?x=1,2", list.serialize());
      // EMPTY_TAG parses to no items, one tagged item parses back to one, and an item with an
      // empty name serializes to the empty string.
      assertEquals(0, new WebItemList(WebItem.EMPTY_TAG).size());
      assertEquals(1, new WebItemList(new WebItem("本店", "http://a/").toTagString()).size());
      assertEquals("", new WebItem("", "http://a/").toTagString());
   }

   @Test
   public void searchWordsWithAmpersandAndHashReachTheSearchWhole() {
      ActivityController<InputActivity> ic = Robolectric.buildActivity(InputActivity.class).setup();
      WebRegistActivity regist = Robolectric.buildActivity(WebRegistActivity.class, clickLink(ic, "鮨&酒 #2").intent).setup().get();
      regist.findViewById(R.id.web_web_btn).performClick();
      String search = shadowOf(regist).getNextStartedActivityForResult().intent.getStringExtra("weburl");
      // Uri decodes q to exactly name plus space plus local place, so & and # were encoded rather
      // than splitting the query or starting a fragment.
      assertEquals("鮨&酒 #2 新宿区", android.net.Uri.parse(search).getQueryParameter("q"));
   }
}
