/*
 * Collects one step of a business-creation stepper: contact fields, address, an optional map
 * location, a city and a sub-category. On "next" it writes them into the hosting
 * AddBusinessActivity's saveParams and moves the stepper to item 3. State, city and sub-category
 * lists load asynchronously, and their callbacks build FragmentList pickers whose choices come
 * back through onSelectedData; choosing a state starts a new city fetch. The map holds at most one
 * draggable marker, placed at the map centre, the first GPS fix or a fixed default point, and its
 * coordinates are kept in orgLocation as "lat,lng". The location flow asks for permission, then
 * opens GPS settings if GPS is off, then enables the location overlay.
 */
package ir.zallenix.haminja.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.AddBusinessActivity;
import ir.zallenix.haminja.adapers.StateCityAdapter;
import ir.zallenix.haminja.adapers.SubCategoryAdapter;
import ir.zallenix.haminja.common.ClickableTextView;
import ir.zallenix.haminja.common.MyMapView;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.ZallenixBaseModel;
import ir.zallenix.haminja.models.StateCityModel;

import java.util.List;
import java.util.regex.Pattern;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Implements FragmentList.ISelectedData so the three picker dialogs can report the chosen item
 * back through onSelectedData.
 */
public class FragmentAddBusinessInfo2 extends Fragment implements FragmentList.ISelectedData{

    private EditText mobile,phone,address,about,email,site;
    private AddBusinessActivity activity;
    private MyMapView map;
    /**
     * One request code serves both the permission request and the GPS settings screen, so
     * onRequestPermissionsResult and onActivityResult each recognise their own reply by it.
     */
    private   final int REQUEST_MAP_CODE = 3000;
    /**
     * Null means no location chosen, and "location" is then removed from saveParams on next. It is
     * set by addLocationToMap and by marker drag end, and cleared by the remove button.
     */
    private String orgLocation;
    private ClickableTextView states,cities,subCategories;
    /**
     * Each dialog stays null until its list arrives, and the matching click handler ignores taps
     * until then.
     */
    private FragmentList stateDialog,citiesDialog,subCategoryDialog;
    private View removeLocation;
    private MyLocationNewOverlay myLocationOverlay;
    /**
     * The state id most recently passed to getCities, used to drop city replies for states that
     * are no longer selected.
     */
    private int lastStateId;


    @Override
    public void onPause() {
        super.onPause();
        // The null check covers lifecycle calls that arrive while no view has been built yet.
        if(map!=null)
            map.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(map!=null)
            map.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops GPS updates from the last overlay built by getLocation so they don't run after the
        // view is gone.
        if(myLocationOverlay!=null)
            myLocationOverlay.disableMyLocation();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.activity_add_business_info2,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast throws ClassCastException if the host is any other activity. Every later use of
        // saveParams and stepper depends on it.
        activity=(AddBusinessActivity)getActivity();
        // Validation runs top to bottom. The first failing field gets focus and an error, then the
        // click returns, so saveParams is untouched until every check passes.
        view.findViewById(R.id.add_org_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //convert to en digit
                mobile.setText(activity.convertFa2EnDigit(mobile.getText().toString()));
                //validate mobile
                String mobileNum = mobile.getText().toString();
                // Mobile is optional. The text is first rewritten with English digits so the
                // activity's pattern also matches numbers typed with Persian digits, and the
                // pattern is compiled again on every click.
                if(mobile.length()>0&&!Pattern.compile(activity.mobilePattern).matcher(mobileNum).matches()) {
                    mobile.requestFocus();
                    mobile.setError("شماره موبایل معتبر نیست");
                    return;
                }

                //convert to en digit
                phone.setText(activity.convertFa2EnDigit(phone.getText().toString()));
                //validate phone
                String phoneNum = phone.getText().toString();
                if(phone.length()>0&&!Pattern.compile(activity.phonePattern).matcher(phoneNum).matches()) {
                    phone.requestFocus();
                    phone.setError("شماره تلفن معتبر نیست");
                    return;
                }
                //validate phone and mobile
                if(mobile.length()==0&&phone.length()==0){
                    mobile.setError("موبایل یا تلفن را وارد کنید");
                    mobile.requestFocus();
                    return;
                }

                // Email and website are optional and are checked only with Android's built-in
                // Patterns matchers.
                if(email.length()>0&&!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()){
                    email.requestFocus();
                    email.setError("آدرس ایمیل معتبر نیست");
                    return;
                }

                if(site.length()>0&&!Patterns.WEB_URL.matcher(site.getText().toString()).matches()){
                    site.requestFocus();
                    site.setError("آدرس وب سایت معتبر نیست");
                    return;
                }

                String aboutTxt=about.getText().toString().trim();
                // About is optional, but once given its trimmed length must be at least 10. For
                // example, a trimmed length of 3 is rejected and 0 is accepted.
                if(aboutTxt.length()>0&&aboutTxt.length()<10){
                    about.setError("حداقل 10 حرف وارد کنید");
                    about.requestFocus();
                    return;
                }
                // Address is required, with at least 5 characters after trimming. The untrimmed
                // text is what gets saved.
                if(address.getText().toString().trim().length()<5){
                    address.requestFocus();
                    address.setError("حداقل 5 حرف وارد کنید");
                    return;
               }
                activity.saveParams.addProperty("address",address.getText().toString());

                // Each optional value is added when present and removed when empty, so a value
                // saved on an earlier pass through this step doesn't remain after the user clears
                // it.
                if(mobile.getText().length()>0)
                    activity.saveParams.addProperty("mobile",mobile.getText().toString());
                else
                    activity.saveParams.remove("mobile");

                if(phone.getText().length()>0)
                    activity.saveParams.addProperty("phone",phone.getText().toString());
                else
                    activity.saveParams.remove("phone");

                if(email.getText().length()>0)
                    activity.saveParams.addProperty("email",email.getText().toString());
                else
                    activity.saveParams.remove("email");

                if(site.getText().length()>0)
                    activity.saveParams.addProperty("website",site.getText().toString());
                else
                    activity.saveParams.remove("website");

                if(about.getText().length()>0)
                    activity.saveParams.addProperty("about",about.getText().toString());
                else
                    activity.saveParams.remove("about");

                if(orgLocation!=null)
                    activity.saveParams.addProperty("location",orgLocation);
                else
                    activity.saveParams.remove("location");
                // Reached only after all checks pass and all values are written.
                activity.stepper.setCurrentItem(3);
            }
        });
        // These views are looked up after the next listener is attached, but before any click can
        // run it.
        mobile = view.findViewById(R.id.add_org_mobile);
        phone = view.findViewById(R.id.add_org_phone);
        email = view.findViewById(R.id.add_org_email);
        site = view.findViewById(R.id.add_org_website);
        address= view.findViewById(R.id.add_org_address);
        about= view.findViewById(R.id.add_org_about);
        map= view.findViewById(R.id.org_add_map);
        states= view.findViewById(R.id.add_org_state);
        cities= view.findViewById(R.id.add_org_city);
        subCategories= view.findViewById(R.id.add_org_subcategory);
        view.findViewById(R.id.org_add_location_current).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The outcome arrives in onRequestPermissionsResult under REQUEST_MAP_CODE.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION ,Manifest.permission.ACCESS_COARSE_LOCATION },REQUEST_MAP_CODE);
            }
        });
        view.findViewById(R.id.org_add_location_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                map.getController().setZoom(15);
                // Uses whatever point is currently at the map centre, so the user pans the map and
                // then taps to drop the marker there.
                GeoPoint point =new GeoPoint(map.getMapCenter().getLatitude(),map.getMapCenter().getLongitude());
                addLocationToMap(point, "موقعیت انتخابی ");
            }
        });
        removeLocation = view.findViewById(R.id.org_add_location_remove);
        removeLocation.setVisibility(View.GONE);
        removeLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears every overlay, not only the marker. With orgLocation null, "location" is
                // removed from saveParams on the next save.
                map.getOverlays().clear();
                orgLocation=null;
                removeLocation.setVisibility(View.GONE);
            }
        });

        // Both lists are fetched on each view creation, and their callbacks fill the pickers
        // later.
        getStates();
        getSubCategories();
        states.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(stateDialog!=null)
                    stateDialog.showNow(getChildFragmentManager(),"state");
            }
        });
        cities.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(citiesDialog!=null)
                    citiesDialog.showNow(getChildFragmentManager(),"city");
            }
        });
        subCategories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(subCategoryDialog!=null)
                    subCategoryDialog.showNow(getChildFragmentManager(),"subCategory");
            }
        });
    }

    /**
     * Sends {"id":1} to general/states/g and builds the state picker from the reply.
     */
    void getStates(){
        new RestManager().getZallenixIon(getContext(),"general/states/g","{\"id\":1}",null)
                .as(new TypeToken<ZallenixBaseModel<List<StateCityModel>>>(){})
                .setCallback(new FutureCallback<ZallenixBaseModel<List<StateCityModel>>>() {
                    @Override
                    public void onCompleted(Exception e, ZallenixBaseModel<List<StateCityModel>> response) {
                        try {
                            // Any failure, including a null response, is printed and shown; the
                            // state field keeps its previous text and the dialog stays null.
                            if (e != null)
                                throw e;
                            // A non-empty list builds the picker. The state with id 11, if
                            // present, is preselected and its cities fetched; without it the field
                            // keeps its text and no city fetch starts. An empty list leaves
                            // stateDialog null.
                            if (response.getData().size() > 0) {
                                StateCityAdapter adapter=new StateCityAdapter(getContext(),R.layout.spinner_item,response.getData());
                                // The same fragment is passed as the selection callback, so picks
                                // return through onSelectedData with the key "state".
                                stateDialog=new FragmentList(FragmentAddBusinessInfo2.this,adapter);
                                for (StateCityModel state : response.getData()) {
                                    if (state.getId() == 11) {
                                        states.setText(state.getName());
                                        getCities(state.getId());
                                    }
                                }

                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(activity, "خطا در دریافت استان ها", Toast.LENGTH_SHORT).show();
                        }
                    }

                });
    }

    void getCities(int stateId){
        // The body is built by concatenation; stateId 11 gives {"id":11}. Only the last asked
        // state's reply is used.
        lastStateId = stateId;
        new RestManager().getZallenixIon(getContext(),"general/cities/g","{\"id\":" + stateId + "}",null)
                .as(new TypeToken<ZallenixBaseModel<List<StateCityModel>>>(){})
                .setCallback(new FutureCallback<ZallenixBaseModel<List<StateCityModel>>>() {
                    @Override
                    public void onCompleted(Exception e, ZallenixBaseModel<List<StateCityModel>> response) {
                        try {
                            if (e != null)
                                throw e;
                            // Drops stale replies. If the user picks state A and then B, and A's
                            // reply arrives last, stateId is A while lastStateId is B, so A's
                            // cities never replace B's.
                            if (stateId != lastStateId)
                                return;
                            // City id 128 is preselected if the reply contains it, otherwise the
                            // first city is. Either way its id is written to cityId at once. An
                            // empty list leaves the previous citiesDialog and cityId in place.
                            if (response.getData().size() > 0) {
                                StateCityAdapter adapter=new StateCityAdapter(getContext(),R.layout.spinner_item,response.getData());
                                citiesDialog=new FragmentList(FragmentAddBusinessInfo2.this,adapter);
                                boolean isFinded=false;
                                for (StateCityModel city:response.getData()) {
                                    if(city.getId()==128){
                                        isFinded=true;
                                        cities.setText(city.getName());
                                        activity.saveParams.addProperty("cityId",city.getId());
                                        break;
                                    }
                                }
                                if(!isFinded){
                                    StateCityModel city=response.getData().get(0);
                                    cities.setText(city.getName());
                                    activity.saveParams.addProperty("cityId",city.getId());
                                }

                            }
                        } catch (Exception ex) {
                            // City errors are only printed, with no toast, unlike state errors.
                            ex.printStackTrace();
                        }
                    }

                });
    }
    /**
     * RestManager.getSubCategories is called off the main thread, and the activity is passed as
     * its Context.
     */
    void getSubCategories(){
        new GetSubcategories().execute(getActivity());
    }
    //Get Subcategories
    private class GetSubcategories extends AsyncTask<Object,Void,List<String>>{
        @Override
        protected List<String> doInBackground(Object[] objects) {
            return  RestManager.getSubCategories((Context) objects[0]);
        }

        @Override
        protected void onPostExecute(List<String> list) {
            // A null or empty result leaves subCategoryDialog null and saves no subCategory.
            // Otherwise the last element is preselected and saved; for example, ["a","b","c"]
            // gives "c".
            if(list!=null&&list.size()>0){
                SubCategoryAdapter adapter=new SubCategoryAdapter(subCategories.getContext(),R.layout.spinner_item,list);
                subCategoryDialog=new FragmentList(FragmentAddBusinessInfo2.this,adapter);
                String last = list.get(list.size()-1);
                subCategories.setText(last);
                activity.saveParams.addProperty("subCategory",last);
            }
        }

    }

    @Override
    public void onSelectedData(String key, Object data) {
        // The keys match the tags each dialog is shown under. Any other key is ignored.
        switch (key){
            case "state":
                StateCityModel sModel=(StateCityModel)data;
                // The city fetch starts before the state text changes. The city field and cityId
                // keep the previous state's city until the new reply picks one.
                getCities(sModel.getId());
                states.setText(sModel.getName());
                break;
            case "city":
                StateCityModel cModel=(StateCityModel)data;
                cities.setText(cModel.getName());
                // The city id is saved as soon as it is picked, not on next.
                activity.saveParams.addProperty("cityId",cModel.getId());
                break;
            case "subCategory":
                // Only the sub-category's string form is stored.
                activity.saveParams.addProperty("subCategory",data.toString());
                subCategories.setText(data.toString());
                break;
        }
    }

    //------------------------------------------------------MAP METHODS AND VARS---------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
         // Only the first result is checked, and it belongs to the fine-location permission
         // requested first. A grant starts getLocation.
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            if(requestCode==REQUEST_MAP_CODE) {
                getLocation();
            }
        }
         else  if(requestCode==REQUEST_MAP_CODE&&grantResults.length > 0&&grantResults[0] == PackageManager.PERMISSION_DENIED){
            // On denial the marker goes to a fixed default point, so the step still gets a
            // location.
            GeoPoint point =new GeoPoint(37.3985043,57.9322637);
            addLocationToMap(point, "موقعیت پیشفرض");
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored and getLocation runs again. If GPS is still off, the default point
        // is placed instead of opening the settings screen again.
        if(requestCode==REQUEST_MAP_CODE){
            if(!((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)){
                addLocationToMap(new GeoPoint(37.3985043,57.9322637), "موقعیت پیشفرض");
                return;
            }
            // Reached only when the GPS provider is on after returning from the settings screen.
            Toast.makeText(activity, "درحال موقعیت یابی...", Toast.LENGTH_SHORT).show();
            getLocation();
        }
    }

    private void getLocation(){
            // The first non-null fix places the marker and stops updates, so later fixes do not
            // move a marker the user has dragged. A null fix places the default point instead.
            // An earlier tap's updates stop here, and the last tap's stop when the view goes.
            if(myLocationOverlay!=null)
                myLocationOverlay.disableMyLocation();
            myLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(getContext()), map) {
                @Override
                public void onLocationChanged(Location location, IMyLocationProvider source) {
                    super.onLocationChanged(location, source);
                    if(location!=null){
                        GeoPoint point =new GeoPoint(location);
                        addLocationToMap(point, "موقعیت شما");
                        disableMyLocation();
                    }else{
                        GeoPoint point =new GeoPoint(37.3985043,57.9322637);
                        addLocationToMap(point, "موقعیت پیشفرض");
                    }
                }
            };

        // The overlay is built before the GPS check. If GPS is off it stays disabled, and
        // onActivityResult later calls getLocation again, which disables it and builds a new one.
        LocationManager locationManager = (LocationManager) activity.getSystemService( Context.LOCATION_SERVICE );

        if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            // The settings result comes back in onActivityResult with REQUEST_MAP_CODE.
            startActivityForResult(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ), REQUEST_MAP_CODE);

        } else {
            myLocationOverlay.enableMyLocation();
            // Auto-stop lets the overlay stop its location provider by itself when the map is
            // detached.
            myLocationOverlay.setEnableAutoStop(true);
        }
    }

    /**
     * Centres the map at zoom 15 on the point and replaces any existing marker with a new
     * draggable one. The position is saved as plain double concatenation, so latitude 37.5 and
     * longitude 57.25 become "37.5,57.25".
     */
    private void addLocationToMap(GeoPoint startPoint,String markerTitle){
        final IMapController mapController = map.getController();
        orgLocation=startPoint.getLatitude()+","+startPoint.getLongitude();
        mapController.setZoom(15);
        Marker startMarker = new Marker(map);
        startMarker.setPosition(startPoint);

        mapController.setCenter(startPoint);
        // Bottom-centre anchoring puts the pin's tip, not its middle, on the coordinates.
        startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        startMarker.setDraggable(true);
        startMarker.setTitle(markerTitle);
        startMarker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // Dragging is the only way to refine a placed point. The new position replaces
                // orgLocation in the same "lat,lng" form.
                orgLocation=marker.getPosition().getLatitude()+","+marker.getPosition().getLongitude();
                startMarker.setTitle("موقعیت شما");
            }

            @Override
            public void onMarkerDragStart(Marker marker) {

            }
        });
        // Clearing first keeps at most one marker, so orgLocation always matches the only visible
        // pin.
        map.getOverlays().clear();
        map.getOverlays().add(startMarker);
        // Shows the remove button only while a marker exists; the remove handler hides it again.
        removeLocation.setVisibility(View.VISIBLE);
    }
}
