/*
 * Robolectric tests for filling the shop input form from a linked web page and from plain page
 * text. fetch serves one HTML page from a LocalWeb and links it through WebRegistActivity. It then
 * waits until the address field fills. form joins genre, phone, hours and holiday with "|" so one
 * assertion checks all four. pick drives a candidate button's dialog. The rule tests call
 * ShopTextUtils directly on string lists.
 */
package jp.gr.java_conf.tnk.misememo;

import static jp.gr.java_conf.tnk.misememo.ShopInputTest.text;
import static jp.gr.java_conf.tnk.misememo.ShopInputTest.type;
import static jp.gr.java_conf.tnk.misememo.WebLinkTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import web.LocalWeb;

@RunWith(RobolectricTestRunner.class)
public class AutoFillTest {
   /**
    * An official-site style page with labels in their own divs, each followed by its value. A
    * branch address and phone come after the 支店 heading, and the first test later picks these from
    * the candidate lists.
    */
   static final String SHOP = "<div>ジャンル</div><div>寿司</div><div>住所</div><div>〒160-0023 東京都新宿区西新宿1-1-1</div>"
         + "<div>電話番号</div><div>03-1234-5678</div><div>営業時間</div><div>11:00～14:00</div><div>17:00～22:00</div>"
         + "<div>定休日</div><div>日曜・祝日</div><div>アクセス</div><h2>支店</h2><div>東京都渋谷区道玄坂2-2-2</div><div>03-9876-5432</div>";
   /**
    * A Tabelog-style page with its values in the rstinfo-table. A genre and phone pair after the
    * table has different values, and the expected form shows that the table's values are the ones
    * used.
    */
   static final String TABE = "<div class=\"rstinfo-table\"><h4>店舗基本情報</h4><table><tr><th>店名</th><td>鮨はな</td></tr>"
         + "<tr><th>ジャンル</th><td>寿司</td></tr><tr><th>予約・<br>お問い合わせ</th><td>03-1234-5678</td></tr>"
         + "<tr><th>住所</th><td><p>東京都新宿区西新宿1-1-1</p></td></tr><tr><th>営業時間</th><td><p>11:00 - 22:00</p>"
         + "<p>■ 定休日</p><p>日曜日</p></td></tr><tr><th>予算</th><td>5,000円</td></tr></table></div>"
         + "<div>ジャンル</div><div>居酒屋</div><div>電話番号</div><div>06-1111-2222</div>";
   /**
    * A Gnavi-style info block that ends with a blog line followed by a second address, with
    * another phone number outside the block.
    */
   static final String GNAVI = "<div id=\"info\"><p>住所：東京都新宿区西新宿1-1-1</p><p>電話番号：03-1234-5678</p>"
         + "<p>営業時間</p><p>11:00～22:00</p><p>定休日</p><p>月曜日</p><p>このお店をブログで紹介する</p><p>東京都渋谷区1-1</p></div>"
         + "<div>電話番号：06-1111-2222</div>";
   /**
    * Set by fetch and closed after each test.
    */
   private LocalWeb web;

   @After
   public void stop() {
      // Stays null for tests that never fetch a page.
      if (web != null) web.close();
   }

   /** Registers the page's URL as the form's link and waits until the page has been parsed. */
   InputActivity fetch(String path, String html) throws Exception {
      Map<String, String> pages = new LinkedHashMap<>();
      pages.put(path, html);
      web = new LocalWeb(pages);
      ActivityController<InputActivity> ic = Robolectric.buildActivity(InputActivity.class).setup();
      // Tapping the link records a for-result start. The registration screen is built from it,
      // given the local URL and confirmed with OK, and its result is handed back to the input
      // screen.
      ShadowActivity.IntentForResult sent = WebLinkTest.clickLink(ic, "鮨");
      WebRegistActivity regist = Robolectric.buildActivity(WebRegistActivity.class, sent.intent).setup().get();
      type(regist, R.id.web_url_edt, web.url(path));
      shadowOf(regist).clickMenuItem(R.id.item_ok);
      WebLinkTest.giveBack(ic, sent.intent, regist);
      // The page is read asynchronously, so this polls until the address field is non-empty.
      WebLinkTest.waitFor(() -> !text(ic.get(), R.id.edit_address).isEmpty());
      return ic.get();
   }

   static String form(InputActivity a) {
      return String.join("|", text(a, R.id.edit_streettype), text(a, R.id.edit_tel),
            text(a, R.id.edit_busyness_hours), text(a, R.id.edit_holiday));
   }

   /** Clicks a candidate button and picks the item with the given text. */
   static void pick(InputActivity a, int button, String item) throws Exception {
      a.findViewById(button).performClick();
      AlertDialog dialog = WebLinkTest.waitForDialog();
      // The item is chosen by its text, so the test does not depend on the order of the
      // candidates.
      List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
      shadowOf(dialog).clickOnItem(items.indexOf(item));
      // Presses OK only when the dialog has a positive button; list dialogs that close on the item
      // click have none.
      if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
         dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      }
      // Runs the posted handlers before the caller reads the form.
      ShadowLooper.idleMainLooper();
   }

   @Test
   public void linkedPageFillsFormAndOffersCandidates() throws Exception {
      InputActivity input = fetch("/hana/", page("鮨はな 公式", SHOP));
      // The hours hold both time lines joined by a newline, and all four values come from the
      // first block, not the branch.
      assertEquals("寿司|03-1234-5678|11:00～14:00\n17:00～22:00|日曜・祝日", form(input));
      assertTrue(text(input, R.id.edit_address).startsWith("東京都"));
      // The address candidate button shows the button_apply label after this page is read.
      assertEquals(input.getString(R.string.button_apply), text(input, R.id.button_candidate_address));
      pick(input, R.id.button_candidate_address, "東京都渋谷区道玄坂2-2-2");
      pick(input, R.id.button_candidate_tel, "03-9876-5432");
      pick(input, R.id.button_candidate_busyness_hours, "17:00～22:00");
      pick(input, R.id.button_candidate_holiday, "日曜・祝日");
      // The page title is offered as a name candidate.
      pick(input, R.id.button_candidate_name, "鮨はな 公式");
      assertEquals("寿司|03-9876-5432|17:00～22:00|日曜・祝日", form(input));
      assertEquals("東京都渋谷区道玄坂2-2-2", text(input, R.id.edit_address));
      assertEquals("鮨はな 公式", text(input, R.id.edit_name));
   }

   @Test
   public void tabelogReadsRstinfoTable() throws Exception {
      InputActivity input = fetch(WebLinkTest.TABE, page("鮨はな - 食べログ", TABE));
      assertEquals("寿司|03-1234-5678|11:00 - 22:00|日曜日", form(input));
      assertEquals("東京都新宿区西新宿1-1-1", text(input, R.id.edit_address));
   }

   @Test
   public void gnaviReadsInfoAndGenreFromTitle() throws Exception {
      InputActivity input = fetch("/r.gnavi.co.jp/a1/", page("鮨はな 新宿店（新宿/寿司） - ぐるなび", GNAVI));
      assertEquals("寿司|03-1234-5678|11:00～22:00|月曜日", form(input));
      assertEquals("東京都新宿区西新宿1-1-1", text(input, R.id.edit_address));
      // The address after the blog line is not offered, so the candidate button text stays empty.
      assertEquals("", text(input, R.id.button_candidate_address));   // cut before the second address
   }

   /**
    * Returns a mutable raw ArrayList, matching the raw lists the ShopTextUtils helpers below take
    * and return.
    */
   static ArrayList lines(String... lines) {
      return new ArrayList(Arrays.asList(lines));
   }

   @Test
   public void addressAndPhoneRules() {
      ArrayList page = lines("住所", "〒160-0023 東京都新宿区西新宿1-1-1", "新宿区役所の近く", "TEL 03-1111-2222",
            "03-1234-5678", "+81-3-1234-5678", "03-1234-5678", "1234");
      // Only the 〒 line's address is found, with the postal code removed; the landmark line after
      // it is not taken.
      List found = ShopTextUtils.extractAddresses(page);
      assertEquals(Collections.singletonList("東京都新宿区西新宿1-1-1"), found);
      // Without a postal-coded line, the ward-name line is returned and the station line is not.
      assertEquals(Collections.singletonList("新宿区役所の近く"), ShopTextUtils.extractAddresses(lines("新宿区役所の近く", "駅前")));
      found = ShopTextUtils.extractPhoneNumbers(page);
      Collections.sort(found);
      // Sorted because only the set of numbers matters. The duplicate number appears once, the
      // TEL-prefixed number is absent, and the short "1234" is kept.
      assertEquals(Arrays.asList("+81-3-1234-5678", "03-1234-5678", "1234"), found);
      // A number after the 電話番号 label wins over an earlier bare number.
      assertEquals("03-9999-0000", ShopTextUtils.getPhoneNumber(lines("03-1234-5678", "電話番号：03-9999-0000", "x")));
      // With no label on the number itself, the number after the inquiry heading is taken.
      assertEquals("03-1234-5678", ShopTextUtils.getPhoneNumber(lines("お問い合わせ", "03-1234-5678", "x")));
   }

   @Test
   public void hoursAndHolidayRules() {
      ArrayList page = lines("鮨はな", "営業時間", "11:00～14:00", "17:00～22:00", "日曜営業", "定休日", "水曜", "予約可");
      // Hours are the time lines after the heading, stopping before "日曜営業" and joined with a
      // newline; the holiday is the line after 定休日.
      assertEquals("11:00～14:00\n17:00～22:00", ShopTextUtils.getBusinessHours(page));
      assertEquals("水曜", ShopTextUtils.getHolidayText(page));
      // Also handles a label and its value on one line, split by a full-width colon.
      page = lines("鮨はな", "営業時間：11:00～22:00", "定休日：水曜日", "x");
      assertEquals("11:00～22:00", ShopTextUtils.getBusinessHours(page));
      assertEquals("水曜日", ShopTextUtils.getHolidayText(page));
   }

   @Test
   public void boldTextStaysOnItsLine() throws Exception {
      // Bold markup inside a time line does not split it into two lines.
      InputActivity input = fetch("/hana/", page("鮨はな 公式", SHOP.replace("17:00～22:00", "17:00～<b>22:00</b>")));
      assertEquals("11:00～14:00\n17:00～22:00", text(input, R.id.edit_busyness_hours));
   }

   // An empty hours cell right before a 定休日 line fills the form without the error dialog.
   @Test
   public void tabelogHolidayRightAfterHoursHeader() throws Exception {
      // Replaces the hours and holiday paragraphs with a bare 定休日 line, so the hours cell holds no
      // time.
      InputActivity input = fetch(WebLinkTest.TABE,
            page("鮨はな - 食べログ", TABE.replace("<p>11:00 - 22:00</p><p>■ 定休日</p>", "<p>定休日</p>")));
      // Flushes posted work so an error dialog, if one were shown, would already be attached.
      ShadowLooper.idleMainLooper();
      assertNull(input.getSupportFragmentManager().findFragmentByTag("dialog_fragment"));
      assertEquals("", text(input, R.id.edit_busyness_hours));
   }

   @Test
   public void deliveryLabelOnTheFirstLineIsDroppedAndTheFormFilled() throws Exception {
      // The same page under a title with the delivery label fills the form exactly as the plain
      // title does.
      InputActivity input = fetch("/hana/", page("鮨はな デリバリー・テイクアウト", SHOP));
      assertEquals("寿司|03-1234-5678|11:00～14:00\n17:00～22:00|日曜・祝日", form(input));
   }
}
