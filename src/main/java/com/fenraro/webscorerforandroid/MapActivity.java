/*
 * Shows the course on a Google map. It reads tracking and start coordinates from the intent, and
 * takes course points and checkpoints from the application's shared object store. Lifecycle calls
 * are forwarded to the MapView, as the Maps SDK requires. When tracking, the activity binds to
 * LocationService between onStart and onStop. Drawing needs both the GoogleMap from onMapReady and
 * the last known location, which arrive asynchronously in either order, so each callback calls
 * updateMap and updateMap returns until both are present.
 */
package com.fenraro.webscorerforandroid;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import java.util.ArrayList;

public class MapActivity extends BaseActivity implements OnMapReadyCallback {

    private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";
    private static final int COLOR_RED_ARGB = 0xffff0000;

    private boolean tracking;
    private boolean bound;
    /**
     * Holds the result of bindService, so onStop unbinds only when a bind was actually registered.
     */
    private boolean bindRequested;
    private MapView mapView;
    private GoogleMap map;
    private Location currentLocation;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * The points of the course line, which is drawn as a polyline.
     */
    private ArrayList<LatLng> cursePoints;
    private ArrayList<CheckPoint> checkPoints;

    private LocationService locationService;
    private double startLng;
    private double startLat;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationService.LocalBinder binder = (LocationService.LocalBinder)service;
            locationService = binder.getService();
            bound = true;

            Log.d("MAP","Connected to location service");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_activity);

        Intent intent = getIntent();
        tracking = intent.getBooleanExtra("tracking", true);
        // A coordinate of 0 means none was supplied, and updateMap treats it that way.
        startLat = intent.getDoubleExtra("startlat", 0);
        startLng = intent.getDoubleExtra("startlng", 0);

        Log.d("MAP", String.format("Tracking %b", tracking));

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Without either location permission, currentLocation stays null and updateMap returns
        // without drawing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, location -> {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            Log.d("MAP", "Got last location!");
                            currentLocation = location;
                            updateMap();
                        }
                    });
        }

        // Each object is removed from the application store once it has been read, so the store
        // does not keep holding it.
        cursePoints = (ArrayList<LatLng>)theApp.findObject("CoursePoints");
        if(cursePoints != null) {
            theApp.releaseObject("CoursePoints");
        }

        checkPoints = (ArrayList<CheckPoint>) theApp.findObject("CheckPoints");
        if(checkPoints != null) {
            theApp.releaseObject("CheckPoints");
        }

        navBar.setTitle(getString(R.string.course_map));
        navBar.setLeftButtonText(getString(R.string.back));
        setLeftButtonOnClickListener((v) -> true);
        navBar.hideRightButton(true, navBar.getLeftButtonText());

        // The map's saved state lives in a nested bundle under MAPVIEW_BUNDLE_KEY, written in
        // onSaveInstanceState.
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
        }

        mapView = findViewById(R.id.map);
        mapView.onCreate(mapViewBundle);

        // onMapReady is called back later with the map.
        mapView.getMapAsync(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
        if (tracking) {
            Intent intent = new Intent(this, LocationService.class);
            // A flag of 0 omits BIND_AUTO_CREATE, so the connection happens only if
            // LocationService is already running.
            bindRequested = bindService(intent, connection, 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
        // Unbinds whenever the bind was registered, connected or not.
        if (bindRequested) {
            unbindService(connection);
            bindRequested = false;
            bound = false;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An existing nested bundle is reused so the MapView writes into the same one that
        // onCreate reads.
        Bundle mapViewBundle = outState.getBundle(MAPVIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle);
        }

        mapView.onSaveInstanceState(mapViewBundle);
    }


    @Override
    public void onMapReady(final GoogleMap googleMap) {
        map = googleMap;
        updateMap();
    }

    /**
     * With course points, it draws a red 10-px line, a start marker and checkpoint pins, and
     * centres the camera on the first course point. Without them, it centres on the device
     * location. Zoom is 13 in both cases.
     */
    private void updateMap() {
        if (map == null || currentLocation == null) {
            return;
        }
        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

        // setMyLocationEnabled throws a SecurityException unless a location permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }

        CameraPosition cameraPosition;
        if (cursePoints != null && !cursePoints.isEmpty()) {
            // Add polylines
            PolylineOptions polyOptions = new PolylineOptions();
            polyOptions.clickable(false);
            polyOptions.color(COLOR_RED_ARGB);
            polyOptions.width(10);
            polyOptions.startCap(new RoundCap());
            polyOptions.endCap(new RoundCap());

            polyOptions.add(cursePoints.toArray(new LatLng[]{}));

            map.addPolyline(polyOptions);

            LatLng startPoint = new LatLng(cursePoints.get(0).latitude, cursePoints.get(0).longitude);
            // Both extras must be nonzero. For example, startlat 47.6 with startlng 0 falls back
            // to the first course point. The camera target below uses the first course point
            // either way.
            if(startLat != 0 && startLng != 0) {
                startPoint = new LatLng(startLat, startLng);
            }

            map.addMarker(new MarkerOptions()
                    .position(startPoint)
                    .title(getString(R.string.start))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));

            if(checkPoints != null && !checkPoints.isEmpty()) {
                for(CheckPoint cp : checkPoints) {
                    map.addMarker(new MarkerOptions()
                            .position(new LatLng(cp.getLatitude(), cp.getLongitude()))
                            .title(cp.getName())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_red)));
                }
            }

            cameraPosition = CameraPosition.builder()
                    .target(new LatLng(cursePoints.get(0).latitude, cursePoints.get(0).longitude))
                    .zoom(13)
                    .build();
        } else {
            cameraPosition = CameraPosition.builder()
                    .target(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                    .zoom(13)
                    .build();
        }

        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
}
