/*
 * Runs the main screen of the shop memo app. It lists shops from ShopDatabase, narrowed by place,
 * genre, visit state, stamps, search text or the recently opened list, and sorts them by a saved
 * preference. Filter and scroll state live in fields: onResume reads them back from
 * SharedPreferences and onPause writes them out. Results from other screens are written into those
 * same preferences in onActivityResult, which Android runs before onResume, so each result takes
 * effect on the next onResume. Incoming intents go through handleIntent, either to a file import
 * via ImportTask after the storage permission check, or to a prefilled InputActivity. A
 * GeocodeTask runs in the background and fills in coordinates for stored addresses; the distance
 * filter in refreshList relies on those coordinates.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends StoragePermissionActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemLongClickListener {
    /**
     * Request codes for startActivityForResult. onActivityResult switches on them, so every code,
     * including SCAN_RQST below, has to stay distinct from the others.
     */
    private static final int PLACE = 0;
    private static final int GENRE = 1;
    private static final int SHOP = 2;
    private static final int INPUT = 3;
    private static final int SETTINGS = 4;
    private static final int DAILY_MEMO = 6;
    private static final int SEARCH = 7;

    /**
     * Display modes. Each value is also an index into tabLabelIds and modeButtons, and setMode
     * marks selected[mode]. The order of the values must therefore match the button order filled
     * in onCreate.
     */
    public static final int MODE_ALL = 0;
    public static final int MODE_VISITED = 1;
    public static final int MODE_UNVISITED = 2;
    public static final int MODE_STAMPED = 3;
    public static final int MODE_SEARCH = 4;
    public static final int MODE_LIST = 5;

    private static final int SCAN_RQST = 5;

    /**
     * When cycleIndex reaches this value on a premium edition, the adapter shows a shop's group
     * label instead of shop.formatField.
     */
    public static final int CYCLE_GROUP = 3;

    /**
     * Tab indexes that equal MODE_STAMPED, MODE_SEARCH and MODE_LIST. onClick compares buttons by
     * these indexes, and onActivityResult passes TAB_SEARCH to setMode as a mode.
     */
    private static final int TAB_STAMPED = 3;
    private static final int TAB_SEARCH = 4;
    private static final int TAB_LIST = 5;

    /**
     * Caps on the recently opened list. onCreate sets listLimit to FREE_LIMIT for the free edition
     * and to TEST_LIMIT otherwise. The cap bounds both what joinSelectedIds saves and what list
     * mode loads.
     */
    private static final int FREE_LIMIT = 10;
    private static final int TEST_LIMIT = 30;
    /**
     * 1000 * 60 * 60 = 3,600,000 ms. The product is computed as an int, which it fits, and is then
     * widened to long.
     */
    private static final long HOUR = 1000 * 60 * 60;

    /**
     * Monthly cap on counted geocode successes for paid, non-premium editions. The count is kept
     * under preference "74" and reset when the month stored under "73" changes.
     */
    private static final int GEOCODE_LIMIT = 30;

    /**
     * Visit-state argument for repository.searchShops. visitFilterFor maps MODE_VISITED to VISIT,
     * MODE_UNVISITED to NOVISIT, and every other mode to OTHER.
     */
    public enum VisitFilter {
        VISIT,
        NOVISIT,
        OTHER
    }

    private MiseApp app;
    private ShopDatabase repository;
    private ListView listView;
    private TextView modeText;
    private Button placeButton, genreButton;
    private DrawerLayout drawer;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Button labels in button order. indexOfButton maps a button's text back to its position here,
     * and the array length sizes modeButtons and the width layout in onCreate.
     */
    private final int[] tabLabelIds = new int[]{
            R.string.all,
            R.string.tab_visited,
            R.string.tab_unvisited,
            R.string.tab_stamped,
            R.string.tab_search,
            R.string.tab_list
    };

    private NavigationView navView;
    private View headerView;
    private LinearLayout groupToggle;
    private ImageView headerIcon;

    /**
     * Loaded from preference "26" by loadViewStyle. The value 1 makes ShopAdapter show a photo
     * thumbnail on each row.
     */
    private int viewStyle;

    private int freeLimit = FREE_LIMIT;
    private int premiumLimit = TEST_LIMIT;
    /**
     * Set once in onCreate from the edition. It is used by joinSelectedIds, list-mode loading and
     * the list-mode header text.
     */
    private int listLimit;
    private long refreshIntervalMs = HOUR;

    /**
     * Chooses which field a row's second line shows. onResume fixes it to refreshMode when
     * refreshMode is below 3; otherwise onRefresh advances it. cycleLimit is the number of values
     * non-premium editions cycle through.
     */
    private int cycleIndex;
    private int cycleLimit = 3;

    /**
     * Decides whether ImportTask deletes the file at zipPath after importing. handleIntent clears
     * it when the path is the sender's own file rather than a cache copy.
     */
    private boolean deleteTempFile = true;
    private boolean isPremium;
    private boolean isFree;

    private SharedPreferences prefs;

    /**
     * Reference point restored from preferences "32"/"33". It is passed to the place chooser and
     * used as the origin for the distance filter when the current-place entry is chosen.
     */
    private LatLng location;
    /**
     * An empty placeName/placeSub means all places. genreIds is a comma-separated list. onResume
     * overwrites these initial nulls from preferences before any list is built.
     */
    private String placeName = null;
    private String placeSub = null;
    private String genreIds = null;
    private String searchText = null;
    /**
     * Search target read from preference "54": 0 searches names, 1 searches memos, and any other
     * value searches both.
     */
    private int subIndex;
    private int mode;
    private int lastMode;
    /**
     * Restored from preference "48". onResume resets it to 0 when it lies in the future, and
     * ImportTask clears it after an import.
     */
    private long dateFilter;

    /**
     * Set when an intent brought data or a file. It keeps onResume from showing the first-run
     * download dialog over that flow.
     */
    private boolean fromExternal;
    /**
     * onDrawerSlide fires many times while the drawer opens. This flag lets the first call refresh
     * the menu, and onDrawerClosed clears it again.
     */
    private boolean drawerSlid;
    private boolean dialogShown;
    /**
     * True while the drawer shows the group list instead of the main menu. updateDrawerMenu
     * switches it.
     */
    private boolean groupMode;
    /**
     * Guards setMode against re-entry while it updates button backgrounds.
     */
    private boolean updatingButtons;
    /**
     * Bitmask of the stamps checked in the stamp dialog. filterByStamp matches it against each
     * shop's rank.
     */
    private int rankMask;
    /**
     * The group currently shown. -1 stands for all groups, both here and in the drawer's "all"
     * entry.
     */
    private long groupId = -1;
    /**
     * Read from preference "40". Values below 3 pin cycleIndex; exactly 3 lets pull-to-refresh
     * cycle it.
     */
    private int refreshMode;

    /**
     * Row ids of the shops shown, in display order. It is passed to the map, share, settings and
     * genre screens. It is null when the list is empty, which disables the map and share drawer
     * items.
     */
    private long[] rowIds;
    /**
     * Ids of recently opened shops as Long values, newest first. It is persisted as
     * comma-separated text under preference "09", and openShop keeps the entries unique.
     */
    private ArrayList selectedIds;
    private final Button[] modeButtons = new Button[tabLabelIds.length];
    /**
     * Chooses importFromPath over importCsv in ImportTask. It is derived from whether zipPath
     * contains ".zip".
     */
    private boolean zipIntent;
    private String zipPath = null;
    /**
     * The running geocoder, if any. startGeocoding and stopGeocoding consult its running flag so
     * at most one task is started at a time from this activity.
     */
    private GeocodeTask geocodeTask = null;
    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object provides the shared ShopDatabase, theme, colours and edition
        // flags used throughout this screen.
        app = (MiseApp) getApplication();
        repository = app.getStore();

        // setTheme comes before setContentView so the layout inflates with the app's theme.
        setTheme(app.getThemeRes());
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // A drawer toggle whose slide callback rebuilds the main menu once per opening. This keeps
        // the enabled state of the map, share and daily-memo items current with rowIds and the
        // memo count.
        ActionBarDrawerToggle toggle =

                new ActionBarDrawerToggle(
                        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
                ) {
                    /**
                     * Drawer閉じてる
                     */
                    @Override
                    public void onDrawerClosed(View drawerView) {
                        drawerSlid = false;
                    }

                    /**
                     * 開いてるときは何回も通る
                     */
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        super.onDrawerSlide(drawerView, slideOffset);
                        if (!drawerSlid) {
                            drawerSlid = true;
                            updateDrawerMenu(false);
                        }
                    }
                };

        drawerSlid = false;

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navView = (NavigationView) findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);

        // Any failure during setup shows an InitError snackbar instead of ending the activity.
        // Fields assigned after the failing step stay unset.
        try {
            isPremium = app.isPremium();
            isFree = app.isFree();

            // For example, the free edition gets a list limit of 10 and any other edition gets 30.
            listLimit = isFree ? freeLimit : premiumLimit;

            prefs = getSharedPreferences(app.getPrefsName(), Context.MODE_PRIVATE);

            placeButton = (Button) findViewById(R.id.place_button);
            genreButton = (Button) findViewById(R.id.genre_button);

            // The fill order must match tabLabelIds and the MODE_ constants. The cycle button
            // therefore sits at index 3, the stamped tab.
            int i = 0;
            modeButtons[i++] = (Button) findViewById(R.id.mode_all);
            modeButtons[i++] = (Button) findViewById(R.id.mode_visited);
            modeButtons[i++] = (Button) findViewById(R.id.mode_unvisited);
            modeButtons[i++] = (Button) findViewById(R.id.mode_cycle);
            modeButtons[i++] = (Button) findViewById(R.id.mode_search);
            modeButtons[i] = (Button) findViewById(R.id.mode_list);

            listView = (ListView) findViewById(R.id.list);
            modeText = (TextView) findViewById(R.id.mode_text);
            emptyView = (TextView) findViewById(R.id.list_empty);

            headerView = navView.getHeaderView(0);
            TextView title = (TextView) headerView.findViewById(R.id.nav_header_title);
            PackageManager pm = getPackageManager();
            // The version name goes into the drawer title. A NameNotFoundException here ends setup
            // in the catch below.
            PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            title.setText(app.getPrefsName() + " ver " + pi.versionName);

            groupToggle = (LinearLayout) headerView.findViewById(R.id.nav_group_toggle);
            groupToggle.setOnClickListener(this);
            headerIcon = (ImageView) headerView.findViewById(R.id.nav_group_icon);
            headerIcon.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
            LinearLayout navHeader = (LinearLayout) headerView.findViewById(R.id.nav_header);
            int res = app.getIconRes();
            navHeader.setBackgroundColor(ContextCompat.getColor(this, res));
            placeButton.setOnClickListener(this);
            genreButton.setOnClickListener(this);
            for (i = 0; i < tabLabelIds.length; i++) {
                modeButtons[i].setOnClickListener(this);
            }

            refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
            refreshLayout.setOnRefreshListener(this);
            // The same colour resource is repeated so all four refresh spinner colours match the
            // header.
            refreshLayout.setColorSchemeResources(res, res, res, res);
            modeText.setBackgroundColor(ContextCompat.getColor(this, res));

            // screenHeight is 80 dp in pixels, used as a minimum button width. With 1080 px width
            // and density 2, 80 dp is 160 px, which is below the 180 px share, so five buttons get
            // 180 px and the last gets 1080 - 900 = 180 px, absorbing any rounding. At density 3,
            // 80 dp is 240 px, so all six buttons get 240 px and the row is wider than the screen.
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = (int) (80 * getResources().getDisplayMetrics().density);
            int btnWidth = screenWidth / tabLabelIds.length;
            if (screenHeight < btnWidth) {
                for (i = 0; i < tabLabelIds.length - 1; i++) {
                    modeButtons[i].setWidth(btnWidth);
                }
                modeButtons[tabLabelIds.length - 1].setWidth(screenWidth - btnWidth * (tabLabelIds.length - 1));
            } else {
                for (i = 0; i < tabLabelIds.length; i++) {
                    modeButtons[i].setWidth(screenHeight);
                }
            }

            clearPlaceFilters();
            // An empty saved string splits to one empty token, which parseIdList skips, so a first
            // run starts with an empty list.
            selectedIds = parseIdList(prefs.getString("09", ""));

            fromExternal = false;
            groupMode = false;

            // The launching intent goes through the same path as later intents. onNewIntent also
            // stores it with setIntent.
            onNewIntent(getIntent());

            // Reset after handleIntent so the first onResume may still show the download dialog
            // when no external data arrived.
            dialogShown = false;

        } catch (Exception ex) {
            Snackbar.make(drawer, getString(R.string.InitError) + '\n' + ex.getMessage(), Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the background geocoder so it does not keep working after the activity is gone.
        stopGeocoding();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a closed drawer lets back leave the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    private void updateDrawerMenu(boolean show) {
        // show = true swaps the main menu for the group list. The group toggle is shown only when
        // more than one group is visible.
        groupMode = show;
        ((TextView) headerView.findViewById(R.id.nav_header_group)).setText(app.getAppTitle());
        if (repository.listVisibleGroups().size() > 1) {
            groupToggle.setVisibility(View.VISIBLE);
            headerIcon.setImageResource(show ? R.drawable.ic_arrow_drop_up_white_24dp : R.drawable.ic_arrow_drop_down_white_24dp);
        } else {
            groupToggle.setVisibility(View.INVISIBLE);
        }

        Menu menu = navView.getMenu();
        menu.setGroupVisible(R.id.nav_group_main, !groupMode);
        menu.setGroupVisible(R.id.nav_group_list, groupMode);
        // The group list is rebuilt on every switch, with ids 0..n. onNavigationItemSelected finds
        // the chosen group by its title, not by its id.
        if (groupMode) {
            // rebuild the group list: "all" first, then each visible group
            menu.removeGroup(R.id.nav_group_list);
            menu.add(R.id.nav_group_list, 0, 0, getString(R.string.all));
            int itemId = 1;
            List<ShopDatabase.GroupRecord> groups = repository.listVisibleGroups();
            for (ShopDatabase.GroupRecord record : groups) {
                menu.add(R.id.nav_group_list, itemId, 0, record.label);
                itemId++;
            }
        } else {
            // Map and share need the current rowIds, and daily memo needs at least one memo, so
            // these items are enabled only when those exist.
            menu.findItem(R.id.nav_map).setEnabled(rowIds != null);
            menu.findItem(R.id.nav_share).setEnabled(rowIds != null);
            menu.findItem(R.id.nav_daily_memo).setEnabled(repository.countMemos() > 0);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every item that matches none of the fixed ids below is treated as a group entry from
        // updateDrawerMenu.
        int id = item.getItemId();

        if (id == R.id.nav_input) {
            startActivityForResult(new Intent(this, InputActivity.class), INPUT);
        } else if (id == R.id.nav_map) {
            openMap();
        } else if (id == R.id.nav_daily_memo) {
            Intent intent = new Intent(this, DailyMemoActivity.class);
            intent.putExtra("47", true);
            startActivityForResult(intent, DAILY_MEMO);
        } else if (id == R.id.nav_share) {
            Intent intent = new Intent(this, ShareActivity.class);
            intent.putExtra("14", rowIds);
            startActivity(intent);
        } else if (id == R.id.nav_config) {
            Intent intent = new Intent(this, PreferenceActivity.class);
            intent.putExtra("14", rowIds);
            startActivityForResult(intent, SETTINGS);
        } else if (id == R.id.nav_share_app) {
            openDownloadPage();
        } else if (id == R.id.nav_update) {
            showUpdateDialog();
        } else if (id == R.id.nav_fb) {
            openFacebook();
        } else {
            // The group is looked up by label. With duplicate labels the last match wins. If
            // nothing matches, groupId keeps its previous value. resetFilters then clears the
            // filters and reloads the list for that group.
            String groupLabel = item.getTitle().toString();
            if (groupLabel.equals(getString(R.string.all))) {
                groupId = -1;
            } else {
                List<ShopDatabase.GroupRecord> groups = repository.listVisibleGroups();
                for (ShopDatabase.GroupRecord record : groups) {
                    if (record.label.equals(groupLabel)) {
                        groupId = record.groupId;
                    }
                }
            }
            resetFilters();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Closes the drawer after whichever item ran. Returning true marks the item as handled.
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops geocoding while the screen is hidden; onResume starts it again.
        stopGeocoding();

        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("27", groupId);
        ed.putString("06", placeName);
        ed.putString("07", placeSub);
        ed.putString("02", genreIds);
        ed.putString("08", searchText);
        // The scroll position is the first visible row plus its top offset. With no rows,
        // getChildAt(0) is null and the caught exception leaves both values at 0.
        int position = 0, top = 0;
        try {
            position = listView.getFirstVisiblePosition();
        } catch (NullPointerException ignore) {
        }
        try {
            top = listView.getChildAt(0).getTop();
        } catch (NullPointerException ignore) {
        }
        ed.putInt("04", position);
        ed.putInt("05", top);

        ed.putInt("10", mode);
        ed.putInt("11", lastMode);
        ed.putInt("12", rankMask);

        // Coordinates are stored as strings, since SharedPreferences has no double type, and
        // onResume parses them back.
        ed.putString("09", joinSelectedIds());
        ed.putString("32", Double.toString(location.latitude));
        ed.putString("33", Double.toString(location.longitude));
        ed.putLong("48", dateFilter);
        ed.apply();
    }

    /**
     * Builds comma-separated text from at most listLimit ids, starting with the newest. For
     * example, [7, 3, 9] with a limit of 2 gives "7,3", and an empty list gives "".
     */
    private String joinSelectedIds() {
        String ret = "";
        if (selectedIds.size() > 0) {
            StringBuilder buf = new StringBuilder(Long.toString(((Long) selectedIds.get(0))));
            for (int i = 1, n = Math.min(selectedIds.size(), listLimit); i < n; ++i) {
                buf.append(",").append(selectedIds.get(i));
            }
            ret = buf.toString();
        }
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The group is applied to the repository first, so the queries made by refreshList
            // below see it.
            groupId = prefs.getLong("27", -1);
            repository.setCurrentGroup(groupId);

            // Without saved coordinates the location becomes (0, 0). refreshList checks it with
            // isValidCoordinate before using it.
            double x = Double.parseDouble(prefs.getString("32", "0"));
            double y = Double.parseDouble(prefs.getString("33", "0"));
            location = new LatLng(x, y);

            placeName = prefs.getString("06", "");
            placeSub = prefs.getString("07", "");
            genreIds = prefs.getString("02", "");
            searchText = prefs.getString("08", "");
            mode = prefs.getInt("10", MODE_ALL);
            lastMode = prefs.getInt("11", MODE_ALL);
            rankMask = prefs.getInt("12", 0);
            dateFilter = prefs.getLong("48", 0);
            refreshMode = prefs.getInt("40", 0);
            // With refreshMode below 3, the row field is fixed to refreshMode and pull-to-refresh
            // is disabled. At 3 or above, pull is enabled, but onRefresh cycles only at exactly 3.
            if (refreshMode < 3) {
                cycleIndex = refreshMode;
                refreshLayout.setEnabled(false);
            } else {
                refreshLayout.setEnabled(true);
            }
            subIndex = prefs.getInt("54", 0);

            if (dateFilter > System.currentTimeMillis()) {
                dateFilter = 0;
            }

            // The mode is applied before refreshList, which reads this.mode, and the list is
            // rebuilt at the scroll position saved in onPause.
            setMode(mode);
            refreshList(prefs.getInt("04", 0), prefs.getInt("05", 0));

            // Compares the stored version code ("29") with the installed one. When the installed
            // one is newer it is stored, and the readme dialog is shown only if a previous code
            // existed. If the lookup fails, now stays 0 and nothing is written.
            int old = prefs.getInt("29", 0);
            int now = 0;
            try {
                now = (int) PackageInfoCompat.getLongVersionCode(
                        getPackageManager().getPackageInfo(getPackageName(), 0)
                );
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (old < now) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putInt("29", now);
                ed.apply();

                if (old > 0) { // not new install
                    showUpdateDialog();
                }
            }

            // The download prompt is shown once per activity instance, only when there are no
            // shops, no external data arrived, and "30" has not been set by the dialog's negative
            // button.
            if (!dialogShown && !fromExternal && !repository.hasAnyShop() && !prefs.getBoolean("30", false)) {
                dialogShown = true;
                showDownloadDialog();
            }

            // Reloaded here because the settings screen may have changed preference "26".
            loadViewStyle();

            startGeocoding();
        } catch (Exception ex) {
            ex.printStackTrace();
            Snackbar.make(drawer, getString(R.string.InitError) + '\n' + ex.getMessage(), Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent makes getIntent return this newest intent before handleIntent parses it.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onClick(View v) {
        if (v == placeButton) {
            // The place chooser receives the current reference point and returns the choice
            // handled under PLACE in onActivityResult.
            Intent intent = new Intent(this, PlaceListViewActivity.class);
            intent.putExtra("32", location.latitude);
            intent.putExtra("33", location.longitude);
            startActivityForResult(intent, PLACE);
        } else if (v == genreButton) {
            Intent intent = new Intent(this, GenreListViewActivity.class);
            intent.putExtra("06", placeName);
            // In current-place mode, the genre chooser gets the shown rowIds so it only offers
            // genres of those shops; otherwise it gets the sub-place.
            if (placeName.equals(getString(R.string.currentPlace))) {
                intent.putExtra("14", rowIds);
            } else {
                intent.putExtra("07", placeSub);
            }
            startActivityForResult(intent, GENRE);
        } else if (v == groupToggle) {
            updateDrawerMenu(!groupMode);
        } else {
            // The mode is found from the button's label text, so labels must match the strings in
            // tabLabelIds.
            int type = indexOfButton(((Button) v).getText().toString());
            if (v == modeButtons[TAB_STAMPED]) {
                // The stamp dialog starts with the checkboxes set from the current rankMask. Each
                // toggle is recorded in selectTag, and the mode changes only through the positive
                // or negative button; the neutral button just closes.
                TagFilterList selectTag = new TagFilterList(app.loadTagArray());
                selectTag.applyFilter(rankMask);
                MultiChoiceDialogFragment dialog = MultiChoiceDialogFragment.createWithButtons(
                        getString(R.string.tab_stamped),
                        getString(R.string.check_mine), getString(R.string.check_mine_exclude),
                        getString(R.string.close),
                        selectTag.getLabels(), selectTag.getCheckedStates()
                );
                dialog.setMultiChoiceListener((di, which, isChecked) -> {
                    selectTag.setChecked(which, isChecked);
                });
                dialog.setPositiveListener((di, i) -> onStampPositive(type, selectTag, di, i));
                dialog.setNegativeListener((di, i) -> onStampNegative(type, selectTag, di, i));
                dialog.setNeutralListener((di, i) -> {
                });
                dialog.show(getSupportFragmentManager(), "stamp_dialog_fragment");
            } else {
                if (v == modeButtons[TAB_SEARCH]) {
                    startActivityForResult(new Intent(this, SearchActivity.class), SEARCH);
                } else {
                    // The list tab shows recently opened shops regardless of place, genre or
                    // search, so those filters are cleared first.
                    if (v == modeButtons[TAB_LIST]) {
                        clearPlaceFilters();
                        searchText = "";
                    }
                    setMode(type);
                    refreshList(0, 0);
                }
            }
        }
    }

    /**
     * Positive button: sets "44" to true so filterByStamp keeps only shops having every checked
     * stamp, then applies the checked mask and reloads.
     */
    private void onStampPositive(int type, TagFilterList selectTag, DialogInterface dlg, int which) {
        savePref("44", true);
        setMode(type);
        rankMask = selectTag.checkedMask();
        refreshList(0, 0);
    }

    /**
     * Negative button: sets "44" to false so filterByStamp keeps shops having any checked stamp.
     */
    private void onStampNegative(int type, TagFilterList selectTag, DialogInterface dlg, int which) {
        savePref("44", false);
        setMode(type);
        rankMask = selectTag.checkedMask();
        refreshList(0, 0);
    }

    @Override
    public void onRefresh() {
        // Advances the row field only in cycle mode. For example, non-premium with cycleIndex 2
        // gives (2 + 1) % 3 = 0, while premium can reach 3, the group-label view.
        if (refreshMode == 3) {
            int n = app.isPremium() ? 4 : cycleLimit;
            cycleIndex = (cycleIndex + 1) % n;
            refreshList(0, 0);
        }

        // The spinner is cleared in every case, including when cycling is off.
        refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // data is null when the called screen returned nothing. Extras then stay null and the
        // second switch below handles the result.
        Bundle extras = null;
        try {
            extras = data.getExtras();
        } catch (NullPointerException ignore) {
        }

        // Results only write preferences here. onResume runs afterwards, reads them back and
        // rebuilds the list.
        SharedPreferences.Editor ed = prefs.edit();
        if (extras != null) {
            switch (requestCode) {
                case PLACE:
                    String name = extras.getString("06");
                    String provinceName = extras.getString("07");
                    // うーーーーーーん９(^ｏ^) Ｘ(^ｏ^)オイオイ
                    if (name.equals(getString(R.string.all))) {
                        name = "";
                        provinceName = "";
                    } else if (provinceName.equals(getString(R.string.all))) {
                        provinceName = "";
                    }
                    ed.putString("06", name);
                    ed.putString("07", provinceName);
                    double x = extras.getDouble("32", 0);
                    double y = extras.getDouble("33", 0);
                    ed.putString("32", Double.toString(x));
                    ed.putString("33", Double.toString(y));
                    ed.putInt("04", 0);
                    ed.putInt("05", 0);
                    ed.putString("08", "");
                    ed.putInt("10", MODE_ALL);
                    ed.putInt("11", MODE_ALL);
                    break;

                case GENRE:
                    String genre = extras.getString("02");
                    // The "all" entry is saved as an empty genre list, which means no genre
                    // filter.
                    ed.putString("02", genre.equals(getString(R.string.all)) ? "" : genre);
                    ed.putInt("04", 0);
                    ed.putInt("05", 0);
                    ed.putString("08", "");
                    ed.putInt("10", MODE_ALL);
                    ed.putInt("11", MODE_ALL);
                    break;
                case SEARCH:
                    // TAB_SEARCH has the same value as MODE_SEARCH. The query goes under "25" into
                    // "08", along with the star flag "66" and the search target "54" that
                    // refreshList reads.
                    setMode(TAB_SEARCH);
                    ed.putString("08", extras.getString("25"));
                    ed.putInt("10", TAB_SEARCH);
                    ed.putInt("66", extras.getInt("66"));
                    ed.putInt("54", extras.getInt("54"));
                    break;
                case SCAN_RQST: {
                    String bar = data.getStringExtra("SCAN_RESULT");
                    Snackbar.make(drawer, bar, Snackbar.LENGTH_LONG).show();
                }
                break;
                case INPUT: {
                    // A new shop was saved; opening it puts its id at the front of the recent list
                    // as well.
                    long id = extras.getLong("rowid");
                    openShop(id);
                }
                break;
            }
        } else {
            switch (requestCode) {
                case SETTINGS:
                    // After settings changed the data, the group, filters, scroll and modes are
                    // reset so stale selections are not reapplied.
                    if (app.dataChanged) {
                        ed.putLong("27", -1);
                        ed.putString("06", "");
                        ed.putString("07", "");
                        ed.putString("02", "");
                        ed.putInt("04", 0);
                        ed.putInt("05", 0);
                        ed.putString("08", "");
                        ed.putInt("10", MODE_ALL);
                        ed.putInt("11", MODE_ALL);
                    }
                    break;
                case SHOP:
                    // openShop put the shop at index 0 of selectedIds. An OK result from the shop
                    // screen takes it out again and scrolls the list to the top.
                    if (resultCode == RESULT_OK) {
                        removeFirstSelected();
                        ed.putInt("04", 0);
                        ed.putInt("05", 0);
                    }
                    break;
            }
        }
        ed.apply();
    }

    private void removeFirstSelected() {
        // On an empty list remove(0) throws, and the exception is only logged.
        try {
            selectedIds.remove(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private int indexOfButton(String label) {
        // Returns the index of the first label equal to the text, falling back to 0 (MODE_ALL)
        // when none matches.
        int n = 0;
        for (int i = 0; i < tabLabelIds.length; i++) {
            if (label.equals(getString(tabLabelIds[i]))) {
                n = i;
                break;
            }
        }
        return n;
    }

    private ArrayList parseIdList(String csv) {
        ArrayList ids = new ArrayList();
        // Tokens that are not numbers are skipped with a logged exception. For example, "12,x,5"
        // gives [12, 5].
        String[] strings = csv.split(",");
        if (strings.length > 0) {
            for (String str : strings) {
                try {
                    ids.add(Long.parseLong(str));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return ids;
    }

    private void loadViewStyle() {
        viewStyle = prefs.getInt("26", 0);
    }

    private void refreshList(int pos, int offset) {
        // Builds the place button text. Both parts empty gives "all", only a sub-place gives the
        // sub-place, and name "A" with sub "B" gives "A-B".
        String filter = placeName + placeSub;
        String title;
        if (TextUtils.isEmpty(filter)) {
            title = getString(R.string.all);
        } else if (TextUtils.isEmpty(placeName)) {
            title = placeSub;
        } else {
            title = placeName;
            if (!TextUtils.isEmpty(placeSub)) {
                title += "-" + placeSub;
            }
        }

        // Each filter button gets half the screen width minus 6 px. Text is re-fitted only when it
        // changes.
        int px = getResources().getDisplayMetrics().widthPixels / 2 - 6;
        if (!placeButton.getText().toString().equals(title)) {
            ShopTextUtils.setAutoSizeText(this, placeButton, px, title);
        }

        if (TextUtils.isEmpty(genreIds)) {
            title = getString(R.string.all);
        } else {
            String[] genres = genreIds.split(",");
            // One genre shows as its name; several show as the first plus a count. For example,
            // "x,y,z" gives "x+2".
            title = genres.length == 1 ? genreIds : genres[0] + "+" + (genres.length - 1);
        }
        if (!genreButton.getText().toString().equals(title)) {
            ShopTextUtils.setAutoSizeText(this, genreButton, px, title);
        }

        // Search and list modes replace both filter buttons with a text header. The search header
        // is the target label picked by subIndex (0 name, 1 memo, 2 all), followed by the query.
        if (mode == MODE_LIST || mode == MODE_SEARCH) {
            placeButton.setVisibility(View.GONE);
            genreButton.setVisibility(View.GONE);
            modeText.setVisibility(View.VISIBLE);
            if (mode == MODE_SEARCH) {
                title = getString(new int[]{R.string.shopName, R.string.memoText, R.string.allInput}[subIndex]) + "：" + searchText;
            } else if (mode == MODE_LIST) {
                title = getString(R.string.listMode, listLimit);
            } else {
                title = null;
            }
            modeText.setText(title);
        } else {
            placeButton.setVisibility(View.VISIBLE);
            genreButton.setVisibility(View.VISIBLE);
            modeText.setVisibility(View.GONE);
            // The button background reflects whether a filter is active, so an unfiltered place or
            // genre looks different.
            placeButton.setBackgroundResource(app.getButtonBackground(!TextUtils.isEmpty(placeName + placeSub)));
            genreButton.setBackgroundResource(app.getButtonBackground(!TextUtils.isEmpty(genreIds)));
        }

        ArrayList<ShopDatabase.ShopRecord> filteredShops;
        if (mode == MODE_STAMPED) {
            // The stamped mode loads without a visit filter and then narrows the result by stamps.
            filteredShops = repository.searchShops(placeName, placeSub, genreIds, VisitFilter.OTHER);
            filteredShops = filterByStamp(filteredShops);
        } else if (mode == MODE_SEARCH) {
            // The search inputs are read again from preferences because onActivityResult writes
            // them there, not into the fields.
            searchText = prefs.getString("08", "");
            subIndex = prefs.getInt("54", 0);
            boolean starsOnly = prefs.getInt("66", 0) == 1;

            ArrayList shopIds;

            switch (subIndex) {
                case 0:
                    shopIds = repository.listShopIdsByName(searchText, starsOnly);
                    break;
                case 1:
                    shopIds = repository.listShopIdsByMemo(searchText, starsOnly);
                    break;
                default:
                    shopIds = repository.listShopIdsByName(searchText, starsOnly);
                    shopIds.addAll(repository.listShopIdsByMemo(searchText, starsOnly));
                    break;
            }

            // In the both-targets case the same id can come from name and memo; the HashSet
            // removes duplicates, and the sort below sets the order.
            filteredShops = repository.loadShopsByRowIds(
                    new ArrayList(new HashSet(shopIds)), -1
            );
        } else if (mode == MODE_LIST) {
            // List mode loads the recent ids up to listLimit. The sort below is skipped in this
            // mode, so the order is newest opened first.
            filteredShops = repository.loadShopsByRowIds(selectedIds, listLimit);
        } else if (placeName.equals(getString(R.string.currentPlace))) {
            filteredShops = repository.searchShops("", "", genreIds, visitFilterFor(mode));
            if (ShopTextUtils.isValidCoordinate(location.latitude, location.longitude)) {
                // The radius is parsed from the sub-place label by removing the meter text and
                // turning "k" into "000". For example, "2k" plus the meter text becomes 2000 m.
                int limit = Integer.parseInt(placeSub.replace(getString(R.string.meter), "").replace("k", "000"));
                // The loop walks backwards so a removal does not shift entries not yet visited. It
                // drops shops that are rally-high, have no address, have no geocoded place, have
                // invalid coordinates, or lie farther than the radius.
                for (int i = filteredShops.size() - 1; i >= 0; --i) {
                    if (repository.isRallyHigh(filteredShops.get(i).rally)) {
                        filteredShops.remove(i);
                    } else if (TextUtils.isEmpty(filteredShops.get(i).address)) {
                        filteredShops.remove(i);
                    } else {
                        ShopDatabase.GeoPlace place = repository.findMapPlace(filteredShops.get(i).address);
                        if (place != null) {
                            if (ShopTextUtils.isValidCoordinate(place.latitude, place.longitude)) {
                                float[] dist = new float[1];
                                Location.distanceBetween(place.latitude, place.longitude, location.latitude, location.longitude, dist);
                                if (limit < dist[0]) {
                                    filteredShops.remove(i);
                                }
                            } else {
                                filteredShops.remove(i);
                            }
                        } else {
                            filteredShops.remove(i);
                        }
                    }
                }
            } else {
                // Without a valid reference point, distance mode falls back to all places and
                // resets the button text.
                placeSub = placeName = "";
                placeButton.setText(getString(R.string.all));
            }
        } else {
            filteredShops = repository.searchShops(placeName, placeSub, genreIds, visitFilterFor(mode));
        }

        int n = filteredShops.size();

        if (n > 0) {
            if (mode != MODE_LIST) {
                // The sort order comes from preference "16", with 1 (newest shopUniq first) as the
                // default. Unknown values leave the repository order.
                switch (prefs.getInt("16", 1)) {
                    case 0: // name
                        filteredShops.sort(new ByNameComparator());
                        break;
                    case 1:
                        filteredShops.sort(new ByDateDescComparator());
                        break;
                    case 2:
                        filteredShops.sort(new ByCategoryThenNameComparator());
                        break;
                    case 3:
                        filteredShops.sort(new ByCategoryThenDateComparator());
                        break;
                }
            }

            // Only the fully unfiltered "all" view gets the high-rally shops. Each add(0) goes
            // above the ones before it, so ids [a, b] end up with b first.
            if (mode == MODE_ALL && TextUtils.isEmpty(placeName) && TextUtils.isEmpty(placeSub) && TextUtils.isEmpty(genreIds)) {
                List<Long> highRallyIds = repository.listHighRallyShops(groupId);
                for (long uniq : highRallyIds) {
                    filteredShops.add(0, repository.findShopByUniq(uniq));
                }
            }

            // The ids follow display order, including the inserted rally rows, since other screens
            // receive this array.
            rowIds = new long[filteredShops.size()];
            for (int i = 0; i < rowIds.length; i++) {
                rowIds[i] = filteredShops.get(i).rowId;
            }

            ShopAdapter adapter = new ShopAdapter(this, filteredShops);
            listView.setAdapter(adapter);

            // A click opens the shop by the rowId stored in the row's holder, not by list
            // position.
            listView.setOnItemClickListener(this::onAdapterItemClick);
            listView.setOnItemLongClickListener(this);

            listView.setSelectionFromTop(pos, offset);
            emptyView.setVisibility(View.INVISIBLE);
        } else {
            // With no rows, the empty text tells apart "no match" from a database with no shops at
            // all, and rowIds becomes null.
            rowIds = null;
            listView.setAdapter(null);

            emptyView.setVisibility(View.VISIBLE);
            boolean shops = repository.hasAnyShop();
            emptyView.setText(getString(shops ? R.string.nosearchresult : R.string.welcome_message));
            emptyView.setGravity(shops ? Gravity.CENTER : Gravity.START);
        }
        // n was counted before the high-rally rows were inserted.
        setTitle(getTitleText() + " (" + n + ")");
    }

    private void onAdapterItemClick(AdapterView parent, View v, int pos, long id) {
        openShop(((ShopViewHolder) v.getTag()).rowId);
    }

    private ArrayList filterByStamp(ArrayList shops) {
        ArrayList selected = new ArrayList();
        // With "44" set, every checked bit must be present; otherwise one is enough. For example,
        // with mask 0101 and rank 0100, all-mode drops the shop and any-mode keeps it. With mask
        // 0, all-mode keeps every shop and any-mode keeps none.
        if (prefs.getBoolean("44", false)) {
            for (ShopDatabase.ShopRecord shop : (ArrayList<ShopDatabase.ShopRecord>) shops) {
                if ((shop.rank & rankMask) == rankMask) {
                    selected.add(shop);
                }
            }
        } else {
            for (ShopDatabase.ShopRecord shop : (ArrayList<ShopDatabase.ShopRecord>) shops) {
                if ((shop.rank & rankMask) > 0) {
                    selected.add(shop);
                }
            }
        }
        return selected;
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            try {
                // zipPath and deleteTempFile are reset for every intent, so a previous import's
                // path is not reused.
                zipPath = null;
                String type = intent.getType();
                String scheme = intent.getScheme();
                Bundle extras = intent.getExtras();
                deleteTempFile = true;

                boolean textPlain = type != null && (type.equals("text/*") || type.equals("text/plain"));

                if (type != null && type.equals("application/zip")) {
                    // A zip whose path resolves to an existing file is imported in place and kept.
                    // Otherwise the stream is copied into the external cache and the copy is
                    // deleted after import.
                    zipPath = ShopTextUtils.getFilePath(this, intent.getData());
                    if (zipPath != null && new File(zipPath).exists()) {
                        deleteTempFile = false;
                    } else {
                        try (InputStream in = getContentResolver().openInputStream(intent.getData())) {
                            File tmpfile = new File(getExternalCacheDir(), "MisememoTemp.zip");
                            zipPath = tmpfile.getPath();
                            MemoArchive.copyStreamToFile(in, zipPath);
                        }
                    }
                } else if (scheme != null) {
                    if (scheme.equals("file")) {
                        deleteTempFile = false;
                        zipPath = ShopTextUtils.getFilePath(this, intent.getData());
                    } else if (scheme.equals("mmdata")) {
                        // For this custom scheme the data URI text itself becomes the import path.
                        zipPath = Objects.requireNonNull(intent.getData()).toString();
                    }
                } else if (extras != null && TextUtils.isEmpty(zipPath = extras.getString("68")) && !TextUtils.isEmpty(type) && textPlain) {
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (uri != null) { // a shared stream is read through a temporary copy, as a zip is
                        try (InputStream in = getContentResolver().openInputStream(uri)) {
                            zipPath = new File(getExternalCacheDir(), "MisememoTemp.csv").getPath();
                            MemoArchive.copyStreamToFile(in, zipPath);
                        }
                    }
                } else {
                    deleteTempFile = false; // a path named in the intent is the sender's file, not a copy
                }

                // Any path leads to an import once storage permission is granted. A path without
                // ".zip", such as the CSV cache copy, is imported as CSV.
                if (zipPath != null) {
                    fromExternal = true;
                    zipIntent = zipPath.contains(".zip");
                    ensureStoragePermission();
                } else {
                    String name = null, memo = null, url = null, tel = null, address = null, open = null, close = null;
                    if (scheme != null) { // URI
                        String uri = intent.getDataString();
                        if (scheme.equals("mailto")) { // it's a mail
                            // A bare "mailto:" carries the name in the subject and the URL on the
                            // second line of the text.
                            if (uri.equals("mailto:")) { // mail without address
                                name = extras.getString(Intent.EXTRA_SUBJECT);
                                url = extras.getString(Intent.EXTRA_TEXT).split("\n")[1];
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    // The decode overload that takes a Charset exists from API 33;
                                    // older releases use the charset-name overload.
                                    memo = URLDecoder.decode(uri, StandardCharsets.UTF_8);
                                } else {
                                    memo = URLDecoder.decode(uri, "UTF-8");
                                }
                                if (memo != null) {
                                    ArrayList<String> lines = ShopTextUtils.splitToTokens(memo);
                                    if (memo.contains("ぐるなび")) {
                                        name = lines.get(1);
                                        url = lines.get(2);
                                    } else {
                                        // The name is the text between the first "=" and the first
                                        // "&" of the first line. Without that pair the whole line
                                        // is used, so "subject=Cafe&body" gives "Cafe".
                                        int i = lines.get(0).indexOf("=");
                                        int j = lines.get(0).indexOf("&");
                                        name = i >= 0 && j > i ? lines.get(0).substring(i + 1, j) : lines.get(0);
                                        address = ShopTextUtils.extractFirstAddress(lines);
                                        tel = ShopTextUtils.getPhoneNumber(lines);
                                        open = ShopTextUtils.getBusinessHours(lines);
                                        close = ShopTextUtils.getHolidayText(lines);
                                        url = ShopTextUtils.findUrl(lines);
                                    }
                                }
                            }
                        }
                    } else if (extras != null) { // Intent
                        name = extras.getString(Intent.EXTRA_SUBJECT);
                        memo = extras.getString(Intent.EXTRA_TEXT);
                        ArrayList<String> lines = ShopTextUtils.splitToTokens(memo);
                        if (!TextUtils.isEmpty(memo)) {
                            // A single-line share is split at the bracketed marker literal into
                            // name and URL. For example, "NAME<marker>URL" gives the name "NAME"
                            // and the URL "URL". Without the marker the whole line is the URL.
                            if (lines.size() == 1) { // Retty
                                String item = lines.get(0);
                                int end = item.indexOf(" [Retty] ");
                                if (end >= 0) {
                                    name = item.substring(0, end);
                                    url = item.substring(end + " [Retty] ".length());
                                } else {
                                    url = item;
                                }
                            } else {
                                if (TextUtils.isEmpty(name) && memo.contains("tabelog.com")) {
                                    name = lines.get(0);
                                }
                                url = ShopTextUtils.findUrl(lines);
                                address = ShopTextUtils.extractFirstAddress(lines);
                                tel = ShopTextUtils.getPhoneNumber(lines);
                                open = ShopTextUtils.getBusinessHours(lines);
                                close = ShopTextUtils.getHolidayText(lines);
                            }
                        } else if (!TextUtils.isEmpty(type) && textPlain) {
                            // A text share without text but with a stream is imported directly
                            // from the stream URI's path as CSV and is not deleted afterwards.
                            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                            zipPath = new File(uri.getPath()).getPath();
                            if (!TextUtils.isEmpty(zipPath)) {
                                zipIntent = false;
                                deleteTempFile = false;
                                ensureStoragePermission();
                            }
                        }
                    }

                    if (url != null) {
                        // Links of one site lose their query string, so repeated shares compare
                        // equal in the duplicate check below.
                        if (url.contains("gnavi.co.jp")) { // strip the query
                            int index = url.indexOf("?");
                            if (index >= 0) {
                                url = url.substring(0, index);
                            }
                        } else if (url.contains("//g.co")) { // short URL by google
                            String[] strings = TextUtils.isEmpty(name) ?
                                    memo.split("\n") : name.split("\n");
                            if (3 <= strings.length) {
                                name = strings[0];
                                address = ShopTextUtils.cleanAddress(strings[2]);
                                if (4 <= strings.length) {
                                    tel = strings[3].replace(url, "").trim();
                                }
                            } else {
                                url = ShopTextUtils.extractUrl(url);
                            }
                        } else if (url.contains("google.co")) { // long URL by google
                            // For long map links a warning is shown whose button closes the
                            // activity, and the name is dropped.
                            ConfirmDialogFragment dialog = ConfirmDialogFragment.newAlert(
                                    getString(R.string.warning),
                                    getString(R.string.parseFailer) + getString(R.string.long_google_url)
                            );
                            dialog.setPositiveListener((dl, which) -> closeOnWarning(dl, which));
                            dialog.show(getSupportFragmentManager(), "dialog");
                            name = null;
                        }
                        // A URL equal to the last one stored under "21" empties url and memo, so
                        // the same share received again does not reopen the input screen.
                        if (url.equals(prefs.getString("21", ""))) {
                            url = memo = "";
                        } else {
                            SharedPreferences.Editor ed = prefs.edit();
                            ed.putString("21", url);
                            ed.apply();
                        }
                    } else {
                        // Memo-only input gets an empty URL rather than null.
                        if (memo != null) {
                            url = "";
                        }
                    }

                    // The input screen opens when there is a name with a URL, or any memo.
                    // fromExternal keeps the download prompt away.
                    if ((!TextUtils.isEmpty(name) && !TextUtils.isEmpty(url)) || !TextUtils.isEmpty(memo)) {
                        fromExternal = true;
                        Intent input = new Intent(this, InputActivity.class);
                        input.putExtra("25", name);
                        input.putExtra("31", memo);
                        input.putExtra("24", url);
                        input.putExtra("tel", tel);
                        input.putExtra("addless", address);
                        input.putExtra("eigyo", open);
                        input.putExtra("teikyu", close);
                        input.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(input, INPUT);
                    }
                }
            } catch (Exception ex) {
                // Any parse or copy failure ends in a ParseError snackbar; no import or input
                // starts.
                Snackbar.make(drawer, getString(R.string.ParseError) + "\n" + ex.getMessage(), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    private void closeOnWarning(DialogInterface dialog, int which) {
        // Used by the long-link warning: its button finishes this activity.
        finish();
    }

    @Override
    protected void onStoragePermissionGranted() {
        // Called back once storage permission is available, so the import reads zipPath only after
        // the check.
        runImport();
    }

    @Override
    protected void showPermissionRationale() {
        Snackbar.make(drawer, getString(R.string.gt_storage_tag_permit), Snackbar.LENGTH_SHORT).show();
    }

    @Override
    protected void onStoragePermissionDenied() {
        Snackbar.make(drawer, getString(R.string.noPermission), Snackbar.LENGTH_SHORT).show();
    }

    private void runImport() {
        // The task reads zipPath, zipIntent and deleteTempFile from the fields as they stand when
        // it runs.
        new ImportTask(this).execute();
    }

    private void openMap() {
        Intent intent = new Intent(this, MapSelectActivity.class);
        intent.putExtra("14", rowIds);
        startActivity(intent);
    }

    private void openFacebook() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example-page"));
        startActivity(intent);
    }

    private void showDownloadDialog() {
        // The positive button opens the download page. The negative button stores "30" so onResume
        // does not show this prompt again.
        ConfirmDialogFragment dlg =
                ConfirmDialogFragment.newFull(
                        "", getString(R.string.comment_for_download), true, getString(R.string.open_google_play)
                );
        dlg.setPositiveListener((dialog, which) -> openDownload(dialog, which));
        dlg.setNegativeListener((dialog, which) -> disableMessage(dialog, which));
        dlg.show(getSupportFragmentManager(), "download_dialog_fragment");
    }

    private void openDownloadPage() {
        // Without an app to handle the view intent, startActivity throws and the snackbar reports
        // it.
        try {
            Uri uri = Uri.parse("https://www.app-home.example/download.html");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(browserIntent);
        } catch (Exception ignore) {
            Snackbar.make(drawer, getString(R.string.noBrowserError), Snackbar.LENGTH_SHORT).show();
        }
    }

    private void showUpdateDialog() {
        ReadmeDialogFragment dlg = new ReadmeDialogFragment();
        dlg.show(getSupportFragmentManager(), "update");
    }

    private void openShop(long id) {
        // An unknown id does nothing. Otherwise the id moves to the front of the recent list
        // without duplicates; for example, [5, 8, 3] opening 8 gives [8, 5, 3].
        ShopDatabase.ShopRecord shop = repository.findShop(id);
        if (shop != null) {
            if (selectedIds.size() > 0) {
                int pos = selectedIds.indexOf(id);
                if (pos >= 0) {
                    selectedIds.remove(pos);
                }
            }
            selectedIds.add(0, id);
            // Rally-high shops open a screen without a result. Other shops return to
            // onActivityResult under SHOP.
            if (repository.isRallyHigh(shop.rally)) {
                Intent rally = new Intent(this, RallyActivity.class);
                rally.putExtra("03", id);
                startActivity(rally);
            } else {
                Intent shopIntent = new Intent(this, ShopActivity.class);
                shopIntent.putExtra("03", id);
                startActivityForResult(shopIntent, SHOP);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Premium editions copy the row's shop name to the clipboard and consume the long press.
        // Other editions return false and nothing happens.
        if (app.isPremium()) {
            String txt = ((ShopViewHolder) (view.getTag())).nameText.getText().toString();
            ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("simple text", txt);
            manager.setPrimaryClip(clip);
            String comment = getString(R.string.shopName).concat(getString(R.string.shopName_copied));
            Snackbar.make(groupToggle, comment, Snackbar.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private void setMode(int mode) {
        // Sets both mode fields to the new mode and gives only that mode's button the selected
        // background.
        if (!updatingButtons) {
            updatingButtons = true;
            Boolean[] selected = new Boolean[tabLabelIds.length];
            for (int i = 0; i < tabLabelIds.length; i++) {
                selected[i] = false;
            }
            lastMode = mode;
            this.mode = mode;
            selected[mode] = true;

            for (int i = 0; i < tabLabelIds.length; i++) {
                modeButtons[i].setBackgroundResource(app.getButtonBackground(selected[i]));
            }
            updatingButtons = false;
        }
    }

    private void disableMessage(DialogInterface dialog, int which) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("30", true);
        ed.apply();
    }

    private void openDownload(DialogInterface dlg, int which) {
        openDownloadPage();
    }

    private void resetFilters() {
        // Used after a group change: clears all filters, returns to MODE_ALL, applies the group
        // and reloads from the top.
        clearPlaceFilters();
        searchText = "";
        mode = MODE_ALL;
        lastMode = MODE_ALL;
        setMode(MODE_ALL);
        repository.setCurrentGroup(groupId);

        loadViewStyle();
        refreshList(0, 0);
    }

    private VisitFilter visitFilterFor(int mode) {
        // Only the visited and unvisited modes narrow by visit state.
        return mode == MODE_VISITED ? VisitFilter.VISIT :
                (mode == MODE_UNVISITED ? VisitFilter.NOVISIT :
                        VisitFilter.OTHER);
    }

    private void clearPlaceFilters() {
        placeSub = placeName = genreIds = "";
    }

    private String getTitleText() {
        // Search and list modes use the preferences name. Otherwise the title is the only visible
        // group's label, or the app title, replaced by the preferences name when it equals
        // app_name. Premium swaps "Premium" for "dev".
        String title;
        if (mode == MODE_SEARCH || mode == MODE_LIST) {
            title = app.getPrefsName();
        } else {
            List<ShopDatabase.GroupRecord> groups = repository.listVisibleGroups();
            if (groups.size() == 1) {
                title = groups.get(0).label;
            } else {
                title = app.getAppTitle();
                if (title.equals(getString(R.string.app_name))) {
                    title = app.getPrefsName();
                }
            }
        }

        if (isPremium) {
            title = title.replace("Premium", "dev");
        }

        return title;
    }

    private void savePref(String key, boolean value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(key, value);
        ed.apply();
    }

    /**
     * Orders by name with the Japanese collator. Comparing anything other than ShopRecord throws.
     */
    private static class ByNameComparator implements Comparator {
        ByNameComparator() {
        }

        public int compare(Object arg0, Object arg1) {
            if ((arg0 instanceof ShopDatabase.ShopRecord) && (arg1 instanceof ShopDatabase.ShopRecord)) {
                String name1 = ((ShopDatabase.ShopRecord) arg0).name;
                String name2 = ((ShopDatabase.ShopRecord) arg1).name;
                Collator col = Collator.getInstance(Locale.JAPANESE);
                return col.compare(name1, name2);
            }
            throw new IllegalArgumentException("arg0 & arg1 must implements interface of java.lang.Comparable.");
        }
    }

    /**
     * Orders by placeLocal with the Japanese collator, then by name for equal values.
     */
    private static class ByCategoryThenNameComparator implements Comparator {
        ByCategoryThenNameComparator() {
        }

        public int compare(Object arg0, Object arg1) {
            if ((arg0 instanceof ShopDatabase.ShopRecord) && (arg1 instanceof ShopDatabase.ShopRecord)) {
                String g1 = ((ShopDatabase.ShopRecord) arg0).placeLocal;
                String g2 = ((ShopDatabase.ShopRecord) arg1).placeLocal;
                Collator col = Collator.getInstance(Locale.JAPANESE);
                int result = col.compare(g1, g2);
                if (result == 0) {
                    String name1 = ((ShopDatabase.ShopRecord) arg0).name;
                    String name2 = ((ShopDatabase.ShopRecord) arg1).name;
                    return col.compare(name1, name2);
                }
                return result;
            }
            throw new IllegalArgumentException("arg0 & arg1 must implements interface of java.lang.Comparable.");
        }
    }

    /**
     * Orders by placeLocal, then by shopUniq descending within equal values.
     */
    private static class ByCategoryThenDateComparator implements Comparator {
        ByCategoryThenDateComparator() {
        }

        public int compare(Object arg0, Object arg1) {
            if ((arg0 instanceof ShopDatabase.ShopRecord) && (arg1 instanceof ShopDatabase.ShopRecord)) {
                String g1 = ((ShopDatabase.ShopRecord) arg0).placeLocal;
                String g2 = ((ShopDatabase.ShopRecord) arg1).placeLocal;
                Collator col = Collator.getInstance(Locale.JAPANESE);
                int result = col.compare(g1, g2);
                if (result == 0) {
                    long id1 = ((ShopDatabase.ShopRecord) arg0).shopUniq;
                    long id2 = ((ShopDatabase.ShopRecord) arg1).shopUniq;
                    return id1 == id2 ? 0 : (id1 < id2 ? 1 : -1);
                }
                return result;
            }
            throw new IllegalArgumentException("arg0 & arg1 must implements interface of java.lang.Comparable.");
        }
    }

    /**
     * Orders by shopUniq descending; for example, 20 comes before 10.
     */
    private static class ByDateDescComparator implements Comparator {
        ByDateDescComparator() {
        }

        public int compare(Object arg0, Object arg1) {
            if ((arg0 instanceof ShopDatabase.ShopRecord) && (arg1 instanceof ShopDatabase.ShopRecord)) {
                long id1 = ((ShopDatabase.ShopRecord) arg0).shopUniq;
                long id2 = ((ShopDatabase.ShopRecord) arg1).shopUniq;
                return id1 == id2 ? 0 : (id1 < id2 ? 1 : -1);
            }
            throw new IllegalArgumentException("arg0 & arg1 must implements interface of java.lang.Comparable.");
        }
    }

    /**
     * Binds ShopRecord items to recycled row views. It reads cycleIndex, viewStyle, placeSub and
     * genreIds at bind time, so refreshList rebuilds it after those change.
     */
    private class ShopAdapter extends ArrayAdapter {
        private final List items;
        private final LayoutInflater inflater;

        ShopAdapter(Context context, List shops) {
            super(context, R.layout.listitem, shops);
            this.items = shops;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // Called once for each row in the ListView
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. Each branch below therefore resets every part of the row the
            // other branch changes: text, colours, gravity, bars, chips and thumbnail.
            View view;
            ShopViewHolder holder;

            if (convertView == null) {
                // No recycled View, we have to inflate one.
                view = inflater.inflate(R.layout.listitem, null);

                holder = new ShopViewHolder();
                holder.row = (LinearLayout) view.findViewById(R.id.list_row);
                holder.nameText = (TextView) view.findViewById(R.id.name);
                holder.infoText = (TextView) view.findViewById(R.id.address);
                holder.visitedBar = view.findViewById(R.id.visitedBar);
                holder.statusBar = view.findViewById(R.id.statusBar);
                holder.tagChips = (LinearLayout) view.findViewById(R.id.tag_chips);
                holder.thumbnail = (ImageView) view.findViewById(R.id.img1);
                view.setTag(holder);
            } else {
                // View recycled with row layout, we have to find the TextView
                view = convertView;
                holder = (ShopViewHolder) view.getTag();
            }

            Context context = getApplicationContext();

            ShopDatabase.ShopRecord shop = (ShopDatabase.ShopRecord) items.get(position);

            // A rally-high row shows only the name, centred and auto-sized to the full width, on
            // the rally background.
            if (repository.isRallyHigh(shop.rally)) {
                int px = getResources().getDisplayMetrics().widthPixels - 6;
                ShopTextUtils.setAutoSizeText(context, holder.nameText, px, shop.name);
                holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.colorBackground));
                holder.nameText.setGravity(Gravity.CENTER);
                holder.row.setBackgroundColor(ContextCompat.getColor(context, R.color.rallyBackground));
                holder.infoText.setText("");
                holder.visitedBar.setVisibility(View.GONE);
                holder.statusBar.setVisibility(View.GONE);
                holder.tagChips.removeAllViews();
                holder.thumbnail.setVisibility(View.GONE);
            } else {
                holder.nameText.setText(shop.name);
                app.applyTextAppearance(holder.nameText, android.R.style.TextAppearance_Large);
                holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.colorForeground));
                holder.nameText.setGravity(Gravity.LEFT);
                holder.row.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackground));

                // The second line shows the group label only on premium editions at cycle value 3;
                // otherwise formatField renders the field chosen by cycleIndex.
                if (cycleIndex == CYCLE_GROUP && app.isPremium()) {
                    holder.infoText.setText(repository.findGroup(shop.groupId).label);
                } else {
                    holder.infoText.setText(shop.formatField(cycleIndex, placeSub, genreIds));
                }

                holder.visitedBar.setVisibility(View.VISIBLE);
                holder.statusBar.setVisibility(View.VISIBLE);
                holder.visitedBar.setBackgroundColor(ContextCompat.getColor(context, shop.visited ? R.color.visitedShop : R.color.unvisitedShop));
                holder.statusBar.setBackgroundColor(ShopTextUtils.getStatusColor(getApplicationContext(), shop.visited, shop.rank, shop.holiday));

                // One chip is added for each tag whose bit is set in the shop's rank.
                TagFilterList selectTag = new TagFilterList(app.loadTagArray());
                selectTag.applyFilter(shop.rank);

                holder.tagChips.removeAllViews();
                for (int i = 0; i < selectTag.size(); i++) {
                    if (selectTag.isChecked(i)) {
                        TextView textView = new TextView(view.getContext());
                        app.applyTextAppearance(textView, R.style.TextAppearance_AppCompat_Small);
                        textView.setPadding(4, 2, 4, 2);
                        textView.setText(selectTag.getLabel(i));
                        textView.setBackgroundColor(selectTag.getColor(i));
                        holder.tagChips.addView(textView, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                }

                // A red extra chip marks shops whose info memos concatenate to non-empty text.
                String info = repository.concatInfoMemos(shop.shopUniq);
                if (!TextUtils.isEmpty(info)) {
                    TextView textView = new TextView(view.getContext());
                    app.applyTextAppearance(textView, R.style.TextAppearance_AppCompat_Small);
                    textView.setPadding(4, 2, 4, 2);
                    textView.setText("情");
                    textView.setBackgroundColor(Color.RED);
                    holder.tagChips.addView(textView, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                // view style 1 shows a thumbnail of the first photo
                if (viewStyle == 1) {
                    Bitmap bitmap = null;
                    String photos = shop.photo;
                    // The first id of the shop's photo list is used. If it is empty, the memos are
                    // scanned and the first memo whose list starts with an id is used. INVISIBLE
                    // keeps the thumbnail's space when no bitmap loads.
                    String[] photo = photos.split(",");

                    if (TextUtils.isEmpty(photo[0])) {
                        ArrayList<ShopDatabase.MemoRecord> memos = repository.memosOfShop(shop.shopUniq);
                        for (ShopDatabase.MemoRecord memo : memos) {
                            photo = memo.photo.split(",");
                            if (!TextUtils.isEmpty(photo[0])) {
                                break;
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(photo[0])) {
                        bitmap = repository.loadShopBitmap(MemoArchive.parseId(photo[0]));
                    }
                    if (bitmap != null) {
                        holder.thumbnail.setVisibility(View.VISIBLE);
                        holder.thumbnail.setImageBitmap(bitmap);
                    } else {
                        holder.thumbnail.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.thumbnail.setVisibility(View.GONE);
                }
            }

            // Stored last, so click handlers read the shop now bound to this row.
            holder.rowId = shop.rowId;

            return view;
        }
    }

    /**
     * Per-row view references kept in the row's tag. rowId is read back by the click and
     * long-click handlers.
     */
    static class ShopViewHolder {
        long rowId;
        TextView nameText, infoText;
        View visitedBar, statusBar;
        LinearLayout row;
        LinearLayout tagChips;
        ImageView thumbnail;
    }

    /**
     * Imports the file at zipPath off the main thread and then refreshes the list. The progress
     * dialog is shown before the work starts and dismissed at the end.
     */
    private class ImportTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private MemoArchive.ImportResult info;
        private ProgressDialogFragment progress = null;

        ImportTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... noargs) {
            // A zip is imported into the repository with the default group name. A CSV is read
            // from a file URI, with the last argument true for all but the free edition.
            if (zipIntent) {
                info = MemoArchive.importFromPath(repository, zipPath, getString(R.string.defaultGroup));
            } else {
                Uri uri = Uri.fromFile(new File(zipPath));
                info = MemoArchive.importCsv(getApplicationContext(), repository, uri, !isFree);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialogFragment.newInstance(getString(R.string.import_mode), false);
            progress.showWith(getSupportFragmentManager().beginTransaction());
        }

        @Override
        protected void onPostExecute(Void noargs) {
            try {
                // Imported tag words replace the saved ones only when non-empty.
                if (!TextUtils.isEmpty(info.tagWords)) {
                    app.saveTagWords(info.tagWords);
                }

                ShopTextUtils.showFileDialog(context, info);

                // After an import the repository shows all groups again.
                repository.setCurrentGroup(-1);

                loadViewStyle();

                // Cache copies are deleted, along with their MediaStore row matched by path. The
                // sender's own files are kept.
                if (deleteTempFile) {
                    File file = new File(zipPath);
                    if (file.exists()) {
                        file.delete();
                        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data=?", new String[]{zipPath});
                    }
                }
                refreshList(0, 0);

                dateFilter = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Dismissed outside the try block so it closes even when post-processing fails.
            progress.getDialog().dismiss();
        }

    }

    private void startGeocoding() {
        // An AsyncTask runs only once, so a new instance is created whenever no task is running.
        if (geocodeTask == null || !geocodeTask.running) {
            geocodeTask = new GeocodeTask();
            geocodeTask.execute();
        }
    }

    private void stopGeocoding() {
        // cancel(true) interrupts a sleeping task; the InterruptedException ends its loop.
        if (geocodeTask != null && geocodeTask.running)
            geocodeTask.cancel(true);
    }

    /**
     * Fills in coordinates for stored map places in the background, using its own ShopDatabase
     * instance. Free editions only delete pending places.
     */
    private class GeocodeTask extends AsyncTask<Void, Void, Void> {
        private ShopDatabase repository;
        boolean running = false;

        @Override
        protected Void doInBackground(Void... args) {
            // The flag is set from the background thread. onCancelled and the end of this method
            // clear it.
            running = true;
            repository = new ShopDatabase(getApplicationContext());
            try {
                // The counter resets monthly. For example, a stored month 3 read in month 4 stores
                // 4 and zeroes "74".
                int month = prefs.getInt("73", 0);
                int thisMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
                if (month != thisMonth) { // reset the counter when the month changes
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putInt("73", thisMonth);
                    ed.putInt("74", 0);
                    ed.apply();
                }

                List<ShopDatabase.GeoPlace> places = repository.fixMapPlaces();
                if (places.size() > 0) {
                    if (!isFree) {
                        geocodePlaces(places);
                    } else {
                        for (ShopDatabase.GeoPlace place : places) {
                            if (!isCancelled()) {
                                repository.deleteMapPlace(place.address);
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            running = false;
            return null;
        }

        @Override
        protected void onCancelled() {
            running = false;
        }

        // The paid editions' step: geocodes the places within the monthly count ("74").
        private void geocodePlaces(List<ShopDatabase.GeoPlace> places) throws InterruptedException {
            // Runs only while fewer than GEOCODE_LIMIT successes are counted this month, or on
            // premium. For example, with 28 used, two successes reach 30, the loop stops, "74"
            // becomes 30, and no run geocodes again until the month changes.
            int used = prefs.getInt("74", 0);
            if (used < GEOCODE_LIMIT || isPremium) { // did not cross the line
                int requested = used;
                for (ShopDatabase.GeoPlace place : places) {
                    if (isCancelled()) {
                        break;
                    }
                    String address = place.address;
                    if (place.latitude == 10000) { // force reset old version value
                        place.latitude = place.longitude = 0;
                    }
                    // longitude counts failed attempts until the place is found
                    if (TextUtils.isEmpty(address) || !(place.longitude < 3)) {
                        repository.deleteMapPlace(address);
                        continue;
                    }
                    ShopDatabase.GeoPlace result = geocodeOne(address);
                    if (result != null) {
                        repository.saveMapPlace(result);
                        ++requested;
                    } else if (repository.hasShopAddress(address)) {
                        place.longitude += 1;
                        repository.saveMapPlace(place);
                    } else {
                        repository.deleteMapPlace(address);
                    }

                    // Non-premium runs stop at the monthly cap. Each lookup is followed by a
                    // 2-second pause.
                    if (requested >= GEOCODE_LIMIT && !isPremium) {
                        break;
                    }

                    // wait between API calls
                    Thread.sleep(2000);
                }
                // The count is written only when it changed, and never for premium.
                if (used != requested && !isPremium) {
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putInt("74", requested);
                    ed.apply();
                }
            }
        }

        private String shortenAddress(String address) {
            // Drops the part after the last "-", or, without one, the last space-separated word.
            // For example, "1-2-3" gives "1-2" and "A B C" gives "A B". Without either separator
            // the address is unchanged.
            int i = address.lastIndexOf("-");
            if (i > 0) { // remove last sub address
                address = address.substring(0, i);
            } else { // remove last word
                i = address.lastIndexOf(" ");
                if (i > 0) {
                    address = address.substring(0, i);
                }
            }
            return address;
        }

        private ShopDatabase.GeoPlace geocodeOne(String address) {
            // place keeps the full original address even when only the shortened address was
            // found, so the result is saved under the original address.
            ShopDatabase.GeoPlace place = new ShopDatabase.GeoPlace(address), result = null;
            try {
                String response = "";
                for (int i = 0; i < 2; i++) { // try it twice (first trial for whole address, and second for shortened address)
                    response = ShopTextUtils.geocodeAddress(address);
                    if (!response.isEmpty()) {
                        break;
                    }
                    address = shortenAddress(address);
                }

                if (!response.isEmpty()) {
                    try {
                        JSONObject root = new JSONObject(response);
                        // Only an OK status with valid coordinates in the first result gives a
                        // result. OVER_QUERY_LIMIT, like any other exception, cancels the task so
                        // geocodePlaces stops.
                        if (root.get("status").equals("OK")) {
                            JSONArray array = (JSONArray) root.get("results");
                            JSONObject geometry = array.getJSONObject(0).getJSONObject("geometry");
                            JSONObject location = geometry.getJSONObject("location");
                            double lat = location.getDouble("lat");
                            double lng = location.getDouble("lng");

                            if (ShopTextUtils.isValidCoordinate(lat, lng)) {
                                place.latitude = location.getDouble("lat");
                                place.longitude = location.getDouble("lng");
                                result = place;
                            }
                        } else if (root.get("status").equals("OVER_QUERY_LIMIT")) {
                            cancel(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }

            return result;
        }
    }

}
