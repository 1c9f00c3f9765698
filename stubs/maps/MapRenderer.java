// Stand-in for the Google Maps renderer (a plain stand-in, Robolectric shadows registered in
// src/test/resources/robolectric.properties): it draws nothing, but keeps what MapActivity asks of
// the map so that the activity's own code runs and a test can read the markers and the camera and
// fire a marker or map click. MapsInitializer answers LATEST; SupportMapFragment.getMapAsync hands
// one GoogleMap per fragment, posted to the main looper at once, as on a device the map is ready
// soon after the call, before a location or network answer returns. CameraUpdateFactory and
// BitmapDescriptorFactory give values that carry their target or resource id.
package maps;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class MapRenderer {

    /** The map a SupportMapFragment handed out, or null before getMapAsync. */
    public static GoogleMap mapOf(Fragment fragment) {
        return ((MapFragment) Shadow.extract(fragment)).map;
    }

    public static Map shadowOf(GoogleMap map) {
        return (Map) Shadow.extract(map);
    }

    public static MarkerShadow shadowOf(Marker marker) {
        return (MarkerShadow) Shadow.extract(marker);
    }

    /** The drawable resource id of an icon made by BitmapDescriptorFactory.fromResource. */
    public static int resourceOf(BitmapDescriptor icon) {
        return icon == null ? 0 : (Integer) ObjectWrapper.unwrap(icon.zza());
    }

    @Implements(MapsInitializer.class)
    public static class Initializer {
        @Implementation
        protected static int initialize(android.content.Context context) {
            return 0;
        }

        @Implementation
        protected static int initialize(android.content.Context context, MapsInitializer.Renderer preferred,
                OnMapsSdkInitializedCallback callback) {
            if (callback != null) {
                // The callback is told LATEST whatever renderer was preferred; the real SDK may
                // report LEGACY.
                callback.onMapsSdkInitialized(MapsInitializer.Renderer.LATEST);
            }
            return 0;
        }
    }

    @Implements(SupportMapFragment.class)
    public static class MapFragment {
        private GoogleMap map;

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            if (map == null) {
                map = Shadow.newInstanceOf(GoogleMap.class);
            }
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }
    }

    @Implements(GoogleMap.class)
    public static class Map {
        @RealObject private GoogleMap realMap;
        private final List<Marker> markers = new ArrayList<>();
        private UiSettings uiSettings;
        private GoogleMap.OnMarkerClickListener markerClickListener;
        private GoogleMap.OnMapClickListener mapClickListener;
        private CameraPosition camera;
        private LatLngBounds cameraBounds;
        private int mapType = GoogleMap.MAP_TYPE_NORMAL;
        private boolean trafficEnabled, indoorEnabled = true, buildingsEnabled = true, myLocationEnabled;
        private int nextId;

        public List<Marker> getMarkers() {
            return markers;
        }

        /** The bounds the last camera update framed, or null when it went to a position. */
        public LatLngBounds getCameraBounds() {
            return cameraBounds;
        }

        /** A tap on a marker, as the renderer reports it; true when the listener consumed it. */
        public boolean clickMarker(Marker marker) {
            return markerClickListener != null && markerClickListener.onMarkerClick(marker);
        }

        /** A tap on the map at a point. */
        public void clickMap(LatLng point) {
            if (mapClickListener != null) {
                mapClickListener.onMapClick(point);
            }
        }

        @Implementation
        protected void clear() {
            markers.clear();
        }

        @Implementation
        protected Marker addMarker(MarkerOptions options) {
            Marker marker = Shadow.newInstanceOf(Marker.class);
            shadowOf(marker).init("m" + nextId++, options);
            markers.add(marker);
            return marker;
        }

        @Implementation
        protected void moveCamera(CameraUpdate update) {
            Object target = ObjectWrapper.unwrap(update.zza());
            if (target instanceof LatLngBounds) {
                cameraBounds = (LatLngBounds) target;
                // Framing bounds keeps the previous zoom (0 on the first update) instead of
                // fitting the bounds as the real map does, and resets tilt and bearing to 0.
                camera = new CameraPosition(cameraBounds.getCenter(), camera == null ? 0 : camera.zoom, 0, 0);
            } else {
                cameraBounds = null;
                camera = (CameraPosition) target;
            }
        }

        @Implementation
        protected void animateCamera(CameraUpdate update) {
            // Jumps straight to the target; the real map moves there over time and reports
            // positions along the way.
            moveCamera(update);
        }

        @Implementation
        protected CameraPosition getCameraPosition() {
            // Null until the first camera update, while the real map always has a position.
            return camera;
        }

        @Implementation
        protected UiSettings getUiSettings() {
            if (uiSettings == null) {
                uiSettings = Shadow.newInstanceOf(UiSettings.class);
            }
            return uiSettings;
        }

        @Implementation
        protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            markerClickListener = listener;
        }

        @Implementation
        protected void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
            mapClickListener = listener;
        }

        @Implementation
        protected void setMapType(int type) {
            mapType = type;
        }

        @Implementation
        protected int getMapType() {
            return mapType;
        }

        @Implementation
        protected void setTrafficEnabled(boolean enabled) {
            trafficEnabled = enabled;
        }

        @Implementation
        protected boolean setIndoorEnabled(boolean enabled) {
            indoorEnabled = enabled;
            // Always true; the real map answers false when indoor maps cannot be enabled for it,
            // such as when another map already shows them.
            return true;
        }

        @Implementation
        protected void setBuildingsEnabled(boolean enabled) {
            buildingsEnabled = enabled;
        }

        @Implementation
        protected void setMyLocationEnabled(boolean enabled) {
            // No permission check; the real map throws SecurityException when location permission
            // has not been granted.
            myLocationEnabled = enabled;
        }

        @Implementation
        protected boolean isMyLocationEnabled() {
            return myLocationEnabled;
        }
    }

    @Implements(UiSettings.class)
    public static class Ui {
        private boolean zoomControls, myLocationButton = true;

        @Implementation
        protected void setZoomControlsEnabled(boolean enabled) {
            zoomControls = enabled;
        }

        @Implementation
        protected boolean isZoomControlsEnabled() {
            return zoomControls;
        }

        @Implementation
        protected void setMyLocationButtonEnabled(boolean enabled) {
            myLocationButton = enabled;
        }

        @Implementation
        protected boolean isMyLocationButtonEnabled() {
            return myLocationButton;
        }
    }

    @Implements(Marker.class)
    public static class MarkerShadow {
        private String id;
        private MarkerOptions options;
        private LatLng position;
        private BitmapDescriptor icon;

        void init(String id, MarkerOptions options) {
            this.id = id;
            this.options = options;
            position = options.getPosition();
            icon = options.getIcon();
        }

        /** The options the marker was added with. */
        public MarkerOptions getOptions() {
            return options;
        }

        public BitmapDescriptor getIcon() {
            return icon;
        }

        @Implementation
        protected String getId() {
            return id;
        }

        @Implementation
        protected String getTitle() {
            return options.getTitle();
        }

        @Implementation
        protected LatLng getPosition() {
            return position;
        }

        @Implementation
        protected void setPosition(LatLng latLng) {
            position = latLng;
        }

        @Implementation
        protected void setIcon(BitmapDescriptor descriptor) {
            icon = descriptor;
        }
    }

    @Implements(CameraUpdateFactory.class)
    public static class CameraFactory {
        private static CameraUpdate update(Object target) {
            return ReflectionHelpers.callConstructor(CameraUpdate.class,
                    ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(target)));
        }

        @Implementation
        protected static CameraUpdate newCameraPosition(CameraPosition position) {
            return update(position);
        }

        @Implementation
        protected static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
            return update(new CameraPosition(latLng, zoom, 0, 0));
        }

        @Implementation
        protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
            // The padding is ignored, so the framed camera is the same for any padding.
            return update(bounds);
        }
    }

    @Implements(BitmapDescriptorFactory.class)
    public static class IconFactory {
        @Implementation
        protected static BitmapDescriptor fromResource(int resourceId) {
            return new BitmapDescriptor(ObjectWrapper.wrap(resourceId));
        }
    }
}
