/*
 * Shows a map in one of two modes chosen by the launching intent. In search mode, the user types
 * an address or taps the map to pick a point, and the confirm menu item returns that point's
 * coordinates. In shop mode, the given shops appear as markers; tapping one shows its details, and
 * in route mode taps pick a start and a destination that open directions in the external maps app.
 * onCreate reads the extras and wires the views, onStart asks for the map once, and onMapReady
 * configures the map, fills it and requests the last known location. markerShopIds links every
 * marker to a shop row id, with -1 reserved for the single hidden marker that tracks the selected
 * or current position.
 */
package jp.gr.java_conf.tnk.misememo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for view clicks, map readiness, marker taps, keyboard actions
 * and renderer setup, so each callback branches on the source view or the current mode.
 */
public class MapActivity extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, TextView.OnEditorActionListener, OnMapsSdkInitializedCallback {
    private MiseApp app;

    private ShopDatabase shopDatabase;
    private FusedLocationProviderClient locationClient;

    /**
     * Set in onCreate to true when no shop id array extra is present; it decides which widgets,
     * menu items and camera behaviour apply.
     */
    private boolean isSearchMode;
    /**
     * Controls whether a location client is created, whether the map's location layer is on,
     * whether fixes are requested, and whether the current position joins the camera bounds.
     */
    private boolean showMyLocation;
    /**
     * Route ends, either shop addresses or "lat,lng" text for the current position; the route
     * button acts only when both are non-empty.
     */
    private String fromAddress, toAddress;
    private ShopDatabase.ShopRecord fromShop, toShop;
    private boolean inRouteMode;
    /**
     * Becomes true on the first fix with valid coordinates; until then the search-mode camera
     * falls back to a fixed wide view.
     */
    private boolean locationFound;
    /**
     * While true, each accepted location fix moves the camera and the selected marker; it is
     * cleared when the user geocodes an address or taps the map.
     */
    private boolean followMyLocation;
    /**
     * Guards getMapAsync so the map is requested only once, even though onStart runs again after
     * the activity is stopped.
     */
    private boolean fragmentStarted;
    /**
     * False means the next route-mode marker tap sets the start; true means it sets the
     * destination.
     */
    private boolean pickingDestination;

    private LinearLayout rootLayout, detailPanel, routePanel;
    private TextView shopNameView, addressView, memoView;
    private View visitedColorBar, statusColorBar;
    private EditText searchEdit;
    private Button fromButton, toButton, routeButton;
    private ImageButton myLocationButton;
    private MenuItem confirmItem, browseItem, searchItem;

    private Marker fromMarker, toMarker, currentMarker;
    /**
     * Null in search mode; otherwise the row ids of the shops to plot.
     */
    private long[] shopIds;
    /**
     * Raw map from marker id string to a boxed Long row id; it is rebuilt in onMapReady and stays
     * null before that, which onMarkerClick checks.
     */
    private HashMap markerShopIds;
    /**
     * Zoom 16 frames a single point; DEFAULT_ZOOM - 12 gives zoom 4 for the wide fallback view.
     */
    private final int DEFAULT_ZOOM = 16;
    /**
     * Number of points fed to boundsBuilder; when it is 1, the camera zooms to lastShopLatLng
     * instead of fitting bounds.
     */
    private int markerCount = 0;
    /**
     * -1 when nothing is selected or when the hidden position marker was tapped, so the detail
     * panel opens no shop.
     */
    private long selectedShopId = -1;
    private LatLngBounds.Builder boundsBuilder = null;
    private LatLng lastShopLatLng = null;
    private LatLng currentLatLng = null;
    /**
     * The point returned by the confirm menu item; it is null until placeSelectedMarker runs.
     */
    private LatLng selectedLatLng = null;

    private GeocodeTask geocodeTask = null;
    /**
     * Created on the main thread during construction, so runnables posted from GeocodeTask run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    private GoogleMap googleMap = null;

    /**
     * Reads the search text, geocodes it off the main thread and posts a found place back to the
     * UI.
     */
    private class GeocodeTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set at the start and end of doInBackground and on cancellation; startGeocoding and
         * cancelGeocoding consult it.
         */
        boolean isRunning = false;

        @Override
        protected Void doInBackground(Void... params)
        {
            isRunning = true;
            shopDatabase = new ShopDatabase(getApplicationContext());
            try
            {
                String            address = searchEdit.getText().toString();
                // A null place (no result, bad coordinates, or cancelled) leaves the map
                // unchanged.
                ShopDatabase.GeoPlace place = geocode(address);
                if (place != null) showGeocodedPlace(place);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            isRunning = false;
            return null;
        }

        @Override
        protected void onCancelled()
        {
            isRunning = false;
        }

        // Resolves the address to coordinates; returns null when no usable result was found
        private ShopDatabase.GeoPlace geocode(String address)
        {
            ShopDatabase.GeoPlace place = new ShopDatabase.GeoPlace(address);
            ShopDatabase.GeoPlace result = null;
            try
            {
                String json = ShopTextUtils.geocodeAddress(place.address);
                try
                {
                    JSONObject response = new JSONObject(json);
                    if (response.get("status").equals("OK"))
                    {
                        JSONObject location = ((JSONArray) response.get("results")).getJSONObject(0)
                                .getJSONObject("geometry").getJSONObject("location");
                        // A location that fails the coordinate check turns the result into null
                        // rather than a place without coordinates.
                        if (ShopTextUtils.isValidCoordinate(location.getDouble("lat"), location.getDouble("lng")))
                        {
                            place.latitude = location.getDouble("lat");
                            place.longitude = location.getDouble("lng");
                        }
                        else
                        {
                            place = null;
                        }
                        result = place;
                    }
                    else if (response.get("status").equals("OVER_QUERY_LIMIT"))
                    {
                        cancel(true);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                cancel(true);
            }
            return result;
        }

        private void showGeocodedPlace(final ShopDatabase.GeoPlace location)
        {
            // Posting through the handler moves the camera and marker work onto the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared so that a later location fix does not pull the camera away from the
                    // geocoded point.
                    followMyLocation = false;
                    showLatLng(location.latitude, location.longitude);
                }
            });
        }
    }

    /**
     * An AsyncTask can run only once, so each search builds a new instance; a search requested
     * while one is still running is ignored.
     */
    private void startGeocoding()
    {
        if (geocodeTask == null || !geocodeTask.isRunning)
        {
            geocodeTask = new GeocodeTask();
            geocodeTask.execute();
        }
    }

    /**
     * Called from onPause and onDestroy, so a lookup does not outlive the visible activity.
     */
    private void cancelGeocoding()
    {
        if (geocodeTask != null && geocodeTask.isRunning)
        {
            geocodeTask.cancel(true);
        }
    }

    /**
     * With followLocation (search mode), it animates to the current fix at zoom 16, or jumps to a
     * fixed wide view at zoom 4 if there is no fix. Otherwise, it does nothing without markers,
     * fits one marker at zoom 16, and fits several with bounds. For example, one shop plus a
     * shown, found location raises markerCount from 1 to 2, so the bounds cover both.
     */
    private void updateCamera(boolean followLocation) {
        if (followLocation) {
            if (locationFound) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
                        new CameraPosition(currentLatLng, DEFAULT_ZOOM, 0, 0));
                googleMap.animateCamera(cameraUpdate);
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.497785, 138.948676), DEFAULT_ZOOM - 12));
            }
        } else {
            if (markerCount > 0) {
                if (showMyLocation && locationFound) {
                    boundsBuilder.include(currentLatLng);
                    markerCount++;
                }
                if (markerCount == 1) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lastShopLatLng, DEFAULT_ZOOM));
                } else {
                    // The bounds are padded by 100 pixels so edge markers are not clipped; this
                    // needs a laid-out map, hence the post in onMapReady.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100));
                }
            }
        }
    }


    @Override
    public void onClick(View v)
    {
        // Tapping the detail panel opens the shop screen for the last tapped shop marker.
        if (v == detailPanel)
        {
            if (selectedShopId != -1)
            {
                Intent i = new Intent(this, ShopActivity.class);
                // The shop row id is passed as a long extra.
                i.putExtra("03", selectedShopId);
                startActivity(i);
            }
        }
        else
            if (v == fromButton)
                setPickingDestination(false);
            else if (v == toButton)
                setPickingDestination(true);
            else if (v == routeButton)
            {
                // Directions open only when both route ends have been chosen.
                if (!TextUtils.isEmpty(toAddress) && !TextUtils.isEmpty(fromAddress))
                    openRouteInMaps();
            }
            else if (v == myLocationButton)
            {
                // Turns following back on and clears the search text, then recenters on the last
                // known position if one exists.
                followMyLocation = true;
                searchEdit.setText("");
                if (currentLatLng != null)
                    showLatLng(currentLatLng.latitude, currentLatLng.longitude);
            }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Asks for the latest map renderer; onMapsSdkInitialized reports which one was granted.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);

        Bundle extras = getIntent().getExtras();
        String initialText = "";
        // Without extras, every flag keeps its default, so the activity behaves as shop mode with
        // a null id array.
        if (extras != null)
        {
            showMyLocation = extras.getBoolean("35");
            shopIds = extras.getLongArray("37");
            // Search mode is inferred purely from the missing shop id array.
            isSearchMode = shopIds == null;
            initialText = extras.getString("72", "");
        }
        app = (MiseApp) getApplication();
        // The theme must be set before setContentView so the inflated layout uses it.
        setTheme(app.getThemeRes());
        setContentView(R.layout.activity_map);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_18dp);
        setSupportActionBar(toolbar);

        shopDatabase = app.getStore();

        rootLayout = findViewById(R.id.map_root);
        detailPanel = findViewById(R.id.detail_panel);
        routePanel = findViewById(R.id.route_panel);
        fromButton = findViewById(R.id.button_from);
        toButton = findViewById(R.id.button_to);
        routeButton = findViewById(R.id.button_route);
        myLocationButton = findViewById(R.id.button_my_location);
        shopNameView = findViewById(R.id.shop_name);
        addressView = findViewById(R.id.shop_address);
        memoView = findViewById(R.id.shop_memo);
        searchEdit = findViewById(R.id.edit_query);
        visitedColorBar = findViewById(R.id.shop_dining);
        statusColorBar = findViewById(R.id.shop_rank);

        detailPanel.setOnClickListener(this);
        // Hidden until a shop marker is tapped outside route mode.
        detailPanel.setVisibility(View.GONE);

        Button[] buttons = new Button[] {fromButton, toButton, routeButton};
        // The three route buttons share the app's background styling and route their clicks
        // through onClick.
        app.applyButtonBackground(buttons);
        for (int i = 0; i < buttons.length; i++)
        {
            buttons[i].setOnClickListener(this);
        }

        myLocationButton.setOnClickListener(this);
        myLocationButton.setVisibility(isSearchMode ? View.VISIBLE : View.GONE);

        // Starts outside route mode; this must follow the view lookups because setRouteMode
        // touches the panels.
        setRouteMode(false);
        locationFound = false;
        // The client exists only when showMyLocation is set, which is also the only case in which
        // requestLastLocation is called.
        if (showMyLocation) {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
        }

        searchEdit.setVisibility(isSearchMode ? View.VISIBLE : View.GONE);
        searchEdit.setOnEditorActionListener(this);
        searchEdit.setText(initialText);

        // Search mode begins by following the device position until the user picks a place.
        followMyLocation = isSearchMode;
        fragmentStarted = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        confirmItem = menu.findItem(R.id.menu_map_submit);
        browseItem = menu.findItem(R.id.menu_map_browse);
        searchItem = menu.findItem(R.id.menu_map_search);
        confirmItem.setVisible(isSearchMode);
        browseItem.setVisible(!isSearchMode);
        searchItem.setVisible(!isSearchMode);
        return true;
    }

    @Override
    public void onDestroy()
    {
        cancelGeocoding();
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            startGeocoding();
        }
        return true;
    }

    /**
     * Map taps pick a point only in search mode and stop the camera from following the device.
     */
    private void onMapClicked(LatLng pos)
    {
        if (isSearchMode) {
            followMyLocation = false;
            showLatLng(pos.latitude, pos.longitude);
        }
    }

    @Override
    public void onMapReady(GoogleMap gMap)
    {
        // Posted to the map view so it runs after layout, and only once there is a map. Bounds-based
        // camera updates need the map to have a size.
        findViewById(R.id.map).post(this::updateCameraAfterLayout);
        // A SecurityException (for example from enabling the location layer without permission) is
        // caught and logged, and the rest of the setup after that call is skipped.
        try {
            googleMap = gMap;
            googleMap.clear();
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.setTrafficEnabled(false);
            googleMap.setIndoorEnabled(true);
            googleMap.setBuildingsEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.setMyLocationEnabled(showMyLocation);
            // The map's own location button is turned off; the layout's myLocationButton takes its
            // place in search mode.
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.setOnMarkerClickListener(this);
            googleMap.setOnMapClickListener(this::onMapClicked);

            // Counters, bounds and the marker map are reset before markers are added.
            markerCount = 0;
            boundsBuilder = new LatLngBounds.Builder();
            markerShopIds = new HashMap();

            // Initial text from the intent is geocoded at once; otherwise, search mode only
            // prompts for an address.
            if (!TextUtils.isEmpty(searchEdit.getText())) {
                startGeocoding();
                Snackbar.make(rootLayout, getString(R.string.map_find_location), Snackbar.LENGTH_SHORT).show();
            } else if (isSearchMode) {
                Snackbar.make(rootLayout, getString(R.string.map_please_input_address), Snackbar.LENGTH_LONG).show();
            } else {
                // For each shop, the stored map place for its address supplies the position, the
                // marker icon reflects the shop's status, and the marker id is mapped to the row
                // id for later taps.
                for (long id : shopIds) {
                    ShopDatabase.ShopRecord s = shopDatabase.findShop(id);
                    ShopDatabase.GeoPlace loc = shopDatabase.findMapPlace(s.address);
                    lastShopLatLng = new LatLng(loc.latitude, loc.longitude);
                    MarkerOptions opts = new MarkerOptions();
                    opts.position(lastShopLatLng);
                    opts.icon(markerIconFor(s));
                    opts.title(s.name);
                    Marker m = googleMap.addMarker(opts);
                    markerShopIds.put(m.getId(), s.rowId);
                    boundsBuilder.include(lastShopLatLng);
                    markerCount++;
                }

                StringBuilder message = new StringBuilder(getString(R.string.map_select_shop));
                // When location is shown, the hint adds a line describing the device's location
                // mode.
                if (showMyLocation) {
                    message.append("\n");
                    switch (getLocationMode(MapActivity.this))
                    {
                        case NONE:
                            message.append(getString(R.string.map_location_off));
                            break;
                        case NETWORK:
                            message.append(getString(R.string.map_location_low));
                            break;
                        case GPS:
                            message.append(getString(R.string.map_location_on));
                            break;
                    }
                }

                Snackbar.make(rootLayout, message, Snackbar.LENGTH_LONG).show();
            }
            if (showMyLocation) {
                requestLastLocation();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // Both renderers are accepted without extra handling.
        switch (renderer)
        {
            case LATEST: break;
            case LEGACY: break;
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (markerShopIds != null) {
            long markerId = (long) markerShopIds.get(marker.getId());
            selectedShopId = markerId;

            // In route mode a tap picks a route end instead of showing details. When pickingDestination is
            // false the tap fills the start; when true it fills the destination.
            if (inRouteMode) {
                ShopDatabase.ShopRecord shop;
                // The hidden position marker becomes a route end whose address is "lat,lng" text;
                // for example, a fix at 35.1, 139.2 gives "35.1,139.2".
                if (markerId == -1) {
                    shop = new ShopDatabase.ShopRecord();
                    shop.address = currentLatLng.latitude + "," + currentLatLng.longitude;
                } else {
                    shop = shopDatabase.findShop(markerId);
                }

                // A shop without an address cannot be a route end, so only a prompt is shown.
                if (TextUtils.isEmpty(shop.address)) {
                    Snackbar.make(rootLayout, getString(R.string.map_set_address), Snackbar.LENGTH_SHORT).show();
                } else {
                    BitmapDescriptor icon;
                    if (pickingDestination) {
                        // The previous destination marker gets its status icon back before the new
                        // one is marked.
                        refreshToMarker();
                        toMarker = marker;
                        toShop = shop;
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.black_blue_pushpin);
                        toAddress = shop.address;
                    } else {
                        refreshFromMarker();
                        fromMarker = marker;
                        fromShop = shop;
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.black_red_pushpin);
                        fromAddress = shop.address;
                        // After the start is chosen, picking moves straight on to the destination.
                        setPickingDestination(true);
                    }
                    marker.setIcon(icon);
                    // The route button's style shows whether both ends are now set.
                    routeButton.setBackgroundResource(app.getButtonBackground(!TextUtils.isEmpty(fromAddress) && !TextUtils.isEmpty(toAddress)));
                }
            } else {
                if (markerId == -1)
                {
                    detailPanel.setVisibility(View.GONE);
                }
                else {
                    ShopDatabase.ShopRecord shop = shopDatabase.findShop(markerId);

                    detailPanel.setVisibility(View.VISIBLE);
                    shopNameView.setText(shop.name);
                    // Address and phone are joined with a separator; if one is missing, the other
                    // is shown alone, and if both are missing the line is hidden.
                    StringBuilder sb = new StringBuilder();
                    if (!TextUtils.isEmpty(shop.address)) {
                        sb.append(shop.address);
                        if (!TextUtils.isEmpty(shop.tel)) {
                            sb.append(" ／ ");
                            sb.append(shop.tel);
                        }
                    } else {
                        if (!TextUtils.isEmpty(shop.tel)) {
                            sb.append(shop.tel);
                        }
                    }
                    if (!TextUtils.isEmpty(sb.toString())) {
                        addressView.setVisibility(View.VISIBLE);
                        addressView.setText(sb.toString());
                    } else {
                        addressView.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(shop.businessHours)) {
                        memoView.setVisibility(View.VISIBLE);
                        // Line breaks in the business hours are flattened so the memo fits one
                        // line.
                        memoView.setText(shop.businessHours.replace("\n", " "));
                    } else {
                        memoView.setVisibility(View.GONE);
                    }
                    visitedColorBar.setBackgroundColor(ContextCompat.getColor(this, shop.visited ? R.color.dining_yes : R.color.dining_no));
                    statusColorBar.setBackgroundColor(ShopTextUtils.getStatusColor(this, shop.visited, shop.rank, shop.holiday));
                }
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_map_submit:
                returnResult(selectedLatLng);
                break;
            case R.id.menu_map_browse:
                setRouteMode(false);
                break;
            case R.id.menu_map_search:
                setRouteMode(true);
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        cancelGeocoding();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        browseItem.setEnabled(inRouteMode);
        // Route search needs at least two shops; with one shop, or in search mode, it stays
        // disabled.
        searchItem.setEnabled(!inRouteMode && shopIds != null && 1 < shopIds.length);
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Before the map is ready, onMapReady asks for the location instead.
        if (showMyLocation && googleMap != null) {
            requestLastLocation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!fragmentStarted) {
            SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
            mapFragment.getMapAsync(this);
            fragmentStarted = true;
        }
    }


    private void returnResult(LatLng location)
    {
        // The result is always RESULT_OK; latitude and longitude extras are added only if a point
        // was selected, so the caller must check for them.
        Intent resultIntent = new Intent();
        if (location != null) {
            resultIntent.putExtra("32", location.latitude);
            resultIntent.putExtra("33", location.longitude);
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    public enum LocationMode { NONE, NETWORK, GPS }

    /**
     * Only sensors-only and high-accuracy modes count as GPS, and battery saving (network only) as
     * NETWORK. Every other mode, and a missing setting, gives NONE.
     */
    public static LocationMode getLocationMode(Context context)
    {
        // Stays NONE if the setting cannot be read.
        LocationMode result = LocationMode.NONE;
        try {
            int mode = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE);
            switch (mode) {
                case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                    result = LocationMode.GPS;
                    break;
                case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                    result = LocationMode.NETWORK;
                    break;
                default:
                    result = LocationMode.NONE;
                    break;
            }
        }
        catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void requestLastLocation()
    {
        // Without either fine or coarse permission, no location is requested and no message is
        // shown.
        if (ContextCompat.checkSelfPermission(MapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(MapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The activity-scoped listener delivers the cached last location, which may be null, to
        // onLocationResult.
        locationClient.getLastLocation().addOnCompleteListener(this, this::onLocationResult);
    }

    /**
     * Row id -1 gets the invisible pushpin; real shops get a color by status, and an unmatched
     * status leaves the icon null.
     */
    private BitmapDescriptor markerIconFor(ShopDatabase.ShopRecord shop)
    {
        BitmapDescriptor icon = null;

        if (shop.rowId == -1) {
            icon = BitmapDescriptorFactory.fromResource(R.drawable.invisible_pushpin);
        } else {
            switch (ShopTextUtils.getShopStatus(app, shop.visited, shop.rank, shop.holiday)) {
                case VISIT:
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.purple_pushpin);
                    break;
                case NOVISIT:
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.gray_pushpin);
                    break;
                case TEIKYU:
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.red_pushpin);
                    break;
                case CLOSED:
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.green_pushpin);
                    break;
                default:
                    icon = null;
                    break;
            }
        }

        return icon;
    }

    /**
     * Restores the start marker's status icon, but only when a start had been chosen; it runs
     * before the start is replaced and when route mode ends.
     */
    private void refreshFromMarker()
    {
        if (!TextUtils.isEmpty(fromAddress)) fromMarker.setIcon(markerIconFor(fromShop));
    }

    /**
     * Same as refreshFromMarker, for the destination marker.
     */
    private void refreshToMarker()
    {
        if (!TextUtils.isEmpty(toAddress)) toMarker.setIcon(markerIconFor(toShop));
    }

    private void setRouteMode(boolean inRouteMode)
    {
        // Leaving route mode keeps both addresses so the refresh calls below can still restore the
        // pushpins; they are cleared only when route mode is entered again.
        this.inRouteMode = inRouteMode;

        detailPanel.setVisibility(View.GONE);
        routePanel.setVisibility(this.inRouteMode ? View.VISIBLE : View.GONE);
        if (this.inRouteMode)
        {
            setTitle(getString(R.string.route_mode));
            // Entering route mode forgets earlier ends and starts by picking the start.
            fromAddress = toAddress = null;
            setPickingDestination(false);
        }
        else
        {
            setTitle(getString(R.string.map_mode));
            refreshFromMarker();
            refreshToMarker();
        }
    }

    /**
     * pickingDestination false highlights the "from" button and makes the next marker tap set the start.
     * true highlights the "to" button and makes the next tap set the destination.
     */
    private void setPickingDestination(boolean pickingDestination)
    {
        this.pickingDestination = pickingDestination;
        // Each of the two buttons is highlighted only while its end is the one being picked.
        fromButton.setBackgroundResource(app.getButtonBackground(!pickingDestination));
        toButton.setBackgroundResource(app.getButtonBackground(pickingDestination));
    }

    private void updateCameraAfterLayout()
    {
        // Search mode follows the device position, while shop mode frames the markers.
        updateCamera(isSearchMode);
    }

    private void onLocationChanged(Location location) {

        // The latest position is stored on every fix, even one that does not move the camera.
        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        // The camera and selected marker move only on the first valid fix, or on later fixes while
        // following; a fix after the user picked a point is stored but otherwise ignored.
        if ((followMyLocation || !locationFound) && ShopTextUtils.isValidCoordinate(location.getLatitude(), location.getLongitude())) {
            locationFound = true;
            updateCamera(isSearchMode);
            placeSelectedMarker(currentLatLng);
        }
    }

    private void onLocationResult(Task task)
    {
        // A failed task or a null result (no cached location) shows an error instead.
        if (task.isSuccessful() && task.getResult() != null) {
            onLocationChanged((Location)task.getResult());
        } else {
            Snackbar.make(rootLayout, getString(R.string.map_location_error), Snackbar.LENGTH_LONG).show();
        }

    }

    private void showLatLng(double latitude, double longitude)
    {
        // Animates to the point at zoom 16, moves the selected marker there and, in search mode,
        // shows the confirm item.
        final CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
                new CameraPosition(new LatLng(latitude, longitude), DEFAULT_ZOOM, 0f, 0f));
        googleMap.animateCamera(cameraUpdate);

        LatLng location = new LatLng(latitude, longitude);
        placeSelectedMarker(location);
        confirmItem.setVisible(isSearchMode);
    }

    private void openRouteInMaps()
    {
        try {
            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Targets the external maps app directly; if it is missing, startActivity throws and a
            // message is shown.
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            // Both ends are URL-encoded so addresses with spaces or "lat,lng" text survive in
            // saddr and daddr.
            intent.setData(Uri.parse("https://maps.google.co.jp/maps?saddr=" + Uri.encode(fromAddress) + "&daddr=" + Uri.encode(toAddress)));
            startActivity(intent);
        } catch(Exception e) {
            Snackbar.make(rootLayout, getString(R.string.map_no_application), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * One invisible marker is created on first use and then only moved; registering it under -1
     * makes taps on it count as the current position rather than as a shop.
     */
    private void placeSelectedMarker(LatLng location)
    {
        if (currentMarker == null) {
            MarkerOptions opts = new MarkerOptions();
            opts.position(location);
            opts.icon(BitmapDescriptorFactory.fromResource(R.drawable.invisible_pushpin));
            currentMarker = googleMap.addMarker(opts);
            markerShopIds.put(currentMarker.getId(), (long) -1);
        } else {
            currentMarker.setPosition(location);
        }

        selectedLatLng = location;
    }
}
