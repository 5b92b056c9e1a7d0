/*
 * Runs a form that either creates an address or edits the AddressModel passed in the starting
 * intent, with state and city pickers and an osmdroid map marker for the location. Field values,
 * the chosen city id and the marker position are gathered in the shared saveParams object and
 * orgLocation string, which the save button sends to the store or edit endpoint. The state list
 * loads on create, and its preselected entry triggers the city load; picking a state in its list
 * dialog reloads the cities. The current-location button asks for permission, opens the GPS
 * settings screen if GPS is off, and only then lets the location overlay deliver a fix to
 * addLocationToMap.
 */
package ir.zallenix.haminja.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.adapers.StateCityAdapter;
import ir.zallenix.haminja.common.ClickableTextView;
import ir.zallenix.haminja.common.MyMapView;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.fragments.FragmentList;
import ir.zallenix.haminja.models.AddressModel;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.ZallenixBaseModel;
import ir.zallenix.haminja.models.StateCityModel;

import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Picks from the state and city list dialogs come back through onSelectedData, keyed by the tag
 * each dialog was shown with.
 */
public class AddAddressActivity extends BaseActivity implements FragmentList.ISelectedData {
    private ClickableTextView states, cities;
    private AutoCompleteTextView title;
    private EditText detail, postalCode;
    private ActionProcessButton save;
    private MyMapView map;
    private AddressModel address;
    /**
     * True only when an AddressModel extra was passed. It decides between updateAddress and
     * addAddress, and whether loading cities may write cityId.
     */
    private boolean isEditMode;
    /**
     * One code serves both the permission request and the settings screen, so
     * onRequestPermissionsResult and onActivityResult each check it.
     */
    private final int REQUEST_MAP_CODE = 3000;

    /**
     * Kept for the life of the screen: cityId is written by getCities or onSelectedData, and the
     * text fields on every save click, so a second save overwrites the same keys.
     */
    private JsonObject saveParams = new JsonObject();
    private FragmentList stateDialog, citiesDialog;
    /**
     * Marker position as "lat,lng", or null when no marker is placed. Gson's addProperty stores a
     * null string as JSON null in the location field.
     */
    private String orgLocation;
    private View removeLocation;
    /**
     * The location source of the last getLocation call; it stops listening at the first fix or
     * when the screen is destroyed.
     */
    private MyLocationNewOverlay myLocationOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);
        // Null when the screen is opened to add a new address.
        address = (AddressModel) getIntent().getSerializableExtra(AddressModel.class.getName());
        isEditMode = address != null;

        title = findViewById(R.id.add_address_title);
        detail = findViewById(R.id.add_address_detail);
        postalCode = findViewById(R.id.add_address_postalCode);
        states = findViewById(R.id.add_address_state);
        cities = findViewById(R.id.add_address_city);
        map = findViewById(R.id.add_address_map);
        removeLocation = findViewById(R.id.address_add_location_remove);
        save = findViewById(R.id.add_address_save);

        String[] titles = getResources().getStringArray(R.array.address_title);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, titles);
        title.setThreshold(1);//will start working from first character
        title.setAdapter(adapter);//setting the adapter data into the AutoCompleteTextView
        // Hidden until addLocationToMap places a marker and shows it.
        removeLocation.setVisibility(View.GONE);
        removeLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing every overlay removes the marker. Nulling orgLocation makes the next
                // save send a null location.
                map.getOverlays().clear();
                orgLocation = null;
                removeLocation.setVisibility(View.GONE);
            }
        });
        if (isEditMode) {
            title.setText(address.getTitle());
            postalCode.setText(address.getPostalCode());
            detail.setText(address.getAddress());
            if (address.getLocation() != null) {
                // The stored value is "lat,lng". For example, "10.5,20.25" parses to latitude 10.5
                // and longitude 20.25. A value without a comma or with a non-numeric part throws
                // here.
                String[] location = address.getLocation().split(",");
                // This also sets orgLocation, so saving without touching the map keeps the stored
                // point.
                addLocationToMap(new GeoPoint(Double.parseDouble(location[0]), Double.parseDouble(location[1])), address.getTitle());
            }
        }
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress 1 shows the busy state; the finally block in each save callback resets
                // it to 0.
                save.setProgress(1);
                saveParams.addProperty("title", title.getText().toString());
                saveParams.addProperty("address", detail.getText().toString());
                saveParams.addProperty("postalCode", postalCode.getText().toString());
                saveParams.addProperty("location", orgLocation);

                if (isEditMode) {
                    // The id is sent only when editing. In edit mode cityId is present only if the
                    // user picked a city from the dialog.
                    saveParams.addProperty("id", address.getId());
                    updateAddress();
                } else {
                    addAddress();
                }
            }
        });
        findViewById(R.id.address_add_location_current)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The outcome arrives in onRequestPermissionsResult under
                        // REQUEST_MAP_CODE.
                        ActivityCompat.requestPermissions(AddAddressActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                REQUEST_MAP_CODE);
                    }
                });
        findViewById(R.id.address_add_location_add)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The marker goes at the current map centre, so the user pans the map
                        // first and then taps.
                        map.getController().setZoom(15);
                        GeoPoint p = new GeoPoint(map.getMapCenter().getLatitude(), map.getMapCenter().getLongitude());
                        addLocationToMap(p, "موقعیت انتخابی ");
                    }
                });
        // Asynchronous: both dialogs stay null until their lists arrive, and the click handlers
        // below ignore taps until then.
        getStates();

        states.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stateDialog != null)
                    stateDialog.showNow(getSupportFragmentManager(), "state");
            }
        });
        cities.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (citiesDialog != null)
                    citiesDialog.showNow(getSupportFragmentManager(), "city");
            }
        });
    }

    void getStates() {
        // The body is fixed at id 1.
        String params = "{\"id\":1}";
        new RestManager().getZallenixIon(this, "general/states/g", params, null)
                .as(new TypeToken<ZallenixBaseModel<List<StateCityModel>>>() {
                })
                .setCallback(new FutureCallback<ZallenixBaseModel<List<StateCityModel>>>() {
                    @Override
                    public void onCompleted(Exception e, ZallenixBaseModel<List<StateCityModel>> result) {
                        try {
                            // Rethrowing sends network and parse failures to the catch, which only
                            // logs them. The state dialog then stays null and the picker does
                            // nothing.
                            if (e != null) {
                                throw e;

                            }
                            // An empty list leaves stateDialog null.
                            if (result.getData().size() > 0) {
                                StateCityAdapter adapter = new StateCityAdapter(AddAddressActivity.this, R.layout.spinner_item, result.getData());
                                stateDialog = new FragmentList(AddAddressActivity.this, adapter);
                                for (StateCityModel model : result.getData()
                                ) {
                                    // Only the entry with id 11 is preselected and has its cities
                                    // loaded. If it is absent, the state label stays empty and no
                                    // cities load until the user picks a state.
                                    if (model.getId() == 11) {
                                        states.setText(model.getName());
                                        getCities(model.getId());
                                    }
                                }

                            }
                        } catch (Exception Ex) {
                            Ex.printStackTrace();
                        }
                    }
                });
    }

    void getCities(int stateId) {

        // Built by concatenation: stateId 11 gives {"id":11}.
        String params = "{\"id\":" + stateId + "}";
        new RestManager().getZallenixIon(this, "general/cities/g", params, null)
                .as(new TypeToken<ZallenixBaseModel<List<StateCityModel>>>() {
                })
                .setCallback(new FutureCallback<ZallenixBaseModel<List<StateCityModel>>>() {
                    @Override
                    public void onCompleted(Exception e, ZallenixBaseModel<List<StateCityModel>> result) {
                        try {
                            if (e != null) {
                                throw e;

                            }
                            if (result.getData().size() > 0) {
                                StateCityAdapter adapter = new StateCityAdapter(AddAddressActivity.this, R.layout.spinner_item, result.getData());
                                citiesDialog = new FragmentList(AddAddressActivity.this, adapter);
                                // The entry with id 128 is preferred. When it is missing, the
                                // first entry is used, so a list [5, 7] shows city 5.
                                boolean isTehran = false;
                                for (StateCityModel model : result.getData()
                                ) {
                                    if (model.getId() == 128) {
                                        cities.setText(model.getName());
                                        // When editing, the default city only changes the label.
                                        // cityId is sent only after an explicit pick in
                                        // onSelectedData.
                                        if (!isEditMode)
                                            saveParams.addProperty("cityId", model.getId());
                                        isTehran = true;
                                        break;
                                    }
                                }
                                if (!isTehran) {
                                    StateCityModel model = result.getData().get(0);
                                    cities.setText(model.getName());
                                    if (!isEditMode)
                                        saveParams.addProperty("cityId", model.getId());
                                }


                            }
                        } catch (Exception Ex) {
                            Ex.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onSelectedData(String tag, Object data) {
        switch (tag) {
            case "state":
                StateCityModel model = (StateCityModel) data;
                // Reloading cities replaces citiesDialog and resets the city label, and in add
                // mode cityId, to the new list's default.
                getCities(model.getId());
                states.setText(model.getName());
                break;
            case "city":
                StateCityModel cityModel = (StateCityModel) data;
                cities.setText(cityModel.getName());
                // An explicit pick sets cityId in both add and edit mode.
                saveParams.addProperty("cityId", cityModel.getId());

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result, the fine-location permission, is checked.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_MAP_CODE) {
                getLocation();
            }
        } else {
            // On denial, a fixed default point is placed so that a location is still set. An empty
            // result array, as from a cancelled request, does nothing.
            if (requestCode == REQUEST_MAP_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
                addLocationToMap(new GeoPoint(37.3985043, 57.9322637), "موقعیت پیشفرض");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A return from the settings screen retries only once GPS is on, so backing out leaves the
        // form as it was.
        if (requestCode == REQUEST_MAP_CODE && ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(AddAddressActivity.this, "درحال موقعیت یابی...", Toast.LENGTH_SHORT).show();
            getLocation();
        }
    }

    private void getLocation() {
        // The first non-null fix places the marker and stops updates. A null fix places the fixed
        // default point and keeps listening. An earlier request still listening is stopped first.
        if (myLocationOverlay != null)
            myLocationOverlay.disableMyLocation();
        // The overlay is never added to the map's overlays; it only delivers fixes through
        // onLocationChanged.
        myLocationOverlay = new MyLocationNewOverlay(
                new GpsMyLocationProvider(this), map) {
            @Override
            public void onLocationChanged(Location location, IMyLocationProvider source) {
                super.onLocationChanged(location, source);
                if (location != null) {
                    GeoPoint p = new GeoPoint(location);
                    addLocationToMap(p, "موقعیت شما");
                    // Stopping after the first fix keeps later fixes from moving the marker away
                    // from where the user drags it.
                    this.disableMyLocation();
                } else {
                    GeoPoint p = new GeoPoint(37.3985043, 57.9322637);
                    addLocationToMap(p, "موقعیت پیشفرض");
                }

            }
        };
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the overlay is created but not enabled; onActivityResult calls getLocation
        // again after the settings screen returns.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_MAP_CODE);
        } else {
            myLocationOverlay.enableMyLocation();
            myLocationOverlay.setEnableAutoStop(true);
        }
    }

    /**
     * Places the map's only marker. It updates orgLocation, zooms to 15, centres on the point and
     * shows the remove button. The marker is draggable, and each drag end rewrites orgLocation.
     */
    private void addLocationToMap(GeoPoint p, String title) {
        final IMapController mapController = map.getController();
        // Formed with Double's string form, so latitude 10.5 and longitude 20.25 give
        // "10.5,20.25", the same format the edit-mode parser splits.
        orgLocation = p.getLatitude() + "," + p.getLongitude();
        mapController.setZoom(15);
        final Marker startMarker = new Marker(map);
        startMarker.setPosition(p);
        mapController.setCenter(p);
        // A bottom-centre anchor puts the pin's tip on the point rather than its middle.
        startMarker.setAnchor(0.5f, 1.0f);
        startMarker.setDraggable(true);
        startMarker.setTitle(title);
        startMarker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // Dropping the marker is the only way a dragged position reaches the saved
                // location.
                orgLocation = marker.getPosition().getLatitude() + "," + marker.getPosition().getLongitude();
                startMarker.setTitle("موقعیت شما");
            }

            @Override
            public void onMarkerDragStart(Marker marker) {

            }
        });
        // Clearing first keeps exactly one marker on the map; it also drops any other overlay.
        map.getOverlays().clear();
        map.getOverlays().add(startMarker);

        removeLocation.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // osmdroid's map view needs the activity's pause and resume forwarded to it.
        if (map != null)
            map.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (map != null)
            map.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a request still waiting for a fix, so it cannot call addLocationToMap after the
        // screen is gone.
        if (myLocationOverlay != null)
            myLocationOverlay.disableMyLocation();
    }

    void addAddress() {
        showProgressDialog();
        // Status 0 means success: the saved address goes back to the caller with RESULT_OK and the
        // screen closes. Any other status, or a failed request, shows a message and keeps the form
        // open. The finally block always resets the button and dismisses the progress dialog.
        new RestManager().getMarketIon(this, "user/address/store", saveParams.toString())
                .as(new TypeToken<BaseModel<AddressModel>>() {
                })
                .setCallback(new FutureCallback<BaseModel<AddressModel>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<AddressModel> result) {
                        try {
                            if (e != null) {
                                throw e;
                            }
                            if (result.getStatus() == 0) {
                                Intent intent = new Intent();
                                intent.putExtra(AddressModel.class.getName(), result.getData());
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else {
                                Toast.makeText(AddAddressActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception Ex) {
                            Toast.makeText(AddAddressActivity.this, "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                        } finally {
                            save.setProgress(0);
                            dismissProgressDialog();
                        }
                    }
                });

    }

    /**
     * Same result handling as addAddress, but it posts to the edit endpoint with the id that the
     * save click added.
     */
    void updateAddress() {
        showProgressDialog();
        new RestManager().getMarketIon(this, "user/address/edit", saveParams.toString())
                .as(new TypeToken<BaseModel<AddressModel>>() {
                })
                .setCallback(new FutureCallback<BaseModel<AddressModel>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<AddressModel> result) {
                        try {
                            if (e != null) {
                                throw e;
                            }
                            if (result.getStatus() == 0) {
                                Intent intent = new Intent();
                                intent.putExtra(AddressModel.class.getName(), result.getData());
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else {
                                Toast.makeText(AddAddressActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception Ex) {
                            Toast.makeText(AddAddressActivity.this, "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                        } finally {
                            save.setProgress(0);
                            dismissProgressDialog();
                        }
                    }
                });

    }

}
