/*
 * Lists the shops whose row ids arrive in the launching intent and lets the user tick those that
 * already have valid map coordinates, then either shows the ticked shops on MapActivity or opens
 * MapActivity once per ticked shop to fetch its coordinates. rebuildItems turns the ids into
 * SelectItem rows and refreshList wraps them in a fresh ItemAdapter; every change that may alter
 * coordinates calls both. Each map opened for a result pushes its shop address onto currentKeys,
 * and onMapResult pops one address per returned result to know which place to save. While the
 * activity is resumed, a Timer keeps the GPS checkbox in step with MapActivity's location mode.
 */
package jp.gr.java_conf.tnk.misememo;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class MapSelectActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Created in onResume and cancelled and cleared in onPause, so a timer runs only while the
	 * screen is in the foreground.
	 */
	private Timer timer = null;
	/**
	 * Built while the activity is being constructed on the main thread, so runnables posted from
	 * the timer thread run on the UI thread, where views may be touched.
	 */
	private final Handler handler = new Handler();

	private MiseApp app;
	private ShopDatabase db;
	private CheckedTextView gpsCheck;
	private LinearLayout container;
	private Button locationButton;

	private ArrayList<SelectItem> items;
	private ListView listView;
	private ItemAdapter adapter;
	private Button selectAllButton;
	private Button deselectAllButton;
	/**
	 * Shop row ids from the launching intent; null when the intent had no extras, in which case
	 * rebuildItems does nothing and the list stays empty.
	 */
	private long[] pendingIds;
	private JSONArray tagList;
	/**
	 * Number of places registered so far, read from preferences and raised by each save made here;
	 * the limit checks below compare it against 30.
	 */
	private int addCount;
	/**
	 * Holds the negation of app.isFree(); it gates the menu, the preference read and the
	 * long-press registration.
	 */
	private boolean isFree;
	private boolean isLimited;

	// 地点情報取得画面に渡した住所 (one per open map; the last opened answers first)
	private final ArrayDeque<String> currentKeys = new ArrayDeque<>();

	/**
	 * Every result from a map opened by openMap comes back through onMapResult, which pairs it
	 * with an address from currentKeys.
	 */
	ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(), this::onMapResult);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MiseApp) getApplication();
		isFree = !app.isFree();
		isLimited = !app.isPremium();
		tagList = app.loadTagArray();

		setTheme(app.getThemeRes());
		setContentView(R.layout._map_select);

		Toolbar bar = findViewById(R.id._map_icons);
		bar.setNavigationIcon(R.drawable.ic_nav);
		setSupportActionBar(bar);
		setTitle(R.string.title_map_select);

		db = app.getStore();
		container = findViewById(R.id._container);
		selectAllButton = findViewById(R.id._all_on_button);
		deselectAllButton = findViewById(R.id._all_off_button);
		locationButton = findViewById(R.id._move_button);
		listView = findViewById(R.id._list);
		gpsCheck = findViewById(R.id._gps_check);
		gpsCheck.setOnClickListener(this);
		gpsCheck.setChecked(false);

		items = new ArrayList<>();

		Button[] buttons = {selectAllButton, deselectAllButton, locationButton};
		app.applyButtonBackground(buttons);

		// OnClickリスナを設定
		for (Button btn : buttons) {
			btn.setOnClickListener(this);
		}

		Bundle extras = getIntent().getExtras();
		if (extras == null) return;

		// IDd取り出し →　表示用アイテムを作成
		pendingIds = extras.getLongArray("14");
		// rebuildItems must run before refreshList, because refreshList binds whatever list items
		// holds at that moment.
		rebuildItems();

		// 画面更新
		syncGpsCheckbox();
		refreshList();

		// From here on, the code only tells the user, with a snackbar, why no row can be ticked;
		// it returns quietly when at least one row is selectable.
		if (!isFree) return;

		SharedPreferences prefs = getSharedPreferences(app.getPrefsName(), MODE_PRIVATE);
		addCount = prefs.getInt("74", 0);

		boolean selectable = false;
		for (SelectItem item : items) {
			if (item.selectable) {
				selectable = true;
				break;
			}
		}

		if (selectable) return;
		// The max-count message applies only when both isLimited is set and 30 or more places have
		// been added; otherwise the generic not-suggested message is shown.
		if (30 <= addCount && isLimited) {
			Snackbar.make(container, String.format(getString(R.string.msg_max_count), 30), Snackbar.LENGTH_LONG).show();
		} else {
			Snackbar.make(container, getString(R.string.msg_not_suggest), Snackbar.LENGTH_LONG).show();
		}
	}

	// メニュー処理
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// When isFree is false no menu is inflated, so neither openSelectedMaps nor
		// showConfirmDialog can be reached from the menu.
		if (isFree) {
			getMenuInflater().inflate(R.menu.__map_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id._store_locations:
				openSelectedMaps();
				return true;
			case R.id._register_as_stores:
				showConfirmDialog();
				return true;
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		// Select-all ticks only the selectable rows and clears the others; for example, rows with
		// valid, valid and missing coordinates become true, true, false.
		if (v == selectAllButton) {
			for (SelectItem i : items) {
				i.selected = i.selectable;
			}
			refreshList();
			return;
		}

		if (v == deselectAllButton) {
			for (SelectItem i : items) {
				i.selected = false;
			}
			refreshList();
			return;
		}

		// 取得ボタン処理
		if (v == locationButton) {
			checkLocationPermission();
			return;
		}

		if (v == gpsCheck) {
			gpsCheck.toggle();
		}
	}

	// GPSチェックボックスの状態を定期的に更新
	@Override
	protected void onResume() {
		super.onResume();

		// Every 500 ms the timer posts updateGpsState to the main thread, so a location-mode
		// change made in system settings is reflected without a restart.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(MapSelectActivity.this::updateGpsState);
			}
		}, 500, 500);
	}

	// 定期更新を停止
	@Override
	protected void onPause() {
		super.onPause();

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	// 表示状態の保存
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("36", gpsCheck.isChecked());
		// The addresses of the open maps, so that a map answering after this screen is made anew
		// still has its own.
		outState.putStringArrayList("currentKeys", new ArrayList<>(currentKeys));

		// Selections are stored under their list index as a string key ("0", "1", ...), so
		// restoring them relies on rebuildItems producing the same rows in the same order.
		for (int i = 0; i < items.size(); i++) {
			boolean selected = items.get(i).selected;
			outState.putBoolean(Integer.toString(i), selected);
		}
	}

	// 表示状態の復元
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		boolean gps = savedInstanceState.getBoolean("36", false);
		gpsCheck.setChecked(gps);
		// The deque is saved from front to back and addAll appends in that same order, so the
		// address that was at the front before saving is still polled first.
		currentKeys.addAll(savedInstanceState.getStringArrayList("currentKeys"));

		// Runs after onCreate has rebuilt items from the same intent ids, so each index again
		// refers to the same shop; missing keys fall back to unselected.
		for (int i = 0; i < items.size(); i++) {
			boolean selected = savedInstanceState.getBoolean(Integer.toString(i), false);
			items.get(i).selected = selected;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The request asks for fine location first, so grantResults[0] is the fine-location
		// answer; a refusal or an empty result does nothing.
		if (requestCode == 10 && grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			launchSelectedMap();
		} // パーミッションが取れなかった場合はなにもしない
	}

	// オプションメニュー
	private void showConfirmDialog() {
		// This limit applies whether or not isLimited is set, unlike the checks in onCreate and
		// onItemLongClick.
		if (30 <= addCount) {
			Snackbar.make(container, getString(R.string.msg_too_many), Snackbar.LENGTH_SHORT).show();
			return;
		}

		boolean anySelected = false;
		for (SelectItem item : items) {
			if (item.selected) {
				anySelected = true;
				break;
			}
		}

		// 選択されていない場合 スナックバー
		if (!anySelected) {
			Snackbar.make(container, getString(R.string.msg_select_registCheck), Snackbar.LENGTH_SHORT).show();
			return;
		}

		ConfirmDialogFragment dialog = ConfirmDialogFragment.newWithCheckbox(
			getString(R.string.title_register_map),
			getString(R.string.msg_select_store),
			false);
		dialog.setPositiveListener(this::onConfirmed);
		dialog.show(getSupportFragmentManager(), "confirm_dialog");
	}

	/**
	 * Saves one address-only GeoPlace per ticked shop, adding one to addCount for each, and then
	 * reports the remaining allowance through showAgreeDialog.
	 */
	private void onConfirmed(DialogInterface dialog, int which) {
		long[] ids = getSelectedIds();
		for (long id : ids) {
			ShopDatabase.ShopRecord record = db.findShop(id);
			ShopDatabase.GeoPlace place = new ShopDatabase.GeoPlace(record.address);
			db.saveMapPlace(place);
			addCount++;
		}
		rebuildItems();
		// rebuildItems has already put a new list in items, so clear empties only the list held by
		// the old adapter, and the new rows survive.
		adapter.clear();
		refreshList();

		showAgreeDialog();
	}

	// 地点情報取得 起動結果
	private void onMapResult(ActivityResult result) {
		// The key is polled before the result code is checked, so a cancelled map still uses up
		// its address and later results stay paired with the right shops.
		String currentKey = currentKeys.poll();
		if (result.getResultCode() != RESULT_OK) return;
		Intent resultIntent = result.getData();
		Bundle extras = (resultIntent != null) ? resultIntent.getExtras() : null;
		if (extras == null) return;

		// currentKey holds the address passed to the map that answered, so the coordinates are
		// saved under that address.
		ShopDatabase.GeoPlace place = new ShopDatabase.GeoPlace(currentKey);
		place.latitude = extras.getDouble("32", 0);
		place.longitude = extras.getDouble("33", 0);
		// A latitude of 0, which is also the default when the extra is missing, is taken to mean
		// that no coordinates came back, and nothing is saved or counted.
		if (place.latitude != 0) {
			db.saveMapPlace(place);
			addCount++;
		}

		rebuildItems();
		adapter.clear();
		refreshList();
	}

	// アイテム クリック処理
	private void onItemClick(AdapterView parent, View view, int position, long id) {
		// Taps on rows without valid coordinates are ignored; the row's checkbox and the item's
		// selected flag are changed together so that the next getView draws the same state.
		if (!items.get(position).selectable) return;

		CheckBox check = view.findViewById(R.id._check);
		check.setChecked(!check.isChecked());
		items.get(position).selected = check.isChecked();
	}

	private boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		SelectItem item = items.get(position);
		// Returning false for selectable rows leaves the long press unconsumed; this handler only
		// offers registration for rows that have no coordinates yet.
		if (item.selectable) return false;

		if (!isFree) {
			Snackbar.make(container, getString(R.string.msg_subscription), Snackbar.LENGTH_SHORT).show();
			return true;
		}
		if (30 <= addCount && isLimited) {
			Snackbar.make(container, getString(R.string.msg_too_many), Snackbar.LENGTH_SHORT).show();
			return true;
		}

		// The shop's address becomes the key of the new place, so a row without an address is
		// turned away before the dialog is shown.
		ShopDatabase.ShopRecord record = db.findShop(item.id);
		String address = record.address;
		if (address == null || address.isEmpty()) {
			Snackbar.make(container, getString(R.string.msg_no_address), Snackbar.LENGTH_SHORT).show();
			return true;
		}

		ConfirmDialogFragment prompt = ConfirmDialogFragment.newWithCheckbox(
			getString(R.string.title_regist_visit),
			getString(R.string.msg_not_gps),
			false);
		prompt.setPositiveListener((d, w) -> addVisitIfNew(address, record, d, w));
		prompt.show(getSupportFragmentManager(), "confirm_dialog");
		return true;
	}

	/**
	 * Saves an address-only place only if none exists for that address; otherwise the existing
	 * place's latitude picks the message, with values below 3 showing the auto-registration
	 * message and all others showing the same-address message.
	 */
	private void addVisitIfNew(String address, ShopDatabase.ShopRecord record, DialogInterface dialog, int which) {
		ShopDatabase.GeoPlace existing = db.findMapPlace(address);
		if (existing == null) {
			db.saveMapPlace(new ShopDatabase.GeoPlace(record.address));
			showAgreeDialog();
		} else {
			if (existing.latitude < 3) {
				Snackbar.make(container, getString(R.string.msg_auto_regist), Snackbar.LENGTH_SHORT).show();
			} else {
				Snackbar.make(container, getString(R.string.msg_same_address), Snackbar.LENGTH_SHORT).show();
			}
		}
	}

	private static void ignoreDialog(DialogInterface dialog, int which) {
	}

	/**
	 * A new adapter is built on every call, and the click listeners are set again, so the list
	 * always shows the current items object even after rebuildItems has replaced it.
	 */
	private void refreshList() {
		adapter = new ItemAdapter(this, R.layout._list_item_map, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this::onItemClick);
		listView.setOnItemLongClickListener(this::onItemLongClick);
	}

	/**
	 * Shops for which isRallyHigh returns true are left out, so items can be shorter than
	 * pendingIds and row positions need not match positions in the id array.
	 */
	private void rebuildItems() {
		if (pendingIds == null) {
			return;
		}
		items = new ArrayList<>();
		for (long rowId : pendingIds) {
			ShopDatabase.ShopRecord record = db.findShop(rowId);
			if (db.isRallyHigh(record.rally)) {
				continue;
			}
			SelectItem item = new SelectItem();
			item.id = record.rowId;
			item.title = record.name;
			item.selected = false;
			item.visited = record.visited;
			item.rank = record.rank;
			item.holiday = record.holiday;

			// A row becomes selectable only when a place is stored for its address and that
			// place's coordinates pass isValidCoordinate; address-only places stay unselectable.
			ShopDatabase.GeoPlace place = db.findMapPlace(record.address);
			if (place != null) {
				item.selectable = ShopTextUtils.isValidCoordinate(place.latitude, place.longitude);
			} else {
				item.selectable = false;
			}
			items.add(item);
		}
	}

	/**
	 * Opens the map without GPS and with the shop's address; push puts the address at the front of
	 * currentKeys, so it is the next one onMapResult polls.
	 */
	private void openMap(SelectItem item) {
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("35", false);

		ShopDatabase.ShopRecord shop = db.findShop(item.id);
		currentKeys.push(shop.address);
		intent.putExtra("72", shop.address);
		resultLauncher.launch(intent);
	}

	// IDd取り出し
	private long[] getSelectedIds() {
		// Copies the ids of the ticked rows, in list order, into a primitive array; the result is
		// empty when nothing is ticked.
		ArrayList<Long> ids = new ArrayList<>();
		for (SelectItem i : items) {
			if (i.selected) {
				ids.add(i.id);
			}
		}

		long[] result = new long[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

	private void openSelectedMaps() {
		if (30 <= addCount) {
			Snackbar.make(container, getString(R.string.msg_too_many), Snackbar.LENGTH_SHORT).show();
			return;
		}

		boolean anySelected = false;
		for (SelectItem item : items) {
			if (item.selected) {
				anySelected = true;
				break;
			}
		}

		// 選択されていない場合 スナックバー
		if (!anySelected) {
			Snackbar.make(container, getString(R.string.msg_select_registCheck), Snackbar.LENGTH_SHORT).show();
			return;
		}

		// One map is opened for each ticked row, each pushing its own address, so several results
		// can be outstanding at once.
		for (SelectItem item : items) {
			if (item.selected) openMap(item);
		}
	}

	/**
	 * Once fine location is already granted, the map opens at once; otherwise it waits for
	 * onRequestPermissionsResult with request code 10.
	 */
	private void checkLocationPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
			== PackageManager.PERMISSION_GRANTED) {
			launchSelectedMap();
		} else {
			requestLocationPermission();
		}
	}

	private void requestLocationPermission() {
		// 必要な権限について説明が必要か
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			// Both branches request fine and coarse location under request code 10. After a
			// refusal, the other branch shows a snackbar first.
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 10);
		} else {
			Snackbar.make(container, getString(R.string.msg_location_permission), Snackbar.LENGTH_SHORT).show();
			// permissionを求める
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 10);
		}
	}

	private void updateGpsState() {
		syncGpsCheckbox();
	}

	/**
	 * The checkbox is enabled only in GPS location mode, and it is also unchecked in any other
	 * mode, so launchSelectedMap never sends true while GPS is off.
	 */
	private void syncGpsCheckbox() {
		boolean useGps = MapActivity.getLocationMode(this) == MapActivity.LocationMode.GPS;
		gpsCheck.setEnabled(useGps);
		if (!useGps) gpsCheck.setChecked(false);
	}

	/**
	 * Unlike openMap, this starts MapActivity without waiting for a result and passes all ticked
	 * ids together with the GPS flag.
	 */
	private void launchSelectedMap() {
		if (!hasSelection()) {
			Snackbar.make(container, getString(R.string.msg_not_select), Snackbar.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("35", gpsCheck.isChecked());
		long[] ids = getSelectedIds();
		intent.putExtra("37", ids);
		startActivity(intent);
	}

	private boolean hasSelection() {
		for (SelectItem item : items) {
			if (item.selected) return true;
		}
		return false;
	}

	// 座標取得後の確認ダイアログ
	private void showAgreeDialog() {
		// Shows how many registrations remain out of 30; for example, with addCount at 28 the
		// message shows 2.
		String message = String.format(getString(R.string.msg_register), 30 - addCount);
		ConfirmDialogFragment dialog = ConfirmDialogFragment.newAlert(getString(R.string.title_regist_visit), message);
		dialog.setPositiveListener((d, w) -> ignoreDialog(d, w));
		dialog.show(getSupportFragmentManager(), "agree_dialog");
	}

	/**
	 * One list row: selected is the user's tick, selectable means valid stored coordinates, and
	 * visited, rank and holiday only decide the colors of the two side bars.
	 */
	private static class SelectItem {
		long id;
		String title;
		boolean selected;
		boolean visited;
		int rank;
		String holiday;
		boolean selectable;
	}

	private static class ViewHolder {
		TextView titleView;
		CheckBox checkBox;
		View leftBar;
		View rightBar;
	}

	/**
	 * Binds SelectItem rows to list views; the list it is given is the list that clear empties,
	 * which is why callers rebuild items before clearing.
	 */
	private class ItemAdapter extends ArrayAdapter {
		private final LayoutInflater inflater;
		private final List items;

		ItemAdapter(Context ctx, int resourceId, List items) {
			super(ctx, resourceId, items);
			this.items = items;
			inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			ViewHolder holder;

			// A fresh view gets a ViewHolder stored as its tag, and a recycled view reuses that
			// holder, which skips the findViewById lookups.
			if (itemView == null) {
				itemView = inflater.inflate(R.layout._list_item_map, null);
				holder = new ViewHolder();
				holder.titleView = itemView.findViewById(R.id._title);
				holder.checkBox = itemView.findViewById(R.id._check);
				holder.leftBar = itemView.findViewById(R.id._left_bar);
				holder.rightBar = itemView.findViewById(R.id._right_bar);
				holder.titleView.setWidth(holder.titleView.getWidth());
				holder.titleView.setEllipsize(TextUtils.TruncateAt.END);
				itemView.setTag(holder);
			} else {
				holder = (ViewHolder) itemView.getTag();
			}

			Context ctx = MapSelectActivity.this;
			holder.titleView.setText(((SelectItem) items.get(position)).title);

			int textColor;
			if (((SelectItem) items.get(position)).selectable) {
				textColor = ContextCompat.getColor(ctx, R.color.text_enable);
			} else {
				textColor = ContextCompat.getColor(ctx, R.color.text_disable);
			}
			holder.titleView.setTextColor(textColor);

			holder.checkBox.setEnabled(((SelectItem) items.get(position)).selectable);
			// Both the enabled state and the checked state are set on every bind, because a
			// recycled view may still show the previous row's state.
			holder.checkBox.setChecked(((SelectItem) items.get(position)).selected);

			// The left bar shows visit_regist for visited shops and visit_move for all others;
			// that same color is the right bar's last fallback.
			int leftColorRes = R.color.visit_move;
			if (((SelectItem) items.get(position)).visited) leftColorRes = R.color.visit_regist;
			int bgLeftColor = ContextCompat.getColor(ctx, leftColorRes);
			holder.leftBar.setBackgroundColor(bgLeftColor);

			// A new TagFilterList is built from tagList for each row and filtered by that row's
			// rank before its checked state and color are read.
			TagFilterList tagFilterList = new TagFilterList(tagList);
			tagFilterList.applyFilter(((SelectItem) items.get(position)).rank);

			int bgRightColor = 0;
			int defaultRes = leftColorRes;
			if (ShopTextUtils.isHolidayToday(((SelectItem) items.get(position)).holiday)) {
				defaultRes = R.color.text_holiday;
			}

			// The right bar uses the filtered visit color when that entry is checked. Otherwise it
			// uses the holiday color if today is a holiday for the row, and failing that the
			// left bar's color.
			if (tagFilterList.isChecked(tagFilterList.findClosedIndex())) {
				bgRightColor = tagFilterList.getColor(tagFilterList.findClosedIndex());
			} else {
				bgRightColor = ContextCompat.getColor(ctx, defaultRes);
			}
			holder.rightBar.setBackgroundColor(bgRightColor);

			return itemView;
		}
	}

}
