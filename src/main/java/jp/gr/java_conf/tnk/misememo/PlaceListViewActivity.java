/*
 * Shows wide-area places as groups and local places as children in an expandable list, built from
 * database "group,child" pairs and optionally narrowed by a search query. Tapping a child,
 * clearing, or picking a distance returns the choice to the caller with setResult under keys "06",
 * "07", "32" and "33", then finishes. Non-pro builds add a distance group that goes through the
 * location permission and MapActivity before returning. The sort choice is an options-menu item
 * id, saved to preferences in onPause and restored in onCreate. Every onResume rebuilds the list,
 * so a query stored by onNewIntent is applied on the following resume.
 */
package jp.gr.java_conf.tnk.misememo;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class PlaceListViewActivity extends androidx.appcompat.app.AppCompatActivity
	implements android.view.View.OnClickListener {
	/**
	 * Coordinates sent back in returnResult; 0 is used for both whenever the selection is not
	 * location based.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Holds the id of the chosen sort menu item and is compared directly against the
	 * R.id.mappref_sort_* ids.
	 */
	private int    sortOrder;
	private String selectedGroup;
	private String selectedChild;
	private String screenTitle;
	private String searchQuery;
	private SearchView searchView;
	private ShopDatabase memoDatabase;
	private LinearLayout   mainLayout;
	private TextView       clearText;

	/**
	 * Parallel to placeChildren: placeChildren[i] lists the children shown under placeGroups[i],
	 * and both are rebuilt together in loadPlaceList.
	 */
	private String[]   placeGroups;
	private String[][] placeChildren;

	private SharedPreferences preferences;

	private boolean isProVersion;

	/**
	 * Adapter over the two arrays it is given, stored as references; refreshList creates a new one
	 * after each rebuild.
	 */
	static class PlaceAdapter extends BaseExpandableListAdapter {
		private final Context context;
		private final String[] groups;
		private final String[][] children;

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return children[groupPosition][childPosition];
		}

		/**
		 * Ids are plain positions, so with hasStableIds true an id only identifies an item within
		 * one adapter instance.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View v = convertView;

			// A recycled row is reused and only its text replaced; inflation happens only when the
			// list has nothing to recycle.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.item_item, null);
			}

			TextView textView = v.findViewById(R.id.menuItem);
			textView.setText(getChild(groupPosition, childPosition).toString());

			return v;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return children[groupPosition].length;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return groups.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.row_header, null);
			}

			TextView headerText = v.findViewById(R.id.row_main_title);
			headerText.setText(getGroup(groupPosition).toString());

			return v;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		private PlaceAdapter(Context context, String[] groups, String[][] children) {
			this.context  = context;
			this.groups   = groups;
			this.children = children;
		}
	}

	/**
	 * Handles only request code 0, the map opened by openMapForResult; missing extras give 0
	 * coordinates.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		android.os.Bundle bundle = null;

		// A null data intent throws here, leaving bundle null so the result is ignored.
		try {
			bundle = data.getExtras();
		} catch(NullPointerException ignore) {
		}

		if (bundle != null) {
			if (requestCode == 0) {
				latitude  = bundle.getDouble("32", 0);
				longitude = bundle.getDouble("33",  0);
				returnResult();
			}
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menuplace, menu);

		MenuItem item = menu.findItem(R.id.search);
		searchView = (SearchView) item.getActionView();

		searchView.setSubmitButtonEnabled(false);
		searchView.setMaxWidth(Integer.MAX_VALUE);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		// Make the backgrounds inside the search view transparent
		searchView.findViewById(2131231378).setBackgroundColor(getResources().getColor(android.R.color.transparent));
		searchView.findViewById(2131231432).setBackgroundColor(getResources().getColor(android.R.color.transparent));

		// Both callbacks return false, so the SearchView handles submission itself and, with the
		// searchable info set above, sends an ACTION_SEARCH intent that arrives in onNewIntent.
		searchView.setOnQueryTextListener(
			new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String queryText) {
					return false;
				}
				@Override
				public boolean onQueryTextChange(String newText) {
					return false;
				}
			}
		);

		searchView.setQueryHint(getString(R.string.action_recall) + getString(R.string.search_));
		searchView.setIconified(true);
		searchView.setIconifiedByDefault(true);

		return true;
	}

	@Override
	protected void onNewIntent(android.content.Intent intent) {
		super.onNewIntent(intent);

		// Get the intent, verify the action and get the query
		setIntent(intent);

		// Only the query is stored here; the list is filtered when onResume runs refreshList
		// afterwards.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String queryText = intent.getStringExtra(SearchManager.QUERY);

			searchView.setQuery(queryText, false);
			searchView.setIconified(false);

			searchView.onActionViewCollapsed();
			searchView.clearFocus();

			searchQuery = queryText;
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		else {
			// Any item other than home is treated as a sort choice, its id becoming sortOrder
			// before the list is rebuilt.
			sortOrder = item.getItemId();
			refreshList();
		}
		return true;
	}

	public void onPause() {
		super.onPause();

		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("52", sortOrder);
		editor.apply();
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item for the current sort is disabled so it cannot be chosen again.
		menu.findItem(R.id.mappref_sort_oldest).setEnabled(sortOrder != R.id.mappref_sort_oldest);
		menu.findItem(R.id.mappref_sort_latest).setEnabled(sortOrder != R.id.mappref_sort_latest);
		menu.findItem(R.id.mappref_sort_name  ).setEnabled(sortOrder != R.id.mappref_sort_name);

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Code 10 matches requestLocationPermission; only the first result, fine location, decides
		// whether the map opens.
		if (requestCode == 10) {
			// Request for location permission.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openMapForResult();
			}
		}
	}

	public void onResume() {
		super.onResume();

		refreshList();
	}

	/**
	 * Builds placeGroups and placeChildren from "group,child" entries, filtered by searchQuery.
	 * The others group always comes after the named groups, and non-pro builds get a distance
	 * group first.
	 */
	private void loadPlaceList() {
		ArrayList<String> placeList = memoDatabase.listPlacePairs(searchQuery);

		String queryTitle = null;

		if (!TextUtils.isEmpty(searchQuery)) {
			// With a query, the match count picks the path: zero drops the query and reloads
			// without it, one selects that place at once, and one or more set a filtered title.
			switch (placeList.size()) {
			case 0:
				searchQuery = null;
				placeList   = memoDatabase.listPlacePairs(searchQuery);
				showSnackbar(getString(R.string.not_found));
				break;
			case 1:
				// applySelection may already finish the activity or open the map, but this method
				// still goes on to build the list arrays.
				String[] pair = placeList.get(0).split(",");

				selectedGroup = pair[0];
				selectedChild = pair[1];
				applySelection();

				// falls through
			default:
				queryTitle = getString(R.string.placeList_filter) + searchQuery;
			}
		}

		setTitle(TextUtils.isEmpty(queryTitle) ? screenTitle : queryTitle);

		String[] allPlaces = null;

		if (TextUtils.isEmpty(searchQuery)) {
			allPlaces = memoDatabase.listWidePlaces("");
		}
		else {
			allPlaces = memoDatabase.listWidePlacesByLocal(searchQuery);
		}

		// Name sort leaves the order the database returned; oldest sorts ascending and latest
		// descending by string order.
		switch (sortOrder) {
		case R.id.mappref_sort_oldest:
			Arrays.sort(allPlaces);
			break;
		case R.id.mappref_sort_latest:
			Arrays.sort(allPlaces, Collections.reverseOrder());
		}

		ArrayList<String> groups = new ArrayList<>();
		boolean hasOthers = false;

		// The others group is removed from its sorted place and appended once at the end, e.g.
		// sorted {A, others, B} becomes A, B, others.
		for (String group : allPlaces) {
			if (!group.equals(getString(R.string.others))) {
				groups.add(group);
			}
			else {
				hasOthers = true;
			}
		}

		if (hasOthers) {
			groups.add(getString(R.string.others));
		}

		// Inserting the distance group at index 0 shifts every named group up by one, which is why
		// offset below starts at 1 for non-pro builds.
		if (!isProVersion) {
			groups.add(0, getString(R.string.byLocation));
		}

		placeGroups = groups.toArray(new String[0]);

		placeChildren = new String[placeGroups.length][];

		int offset = 0;

		if (!isProVersion) {
			// Labels are the five distance strings with the sort_distance suffix, e.g. "500"
			// becomes "500" plus that suffix.
			String[] children = {"300", "500", "1k", "5k", "10k"};
			groups = new ArrayList<>();

			for (int i = 0; i < 5; ++i) {
				groups.add(children[i].concat(getString(R.string.sort_distance)));
			}
			placeChildren[0] = groups.toArray(new String[0]);
			offset = 1;
		}

		// For each named group, children are the second fields of pairs whose first field equals
		// the group name; an others child is added once before sorting.
		for (int i = offset; i < placeGroups.length; ++i) {
			groups = new ArrayList<>();
			hasOthers = false;

			for (String entry : placeList) {
				String[] pair = entry.split(",");

				if (placeGroups[i].equals(pair[0])) {
					if (!pair[1].equals(getString(R.string.others))) {
						groups.add(pair[1]);
					}
					else {
						hasOthers = true;
					}
				}
			}

			if (hasOthers) {
				groups.add(getString(R.string.others));
			}

			ShopTextUtils.sortByOption(sortOrder, groups);

			// The all-places child is added after sorting, so it stays first, and only when no
			// query is active.
			if (TextUtils.isEmpty(searchQuery)) {
				groups.add(0, getString(R.string.allplace));
			}

			placeChildren[i] = groups.toArray(new String[0]);
		}
		// Clearing is allowed only on the unfiltered list; the grey colour marks it as disabled
		// during a search.
		clearText.setEnabled(TextUtils.isEmpty(searchQuery));
		clearText.setTextColor(TextUtils.isEmpty(searchQuery) ? Color.BLACK : Color.GRAY);
	}

	/**
	 * Returning false reports the click as not handled, after the selection has already been acted
	 * on.
	 */
	private boolean onChildSelected(ExpandableListView parent, View v, final int groupPosition, final int childPosition, final long id) {
		selectedGroup = placeGroups   [groupPosition];
		selectedChild = placeChildren[groupPosition][childPosition];
		applySelection();

		return false;
	}

	private boolean handleLongPress(AdapterView<?> parent, final View view, final int index, final long id) {
		// The id is decoded with the packed-position helpers, which relies on the adapter ids
		// being the positions themselves.
		int groupPosition = ExpandableListView.getPackedPositionGroup(id);
		int childPosition = ExpandableListView.getPackedPositionChild(id);
		int type = ExpandableListView.getPackedPositionType(id);

		switch (type) {
		case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
			// A group long-press offers editing the whole group, passing an empty child.
			showPlaceDialog(placeGroups[groupPosition], "");
			break;
		case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
			String localName = placeChildren[groupPosition][childPosition];

			// The all-places entry is not a real place, so long-pressing it opens no dialog.
			if (!localName.equals(getString(R.string.allplace))) {
				showPlaceDialog(placeGroups[groupPosition], placeChildren[groupPosition][childPosition]);
			}
			break;
		}
		// Returning true consumes the long press so it is not also treated as a click.
		return true;
	}

	private void onEditConfirmed(String group, String child, DialogInterface dialog, int which) {
		openChangeScreen(group, child);
	}

	/**
	 * Rebuilds the arrays first, then installs a fresh adapter and listeners on the list view each
	 * time.
	 */
	private void refreshList() {
		loadPlaceList();

		android.widget.BaseExpandableListAdapter adapter = new PlaceAdapter(this, placeGroups, placeChildren);
		ExpandableListView listView = findViewById(R.id.expandableListView1);

		listView.setAdapter(adapter);
		listView.setScrollingCacheEnabled(false);

		listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> onChildSelected(parent, v, groupPosition, childPosition, id));
		listView.setOnItemLongClickListener((parent, v, i, id) -> handleLongPress(parent, v, i, id));
	}

	/**
	 * Opens ChangeActivity for the group and child, plus the store's current group id under "17",
	 * without waiting for a result.
	 */
	private void openChangeScreen(String group, String child) {
		android.content.Intent changeIntent = new android.content.Intent(this, ChangeActivity.class);
		changeIntent.putExtra("06", group);
		changeIntent.putExtra("07", child);
		changeIntent.putExtra("17", memoDatabase.getCurrentGroupId());
		startActivity(changeIntent);
	}

	private void showPlaceDialog(String group, String child) {
		final String TAG_FRAGMENT = "place_dialog";

		// An empty child means the dialog names the group instead.
		String target = TextUtils.isEmpty(child) ? group : child;

		ConfirmDialogFragment dialog = ConfirmDialogFragment.newWithCheckbox(
			getString(R.string.changeTitle), getString(R.string.changeMsg, target), false);
		dialog.setPositiveListener((dialog_, which) -> onEditConfirmed(group, child, dialog_, which));
		dialog.show(getSupportFragmentManager(), TAG_FRAGMENT);
	}

	private void showSnackbar(String message) {
		Snackbar
			.make(mainLayout, message, Snackbar.LENGTH_SHORT)
			.show();
	}

	@Override
	public void onClick(View view) {
		// Clearing returns all places for both group and child with zero coordinates, then
		// finishes.
		if (view == clearText) {
			selectedGroup = getString(R.string.allplace);
			selectedChild = getString(R.string.allplace);
			latitude  = 0;
			longitude = 0;
			returnResult();
		}
	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MiseApp app = (MiseApp)getApplication();

		isProVersion =
			app.isProVersion();

		setTheme(app.getThemeRes());
		setContentView(R.layout.google_lists);

		Toolbar toolbar = findViewById(R.id.toolbarGoogle);
		toolbar.setNavigationIcon(R.drawable.back);
		setSupportActionBar(toolbar);

		mainLayout = findViewById(R.id.mainLayout);

		clearText = findViewById(R.id.reset);
		clearText.setOnClickListener(this);

		memoDatabase = app.getStore();

		android.content.res.Resources resources = getResources();
		screenTitle = resources.getString(R.string.action_recall) + "：" + app.getAppTitle();

		// Initial coordinates come from the caller's extras; without extras they stay at 0.
		android.os.Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			latitude  = bundle.getDouble("32");
			longitude = bundle.getDouble("33");
		}

		preferences = getSharedPreferences(app.getPrefsName(), android.content.Context.MODE_PRIVATE);
		// Falls back to name sort when nothing has been saved yet.
		sortOrder   = preferences.getInt("52", R.id.mappref_sort_name);
	}

	/**
	 * Both branches request fine and coarse location with code 10. The explanatory snackbar shows
	 * only when shouldShowRequestPermissionRationale returns true.
	 */
	private void requestLocationPermission() {
		String permission = android.Manifest.permission.ACCESS_FINE_LOCATION;

		// Permission has not been granted and must be requested.
		if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(PlaceListViewActivity.this, permission)) {
			androidx.core.app.ActivityCompat.requestPermissions(PlaceListViewActivity.this,
							new String[]{ permission,
								android.Manifest.permission.ACCESS_COARSE_LOCATION },
							10);
		} else {
			showSnackbar(getString(R.string.requestForLocation));
			// Request the permission. The result will be received in onRequestPermissionsResult().
			androidx.core.app.ActivityCompat.requestPermissions(PlaceListViewActivity.this,
							 new String[]{ permission,
								 android.Manifest.permission.ACCESS_COARSE_LOCATION },
							 10);
		}
	}

	/**
	 * The distance group needs GPS mode and then a location from the map; without GPS a message is
	 * shown and the screen stays open. Any other selection returns immediately with zero
	 * coordinates.
	 */
	private void applySelection() {
		if (selectedGroup.equals(getString(R.string.byLocation))) {
			if (MapActivity.getLocationMode(this) == MapActivity.LocationMode.GPS) {
				lookupLocation();
			}
			else {
				showSnackbar(getString(R.string.lack_location_message));
			}
		}
		else {
			latitude  = 0;
			longitude = 0;
			returnResult();
		}
	}

	private void lookupLocation() {
		checkLocationPermission();
	}

	/**
	 * When fine location is already granted the map opens directly; otherwise the result of the
	 * request arrives in onRequestPermissionsResult under code 10.
	 */
	private void checkLocationPermission() {
		// Check that the ACCESS_FINE_LOCATION permission has been granted.
		if (androidx.core.content.ContextCompat.checkSelfPermission(PlaceListViewActivity.this,
			android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			openMapForResult();
		}
		else {
			requestLocationPermission();
		}
	}

	/**
	 * Sends the current selection and coordinates back with RESULT_OK and closes the screen.
	 */
	private void returnResult() {
		android.content.Intent intent = new android.content.Intent();
		intent.putExtra("06", selectedGroup);
		intent.putExtra("07", selectedChild);
		intent.putExtra("32", latitude );
		intent.putExtra("33", longitude);
		setResult(android.app.Activity.RESULT_OK, intent);
		finish();
	}

	private void openMapForResult() {
		android.content.Intent intent = new android.content.Intent(this, MapActivity.class);
		// Request code 0 ties the map's result to the branch in onActivityResult.
		intent.putExtra("35", true);
		startActivityForResult(intent, 0);
	}
}
