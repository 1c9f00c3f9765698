// Stand-in for the fused location provider of Play services (a Robolectric shadow of the class that
// LocationServices.getFusedLocationProviderClient returns, registered in
// src/test/resources/robolectric.properties): getLastLocation answers the newest last known
// location of the device's LocationManager, which a test or the start sets (Robolectric's
// ShadowLocationManager.simulateLocation), or null when the device has none.
package maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.google.android.gms.internal.location.zzbp")
public class FusedLocation {
    @RealObject private GoogleApi<?> client;

    @Implementation
    protected Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) client.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || newest.getTime() < location.getTime())) {
                newest = location;
            }
        }
        return Tasks.forResult(newest);
    }
}
