/*
 * Checks, through Robolectric, that an empty store shows the welcome text in the list's empty
 * view, and that a shop saved directly into the application's store then shows up as the only row,
 * with the count in the title.
 */
package jp.gr.java_conf.tnk.misememo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
   @Test
   public void showsWelcomeThenSavedShop() {
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
      MainActivity activity = controller.get();
      TextView empty = activity.findViewById(R.id.list_empty);
      assertEquals(activity.getString(R.string.welcome_message), empty.getText().toString());

      ShopDatabase.ShopRecord shop = new ShopDatabase.ShopRecord();
      shop.groupId = 0;
      shop.name = "テスト食堂";
      ((MiseApp) activity.getApplication()).getStore().saveShop(shop);
      // The shop is saved behind the running screen's back, so the list is checked only after a
      // pause and resume, which is where the test expects it to be reloaded.
      controller.pause().resume();

      ListView list = activity.findViewById(R.id.list);
      assertEquals(1, list.getAdapter().getCount());
      TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.name);
      assertEquals("テスト食堂", name.getText().toString());
      // The title ends with the row count in parentheses, here "(1)" for the single saved shop.
      assertTrue(activity.getTitle().toString().endsWith("(1)"));
   }
}
