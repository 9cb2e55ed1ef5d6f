/*
 * Gives Robolectric tests a working fused location client by shadowing LocationServices: both
 * getFusedLocationProviderClient overloads build a dynamic proxy that serves the last GPS fix and
 * GPS updates from the application's LocationManager. Each client keeps a map from the app's
 * LocationCallback to the LocationListener registered for it, so removeLocationUpdates finds what
 * requestLocationUpdates added; removal therefore has to go through the same client object. Any
 * call the proxy does not recognise throws, so an unsupported use shows up at once in a test.
 */
package com.fenraro.webscorerforandroid;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The fused location client (play-services-location) connects to Google Play services, which a
 * Robolectric device lacks: every call fails with API_UNAVAILABLE and no fix ever arrives. This
 * shadow of LocationServices hands the app a fused client that does what the real one does with
 * the GPS provider: its last fix and its updates come from the device's LocationManager, where a
 * test gives them (ShadowLocationManager.simulateLocation). Only the members the app calls work.
 */
@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class ShadowFusedLocation {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return client(activity);
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return client(context);
    }

    /**
     * Builds a new proxy on every call, so two clients never share their callback map, though they
     * all reach the one LocationManager through the application context, whatever Context was
     * passed in.
     */
    private static FusedLocationProviderClient client(Context context) {
        LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    Class<?>[] types = method.getParameterTypes();
                    switch (method.getName()) {
                        case "getLastLocation":
                            // Only the no-argument overload is served; getLastLocation with
                            // arguments falls through to the throw below. The task comes back
                            // already complete, holding null when the manager has no GPS fix yet.
                            if (types.length == 0)
                                return Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                            break;
                        case "requestLocationUpdates":
                            // Matches only the three-argument overload whose second parameter is a
                            // LocationCallback and whose third is the Looper; every other overload
                            // falls through to the throw.
                            if (types.length == 3 && types[1] == LocationCallback.class) {
                                LocationCallback callback = (LocationCallback) args[1];
                                // Each GPS fix the manager reports becomes a one-element
                                // LocationResult handed to the app's callback on the looper chosen
                                // below.
                                LocationListener listener = location -> callback.onLocationResult(
                                        LocationResult.create(Collections.singletonList(location)));
                                listeners.put(callback, listener);
                                // A null looper falls back to the main looper, which Robolectric
                                // tests run by idling it.
                                Looper looper = args[2] != null ? (Looper) args[2] : Looper.getMainLooper();
                                // every fix the test gives is passed on, however close together
                                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, looper);
                                return Tasks.forResult(null);
                            }
                            break;
                        case "removeLocationUpdates":
                            if (types.length == 1 && types[0] == LocationCallback.class) {
                                // An unknown or already removed callback still gets a successful
                                // task, with nothing to unregister.
                                LocationListener listener = listeners.remove(args[0]);
                                if (listener != null)
                                    manager.removeUpdates(listener);
                                return Tasks.forResult(null);
                            }
                            break;
                        // Identity hash and equality keep the proxy usable as a map key and in
                        // comparisons; without these cases they would reach the throw like any
                        // unhandled method.
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "fused client on the LocationManager";
                    }
                    throw new UnsupportedOperationException(method.toString());
                });
    }
}
