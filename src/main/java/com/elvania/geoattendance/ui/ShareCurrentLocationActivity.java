/*
 * Shows the user's position on a map together with the stored geofence circles, and lets them
 * share that position as plain text. onCreate wires the buttons and asks for the map
 * asynchronously. onMapReady loads the geofence points, and once the map has loaded it draws them,
 * fits the camera and starts a location capture. Each capture clears currentLocation and sets
 * searchingLoc. Its observer stores the fix, restores the refresh button and refits the camera.
 * The share button reads both fields, so it shares only after a capture has finished with a fix.
 */
package com.elvania.geoattendance.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.R;
import com.elvania.geoattendance.cache.PMLAppCache;
import com.elvania.geoattendance.pojo.GeofencePointData;
import com.elvania.geoattendance.service.app.ManualLocationListenerUsingLocationClient;
import com.elvania.geoattendance.service.mediator.GeofencePointService;
import com.elvania.geoattendance.utility.AndroidAppUtil;
import com.elvania.geoattendance.utility.AndroidDialogUtil;
import com.elvania.geoattendance.utility.AndroidToastUtil;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;

public class ShareCurrentLocationActivity extends PMLCommonActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    View layoutRefreshing;
    View fabRefreshLoc;
    /**
     * Assigned only in onMapReady; drawGeofenceCirlces and setLatLngBounds iterate it, so they can
     * run only after the map is ready.
     */
    ArrayList<GeofencePointData> listPoints;
    Marker markerCurrentLoc;
    Location currentLocation;
    /**
     * Starts true so that tapping share before the first capture finishes shows the wait alert
     * rather than the not-found error.
     */
    boolean searchingLoc=true;

    public static void launch(Context context){
        Intent intent = new Intent(context, ShareCurrentLocationActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_current_location);
        setToolbar(true, getResources().getString(R.string.title_activity_share_current_location));

        layoutRefreshing = findViewById(R.id.layoutRefreshing);
        fabRefreshLoc = findViewById(R.id.fabRefreshLoc);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        findViewById(R.id.btnShareLoc).setOnClickListener(
                v -> {
                    // The searching check comes first, because currentLocation is also null while
                    // a capture is in progress.
                    if(searchingLoc){
                        new AndroidDialogUtil(context).customAlert("Please wait. Getting your current location", "WA");
                    }else{
                        if(currentLocation == null){
                            new AndroidDialogUtil(context).customAlert("Location not found. Please try again", "ER");
                        }else{
                            StringBuilder sb = new StringBuilder();
                            sb.append("My Current Location: ");
                            // The first line is a map search link whose query is "lat,lng", for
                            // example "12.5,77.25". The second line repeats the raw coordinates
                            // separated by a slash.
                            sb.append("https://www.google.com/maps/search/?api=1&query=").append(currentLocation.getLatitude()).append(",").append(currentLocation.getLongitude()).append("\n");
                            sb.append("Lat/Lng: ").append(currentLocation.getLatitude()).append("/").append(currentLocation.getLongitude());

                            try{
                                Intent sharingIntent = new Intent();
                                sharingIntent.setAction(Intent.ACTION_SEND);
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
                                sharingIntent.setType("text/plain");
                                // A chooser with no title lets the user pick any app that accepts
                                // plain text; any failure is recorded rather than crashing the
                                // screen.
                                startActivity(Intent.createChooser(sharingIntent, null));
                            }catch (Throwable tr){
                                FirebaseCrashlytics.getInstance().recordException(tr);
                            }
                        }

                    }
                }
        );

        fabRefreshLoc.setOnClickListener(
                v -> startLocCapture()
        );

        // This only prompts for the location settings; the map and capture setup continue either
        // way.
        if(!AndroidAppUtil.isGpsEnabled(context)) {
            AndroidAppUtil.enableLocationSettings(this, 49);
        }
    }

    private void showCurrentLocation(){
        // Does nothing until a fix exists, and nothing before onMapReady has set mMap.
        if(currentLocation == null) return;

        if (mMap != null) {
            // Only one marker is ever kept: later fixes move it and recentre the camera instead of
            // adding another.
            if(markerCurrentLoc != null){
                LatLng latLng = new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude());
                markerCurrentLoc.setPosition(latLng);
                mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            }else{
                LatLng latLng = new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude());
                markerCurrentLoc = mMap.addMarker(new MarkerOptions().position(latLng).title("Your Location"));
                mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            }
            markerCurrentLoc.showInfoWindow();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        GeofencePointService geofencePointService = new GeofencePointService(getApplicationContext());
        listPoints = geofencePointService.getGeofencePointListFromDB();

        // Zero in either coordinate is treated as "no saved location"; otherwise the map opens at
        // zoom 15 on the last cached position while a new fix is awaited.
        if(PMLAppCache.getAppState(context).getLastLocLat() != 0 && PMLAppCache.getAppState(context).getLastLocLng() != 0){
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(PMLAppCache.getAppState(context).getLastLocLat(),PMLAppCache.getAppState(context).getLastLocLng()),15));
        }

        // The steps run in this order so the circles and bounds exist before the capture starts.
        // The capture's own callback then calls showCurrentLocation and setLatLngBounds again once
        // a fix arrives.
        mMap.setOnMapLoadedCallback(() -> {
            showCurrentLocation();
            drawGeofenceCirlces();
            setLatLngBounds();
            startLocCapture();
        });
    }


    private void startLocCapture(){
        // Clearing the old fix means a failed refresh leaves currentLocation null, so share
        // reports an error instead of sending a stale position.
        currentLocation = null;
        searchingLoc=true;
        fabRefreshLoc.setVisibility(View.GONE);
        layoutRefreshing.setVisibility(View.VISIBLE);

        ManualLocationListenerUsingLocationClient locationListener = new ManualLocationListenerUsingLocationClient(this, getLifecycle(), 60000, 30000, LocationRequest.PRIORITY_HIGH_ACCURACY, "",null);
        locationListener.start().observe(this, location -> {
            // A null result keeps currentLocation null, which triggers the alert below after the
            // UI is restored.
            if(location != null){
                currentLocation = location;
            }
            layoutRefreshing.setVisibility(View.GONE);
            fabRefreshLoc.setVisibility(View.VISIBLE);
            searchingLoc=false;

            showCurrentLocation();
            setLatLngBounds();

            if(currentLocation == null){
                new AndroidDialogUtil(context).customAlert("Location not found. Please try again", "ER");
            }
        });
    }

    private void drawGeofenceCirlces(){
        // Each point becomes a clickable circle tagged with its name. The radius text is parsed
        // through AppUtil.parseDouble.
        for(GeofencePointData geofencePointData : listPoints){
            CircleOptions circleOptions = new CircleOptions()
                    .center(new LatLng(geofencePointData.getLattitude(), geofencePointData.getLongitude()))
                    .radius(AppUtil.parseDouble(geofencePointData.getGeofenceRadius()))
                    .fillColor(getResources().getColor(R.color.mapCircle))
                    .strokeColor(getResources().getColor(R.color.gray))
                    .strokeWidth(2)
                    .clickable(true);
            Circle fencePointcircle = mMap.addCircle(circleOptions);
            fencePointcircle.setTag(geofencePointData.getGeofenceName());
        }
        // Tapping any circle shows its tag, the geofence name, as a toast.
        mMap.setOnCircleClickListener(circle -> AndroidToastUtil.showToast(ShareCurrentLocationActivity.this, (String) circle.getTag()));
    }

    private void setLatLngBounds(){
        if(mMap == null) return;
        boolean pointsAdded = false;
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for(GeofencePointData geofencePointData : listPoints){
            // Offsetting the centre by radius×√2 at bearings 225 and 45 gives the south-west and
            // north-east corners of the square that encloses the circle. For example, a 100 m
            // radius gives about 141.4 m diagonally, which is 100 m south and 100 m west.
            double distance = AppUtil.parseDouble(geofencePointData.getGeofenceRadius()) * Math.sqrt(2);
            LatLng southWest = SphericalUtil.computeOffset(new LatLng(geofencePointData.getLattitude(), geofencePointData.getLongitude()), distance, 225);
            LatLng northEast  = SphericalUtil.computeOffset(new LatLng(geofencePointData.getLattitude(), geofencePointData.getLongitude()), distance, 45);
            pointsAdded = true;
            builder.include(southWest);
            builder.include(northEast);
        }

        if(currentLocation != null){
            // Uses the same corner trick for a 200 m half-side square around the fix, so the fix
            // is never shown at the very edge of the map.
            double distance = Math.sqrt(2) * 200.0;
            LatLng southWest = SphericalUtil.computeOffset(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), distance, 225);
            LatLng northEast  = SphericalUtil.computeOffset(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), distance, 45);
            builder.include(southWest);
            builder.include(northEast);
            builder.include(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
            pointsAdded = true;
        }

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        // Padding is 20% of the screen width. For example, at 1080 px it is 216, so the bounds fit
        // an 864 px wide area with 216 px padding.
        Double padding = new Double(width * 0.20);
        if(pointsAdded){
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), width-padding.intValue(), height-padding.intValue(), padding.intValue());
            mMap.moveCamera(cu);
        }else{
            AndroidToastUtil.showToast(context, "No Geofence point setup");
        }
    }
}
