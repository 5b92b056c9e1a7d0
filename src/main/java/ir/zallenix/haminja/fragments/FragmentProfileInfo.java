/*
 * Fills a read-only profile page for one organization from the model stored in the fragment's
 * arguments. Each optional field (description, mobile, phone, email, site, address, location) is
 * either shown, with its action button wired to an Android intent, or has its whole row hidden
 * when the value is null or empty. A location given as "lat,lng" places a marker on an osmdroid
 * map and enables a button that hands the same point to a navigation app. The model is read once
 * in onViewCreated and the click listeners read it again at tap time through the org field.
 */
package ir.zallenix.haminja.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.common.MyMapView;
import ir.zallenix.haminja.models.org.OrganizationModel;

import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

public class FragmentProfileInfo extends Fragment {


    //region Variables

    private OrganizationModel org;

    //endregion

    public FragmentProfileInfo() {
    }

    public FragmentProfileInfo(OrganizationModel org) {
        // Kept in the arguments, which the framework hands back to a fragment it recreates.
        Bundle args = new Bundle();
        // The model must be Serializable for the Bundle; it comes back as the same type through
        // the cast in onViewCreated.
        args.putSerializable("org", org);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_fragment_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires arguments from the one-argument constructor; with the no-argument one
        // getArguments() returns null and this line throws.
        org = (OrganizationModel) getArguments().getSerializable("org");

        View mobileContainer = view.findViewById(R.id.profile_mobile_container);
        View phoneContainer = view.findViewById(R.id.profile_phone_container);
        View emailContainer = view.findViewById(R.id.profile_email_container);
        View siteContainer = view.findViewById(R.id.profile_site_container);
        View addressContainer = view.findViewById(R.id.profile_address_container);

        View mobile_call = view.findViewById(R.id.profile_mobile_call);
        View mobile_sms = view.findViewById(R.id.profile_mobile_sms);
        View phone_call = view.findViewById(R.id.profile_phone_call);
        View email_send = view.findViewById(R.id.profile_email_send);
        View site_open = view.findViewById(R.id.profile_site_open);


        TextView about = view.findViewById(R.id.profile_about);
        TextView mobile = view.findViewById(R.id.profile_mobile);
        TextView phone = view.findViewById(R.id.profile_phone);
        TextView email = view.findViewById(R.id.profile_email);
        TextView site = view.findViewById(R.id.profile_site);
        TextView address = view.findViewById(R.id.profile_address);


        View mapContainer = view.findViewById(R.id.profile_map_container);
        MyMapView map = view.findViewById(R.id.profile_map);
        View direction = view.findViewById(R.id.profile_direction);


        // An empty or missing description hides only the text view, while the other fields hide
        // their whole container with label and buttons.
        if (notNullOrEmpty(org.getDescription())) {
            about.setText(org.getDescription());
        } else {
            about.setVisibility(View.GONE);
        }

        if (notNullOrEmpty(org.getMobile())) {
            mobile.setText(org.getMobile());
            mobile_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL only opens the dialer with the number filled in, so no call
                    // permission is needed; the number is read again from org on each tap.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", org.getMobile(), null));
                    startActivity(intent);
                }
            });
            mobile_sms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sms scheme with ACTION_SENDTO limits the chooser to messaging apps and
                    // pre-fills the recipient.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", org.getMobile(), null));
                    startActivity(intent);
                }
            });
        } else {
            mobileContainer.setVisibility(View.GONE);
        }

        if (notNullOrEmpty(org.getPhone())) {
            phone.setText(org.getPhone());
            phone_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", org.getPhone(), null));
                    startActivity(intent);
                }
            });
        } else {
            phoneContainer.setVisibility(View.GONE);
        }

        if (notNullOrEmpty(org.getEmail())) {
            email.setText(org.getEmail());
            email_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mailto scheme with ACTION_SENDTO targets email apps only, with the
                    // address as recipient.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", org.getEmail(), null));
                    startActivity(intent);
                }
            });
        } else {
            emailContainer.setVisibility(View.GONE);
        }

        if (notNullOrEmpty(org.getSite())) {
            site.setText(org.getSite());
            site_open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stored text is parsed as-is; a value no installed app can open raises
                    // ActivityNotFoundException, which is turned into a short toast.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(org.getSite()));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException unused) {
                        Toast.makeText(getContext(), "برنامه ای برای باز کردن سایت یافت نشد.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            siteContainer.setVisibility(View.GONE);
        }

        if (notNullOrEmpty(org.getAddress())) {
            address.setText(org.getAddress());
        } else {
            addressContainer.setVisibility(View.GONE);
        }


        // The location is split on its first comma: "35.7,51.4" gives lat 35.7 and lng 51.4. A
        // value without a comma or with a non-numeric part throws here rather than hiding the map.
        if (notNullOrEmpty(org.getLocation())) {
            IMapController mapController = map.getController();
            mapController.setZoom(17);
            Marker marker = new Marker(map);
            final double lat = Double.parseDouble(org.getLocation().split(",")[0]);
            final double lng = Double.parseDouble(org.getLocation().split(",")[1]);
            GeoPoint center = new GeoPoint(lat, lng);
            marker.setPosition(center);
            mapController.setCenter(center);
            // Centre-bottom anchoring puts the tip of the pin image on the point instead of the
            // image's centre.
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            marker.setDraggable(false);
            // The organization name becomes the marker's title.
            marker.setTitle(org.getName());
            map.getOverlays().add(marker);

            direction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // With lat 35.7 and lng 51.4 this builds "geo:35.7,51.4?q=35.7,51.4"; the
                        // q part asks the map app to drop a pin at that point rather than just
                        // centre on it.
                        final String geoUri = "geo:" + lat + "," + lng + "?q=" + lat + "," + lng;
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                        startActivity(intent);
                    } catch (ActivityNotFoundException unused) {
                        // ActivityNotFoundException gets a toast; any other failure is swallowed
                        // and nothing is shown.
                        Toast.makeText(getContext(), "برنامه مسیریاب روی گوشی شما نصب نیست.", Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {

                    }
                }
            });
        } else {
            mapContainer.setVisibility(View.GONE);
        }

    }


    /**
     * Only null and length zero count as empty, so a value of spaces is still shown.
     */
    private boolean notNullOrEmpty(String value) {
        if (value == null || value.length() == 0)
            return false;
        return true;
    }

}
