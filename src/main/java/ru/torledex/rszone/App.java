/*
 * Application subclass that sets up the app at startup (multidex, default font) and keeps a
 * location cache shared by the whole process. onCreate must run before the static helpers, because
 * getAppContext, isGPSEnable and the enable and disable methods read the static context and
 * LocationManager it sets. enableLocationManager registers one shared listener for GPS and network
 * updates and seeds currentLocation from the last-known fixes. getLastLocation reads that field,
 * and disableLocationManager unregisters the listener.
 */
package ru.torledex.rszone;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class App extends Application {

    private static final String TAG = "AK_APP";

    private static Context context;

    /**
     * Set false in onTerminate; FireMsgService reads it to pick the activity a notification opens
     * and how the notification text is built.
     */
    public static boolean running = false;

    private static LocationManager lm = null;
    /**
     * Latest fix handed to the listener. It stays null until enableLocationManager runs, and it
     * can be reset to null when GPS has no last-known fix, because that value is passed on
     * unchecked.
     */
    private static Location currentLocation = null;

    public App() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        App.context = getApplicationContext();

        App.lm = (LocationManager) getSystemService(LOCATION_SERVICE);

        FontsOverride.setDefaultFont(this, "DEFAULT", "PFSquareSansPro-Thin.ttf");

        MultiDex.install(this);

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs multidex before onCreate so classes in secondary dex files can load; onCreate
        // calls it again.
        MultiDex.install(this);
    }
    @Override
    public void onTerminate(){

        Log.d(TAG, "onTerminate");
        running = false;

        super.onTerminate();
    }

    public static Location getLastLocation() {
        return currentLocation;
    }

    public static Context getAppContext() {
        return App.context;
    }

    /**
     * Returns true when the device has no GPS provider at all, so callers get false only when GPS
     * exists but is switched off. Throws if called before onCreate has set lm.
     */
    public static boolean isGPSEnable() {
        if (!lm.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            return true;

        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * One listener serves both providers, so whichever provider reports last overwrites
     * currentLocation, and a single removeUpdates call stops both.
     */
    private static final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            currentLocation = location;
            if (location == null)
                Log.d(TAG, "Location null");
        }

        public void onProviderDisabled(String provider) {
            Log.d(TAG, "Provider " + provider + " disabled");
        }

        public void onProviderEnabled(String provider) {
            Log.d(TAG, "Provider " + provider + " enabled");
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * GPS needs both fine and coarse permission, network only coarse; a missing permission
     * silently skips that provider. Updates come at most every 5000 ms with no minimum distance.
     * The GPS last-known fix is stored as is, even when null, and the network fix replaces it only
     * when newer: a GPS fix at time 1000 and a network fix at 2000 leave the network fix.
     */
    public static void enableLocationManager(Context contextActivity) {
        if (App.lm.getAllProviders().contains(LocationManager.GPS_PROVIDER) && ContextCompat.checkSelfPermission(contextActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(contextActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            App.lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, App.locationListener);
            App.locationListener.onLocationChanged(App.lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }
        if (App.lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) && ContextCompat.checkSelfPermission(contextActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            if (App.lm.getProviders(false).contains(LocationManager.NETWORK_PROVIDER)) {
                App.lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, App.locationListener);
                Location networkLocation = App.lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (networkLocation != null && (currentLocation == null || networkLocation.getTime() > currentLocation.getTime()))
                    App.locationListener.onLocationChanged(networkLocation);
            }
    }

    /**
     * removeUpdates on the shared listener detaches it from GPS and network updates at once.
     */
    public static void disableLocationManager(Context contextActivity) {
        if ((ContextCompat.checkSelfPermission(contextActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(contextActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) || ContextCompat.checkSelfPermission(contextActivity, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED)
            App.lm.removeUpdates(App.locationListener);
    }


}
