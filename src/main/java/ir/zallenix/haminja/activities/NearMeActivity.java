/*
 * Shows organizations of one subcategory as markers on an osmdroid map, together with a marker for
 * the user's position. onCreate asks for location permission and starts the search request at
 * once; the map and the position marker are filled in independently as results arrive. A granted
 * permission leads to getLocation, which either sends the user to the location settings or starts
 * a GPS listener. REQUEST_MAP_CODE tags both the permission request and the settings screen, and
 * the two come back through different callbacks.
 */
package ir.zallenix.haminja.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.common.MyMapView;
import ir.zallenix.haminja.common.OrgInfoWindow;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.DbHelper;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.StateCityModel;
import ir.zallenix.haminja.models.org.OrganizationModel;

import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class NearMeActivity extends BaseActivity {

    /**
     * Shared by the permission request and the settings result; onRequestPermissionsResult and
     * onActivityResult each test for it separately.
     */
    private final int REQUEST_MAP_CODE = 3000;

    private MyMapView map ;

    /**
     * The location source of the last getLocation call, stopped at the first fix or at destroy.
     */
    private MyLocationNewOverlay myLoc;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_near_me);

        // The subcategory to search for; it is sent to the server as "subCategory".
        String subCategory = getIntent().getStringExtra("category");

        if (subCategory == null)
            finish();

        getSupportActionBar().hide();

        map = findViewById(R.id.nearme_map);

        // The reply arrives in onRequestPermissionsResult; only that path starts getLocation.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_MAP_CODE);


        // The search runs whether or not the permission is granted, so organization markers can
        // appear without the user marker.
        loadData(subCategory);

    }

    /**
     * The overlay is never added to the map and serves only as a location source. While GPS is
     * off it opens the settings screen; a return from there calls this method again only once GPS
     * is on. An earlier overlay still listening is stopped first.
     */
    private void getLocation() {

        if (myLoc != null)
            myLoc.disableMyLocation();

        myLoc = new MyLocationNewOverlay(new GpsMyLocationProvider(this),
                map) {
            @Override
            public void onLocationChanged(Location location, IMyLocationProvider source) {
                super.onLocationChanged(location, source);

                // A fix adds the user marker once and stops the listener; a null location puts a
                // marker at a fixed default point instead.
                if (location != null) {

                    GeoPoint user = new GeoPoint(location);

                    addLocationToMap(user, "موقعیت شما");

                    disableMyLocation();

                } else {
                    GeoPoint defaultPoint = new GeoPoint(37.3985043, 57.9322637);
                    addLocationToMap(defaultPoint, "موقعیت پیشفرض");
                }

            }
        };


        LocationManager locationManager = (LocationManager) getSystemService(
                Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!gps)
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_MAP_CODE);
        else {
            myLoc.enableMyLocation();
            // With auto stop on, the provider stops when the overlay is paused.
            myLoc.setEnableAutoStop(true);
        }


    }

    /**
     * Each call adds a new marker and re-centers at zoom 15, so a null location followed by a real
     * fix leaves both markers on the map.
     */
    private void addLocationToMap(GeoPoint location, String title) {

        IMapController map_controller = map.getController();
        map_controller.setZoom(15);

        Marker mLable;

        mLable = new Marker(map);
        mLable.setPosition(location);
        map_controller.setCenter(location);
        mLable.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_person_blue));
        // The anchor (0.5, 1) puts the bottom center of the icon on the point, so the pin's tip
        // marks the spot.
        mLable.setAnchor(0.5f, 1);
        mLable.setDraggable(false);

        mLable.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                // Returning false means the tap is not reported as handled by this listener.
                return false;
            }
        });
        mLable.setTitle(title);
        map.getOverlays().add(mLable);

    }

    private void showOrgOnMap(OrganizationModel org) {
        // The location is "lat,lng", e.g. "37.1,57.2" gives latitude 37.1 and longitude 57.2; a
        // value that is not two numbers throws, and loadData's catch handles it.
        double x = Double.parseDouble(org.getLocation().split(",")[0]);
        double y = Double.parseDouble(org.getLocation().split(",")[1]);
        GeoPoint p = new GeoPoint(x, y);

        Marker mLable = new Marker(map);
        mLable.setPosition(p);
        mLable.setIcon(AppCompatResources.getDrawable(this, R.drawable.ic_location_lable));
        // The bubble shows the organization's details when the marker is tapped.
        OrgInfoWindow infoWindow = new OrgInfoWindow(R.layout.bonuspack_bubble, map);
        infoWindow.setOrg(org);
        mLable.setInfoWindow(infoWindow);

        map.getOverlays().add(mLable);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result, fine location, is checked.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission is granted
            switch (requestCode) {
                case REQUEST_MAP_CODE:
                    getLocation();
                    break;

            }
        } else {
            switch (requestCode) {
                case REQUEST_MAP_CODE:
                    // A denied permission closes the screen; an empty result, as from a cancelled
                    // request, leaves it open with no location lookup.
                    if (grantResults.length > 0 &&
                            grantResults[0] == PackageManager.PERMISSION_DENIED) {

                        finish();

                    }
            }
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case REQUEST_MAP_CODE:
                // Backing out of settings with GPS still off leaves the map without the user.
                if (!((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER))
                    break;

                Toast.makeText(this, "درحال موقعیت یابی...", Toast.LENGTH_SHORT).show();

                getLocation();

                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops GPS updates still running, e.g. when no fix came before the screen closed.
        if (myLoc != null)
            myLoc.disableMyLocation();
    }


    private void loadData(String subcategory) {

        showProgressDialog();

        JsonObject param = new JsonObject();

        param.addProperty("subCategory", subcategory);

        // The city filter is added only when a current city is stored, so without one the search
        // is not limited to a city.
        StateCityModel currentCity = DbHelper.currentCity(this);

        if (currentCity != null)
            param.addProperty("cityId", currentCity.getId());

        RestManager manager = new RestManager();

        manager.getIon(this, "operation/search",
                param.toString())
                .as(new TypeToken<BaseModel<List<OrganizationModel>>>() {
                })
                .setCallback(new FutureCallback<BaseModel<List<OrganizationModel>>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<List<OrganizationModel>> result) {

                        try {

                            if (e != null)
                                throw e;

                            // Results without a location are skipped; if one throws while being
                            // drawn, the markers after it are not added and the error toast shows.
                            for (OrganizationModel m : result.getData()) {

                                if (m.getLocation() != null)
                                    showOrgOnMap(m);

                            }

                            // The dialog is closed on both the success and the failure path.
                            dismissProgressDialog();

                        } catch (Exception ex) {
                            dismissProgressDialog();
                            Toast.makeText(NearMeActivity.this, "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

    }

}
