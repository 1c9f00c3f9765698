/*
 * Edits a list of web items that arrives serialized in the "tabe" extra and returns the edited
 * list serialized the same way. Tapping a row, or the add button, opens WebRegistActivity with a
 * position and tag string. onActivityResult then appends, replaces or removes the item at the
 * returned position. Long-pressing a row offers move up, move down and delete. Decide, or an
 * automatic finish after registration, returns "tabe", "01" page text and "position". Back and
 * home ask for confirmation only when the serialized list differs from the one received.
 */
package jp.gr.java_conf.tnk.misememo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class WebListActivity extends AppCompatActivity implements View.OnClickListener {

	private ListView listView;
	private WebItemList items;
	private FloatingActionButton fab;
	/**
	 * The place and name fields are only forwarded to WebRegistActivity; initialTabe is the
	 * baseline for confirmExit.
	 */
	private String placeWide = null;
	private String placeLocal = null;
	private String name = null;
	private String pageText = null;
	private String initialTabe = null;
	private int selectedPosition = -1;	// 決定時に ItemList に追加する行 or リクエスト時の位置

	private void refreshList() {
		// A new adapter is built from the current tag strings after every change to items.
		final ArrayAdapter<String> listAdapter = new WebListAdapter(this, R.layout.web_list_item, items.getTagStrings());
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {	// アイテムリストのクリック

			@Override
			public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
				String tabe = items.getTagString(position);
				// Rows with an empty tag string do not open registration.
				if (!TextUtils.isEmpty(tabe)) {
					startRegistration(position, tabe);	// アイテムリストの位置、選択項目
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView parent, final View view, final int position, final long id) {
				showItemMenu(position);
				return true;
			}
		});
	}

	private void startRegistration(final int position, final String tabe) {
		final Intent intent = new Intent(WebListActivity.this, WebRegistActivity.class);
		intent.putExtra("placewide", placeWide);
		intent.putExtra("placelocal", placeLocal);
		intent.putExtra("name", name);
		intent.putExtra("position", position);
		intent.putExtra("tabe", tabe);
		startActivityForResult(intent, 0);
	}

	// アイテムメニュー
	private void showItemMenu(final int position) {
		final Dialog dialog = new Dialog(this);
		final LinearLayout menuView = getLayoutInflater().inflate(R.layout.web_list_menu, null).findViewById(R.id.menu);
		final TextView txtUp = menuView.findViewById(R.id.txtUp);
		txtUp.setOnClickListener((view) -> {
			// Up and Down are hidden at the list ends (see below), so these swaps never use an
			// index outside the list.
			items.swap(position, position - 1);
			dialog.dismiss();
			refreshList();
		});
		final TextView txtDown = menuView.findViewById(R.id.txtDown);
		txtDown.setOnClickListener((view) -> {
			items.swap(position, position + 1);
			dialog.dismiss();
			refreshList();
		});
		final TextView txtDelete = menuView.findViewById(R.id.txtDelete);
		txtDelete.setOnClickListener((view) -> {
			items.removeAt(position);
			dialog.dismiss();
			refreshList();
		});
		final View upSeparator = menuView.findViewById(R.id.upSeparator);
		final View downSeparator = menuView.findViewById(R.id.downSeparator);

		// For example, with 3 items, position 0 hides Up, position 2 hides Down, and position 1
		// shows both.
		final int upVisibility = position != 0 ? View.VISIBLE : View.GONE;
		txtUp.setVisibility(upVisibility);
		upSeparator.setVisibility(upVisibility);
		final int downVisibility = position != items.size() - 1 ? View.VISIBLE : View.GONE;
		txtDown.setVisibility(downVisibility);
		downSeparator.setVisibility(downVisibility);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(menuView);
		dialog.show();
	}

	private void confirmExit() {
		// Compares serialized strings. If no initial "tabe" was passed, equals gets null and
		// returns false, so the confirmation is shown.
		if (getCurrentTabe().equals(initialTabe)) {
			finish();
		}
		else {
			final ConfirmDialogFragment dialog = ConfirmDialogFragment.newWithCheckbox(getString(R.string.menu_confirm), getString(R.string.chkoff_close_title),false);
			dialog.setPositiveListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Finishing here leaves the result unset, so the caller sees a cancellation
					// and the edits are dropped.
					finish();
				}
			});
			dialog.show(getSupportFragmentManager(), "confirm_dialog");
		}
	}

	private String getCurrentTabe() {
		return items.serialize();
	}

	// 設定して終了
	private void finishWithResult() {
		final Intent intent = new Intent();
		intent.putExtra("tabe", getCurrentTabe());
		// pageText comes from the last valid registration result; it is null if there was none,
		// and position stays -1 in that case.
		intent.putExtra("01", pageText);
		intent.putExtra("position", selectedPosition);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			final Bundle bundle = data.getExtras();
			if (bundle != null && requestCode == 0) {
				final String tabe = bundle.getString("tabe");
				// A returned position equal to the list size means a new slot: appended. Otherwise
				// the item at that position is replaced. For example, with 2 items, position 2
				// adds a third.
				selectedPosition = bundle.getInt("position");
				if (items.isValidSource(tabe)) {
					if (selectedPosition == items.size()) {
						items.add(new WebItem(tabe));
					}
					else {
						items.replaceAt(selectedPosition, new WebItem(tabe));
					}
					pageText = bundle.getString("01");
					// With at most one item after registering, the result is returned immediately
					// without showing the list.
					if (items.size() < 2) {
						finishWithResult();
					}
					else {
						refreshList();
					}
				}
				else if (selectedPosition < items.size()) {
					items.removeAt(selectedPosition);
					if (items.size() == 0) {
						finishWithResult();
					}
					else {
						refreshList();
					}
				}
			}
		}
		else if (items.size() == 0) {
			finish();
		}
	}

	@Override
	public void onClick(final View view) {
		if (view == fab) {
			// Passes size as the position so onActivityResult treats the result as an append.
			startRegistration(items.size(), WebItem.EMPTY_TAG);		// 新規データ（配列を延長）
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MiseApp app = (MiseApp)getApplication();
		setTheme(app.getThemeRes());
		setContentView(R.layout.web_list);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_web_list);
		toolbar.setNavigationIcon(R.drawable.help_circle_mono_white);
		setSupportActionBar(toolbar);

		fab = findViewById(R.id.fab);
		// In the free version the add button is hidden, so only the automatic first registration
		// can add an item.
		if (!app.isFree()) {
			fab.setOnClickListener(this);
		}
		else {
			fab.hide();
		}

		listView = (ListView)findViewById(R.id.listWeb);

		final Bundle extras = getIntent().getExtras();		// 呼び出し元から店名とタベを受け取る
		if (extras != null) {
			placeWide = extras.getString("placewide");
			placeLocal = extras.getString("placelocal");
			name = extras.getString("name");
			initialTabe = extras.getString("tabe");
			items = new WebItemList(initialTabe);
			refreshList();
		}

		if (name != null) {
			setTitle(name);
		}
		else {
			setTitle(getString(R.string.title_new_item));
		}

		if (items.size() == 0) {
			startRegistration(0, WebItem.EMPTY_TAG);		// 新規データの場合はそのまま登録まで行く
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.empty, menu);
		return true;
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_decide: {
				finishWithResult();
				break;
			}
			case android.R.id.home: {
				confirmExit();	// キャンセルに該当するが、アイテムの編集があれば、破棄するかメッセージを出す
				break;
			}
			default: {}
		}
		return true;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Leaves closing to confirmExit, which may ask before finishing.
			confirmExit();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private static class WebListAdapter extends ArrayAdapter<String> {

		private static class ItemViewHolder {
			TextView nameView;
			TextView detailView;
		}

		private final LayoutInflater inflater;
		/**
		 * The list of serialized tags; each row parses its own entry.
		 */
		private final List<String> items;

		WebListAdapter(final Context context, final int id, final List<String> items) {
			super(context, id,items);
			this.items = items;
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@NonNull
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final ItemViewHolder holder;
			final View view;
			if (convertView == null) {
				view = inflater.inflate(R.layout.web_list_item, null);
				holder = new ItemViewHolder();
				holder.nameView = view.findViewById(R.id.txtName);
				holder.detailView = view.findViewById(R.id.txtValue);
				holder.nameView.setWidth(holder.nameView.getWidth());
				// Long names and values are cut with an ellipsis at the end.
				holder.nameView.setEllipsize(TextUtils.TruncateAt.END);
				holder.detailView.setWidth(holder.detailView.getWidth());
				holder.detailView.setEllipsize(TextUtils.TruncateAt.END);
				view.setTag(holder);
			}
			else {
				view = convertView;
				holder = (ItemViewHolder)view.getTag();
			}
			// Parses the row's tag string into a WebItem to show its name and value.
			final WebItem tag = new WebItem(this.items.get(position));
			holder.nameView.setText(tag.getName());
			holder.detailView.setText(tag.getValue());

			return view;
		}
	}
}
