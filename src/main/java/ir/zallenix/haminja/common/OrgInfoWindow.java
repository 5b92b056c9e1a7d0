package ir.zallenix.haminja.common;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.models.org.OrganizationModel;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

/**
 * Marker bubble for one organization: its name, description, address and logo. Tapping the
 * bubble opens the organization's page and closes the bubble.
 */
public class OrgInfoWindow extends MarkerInfoWindow {

    private OrganizationModel org;

    public OrgInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
        // Replaces the default listener, which only closes the bubble
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    BaseActivity activity = findActivity(mMapView.getContext());
                    if (org != null && activity != null)
                        Constants.showOrgInfoPage(activity, null, org);
                    close();
                }
                return true;
            }
        });
    }

    public void setOrg(OrganizationModel org) {
        this.org = org;
    }

    @Override
    public void onOpen(Object item) {
        super.onOpen(item);
        if (org == null)
            return;
        ((TextView) mView.findViewById(R.id.bubble_title)).setText(org.getName());
        setText((TextView) mView.findViewById(R.id.bubble_description), org.getDescription());
        setText((TextView) mView.findViewById(R.id.bubble_subdescription), org.getAddress());
        ImageView image = mView.findViewById(R.id.bubble_image);
        if (org.getLogo() != null && org.getLogo().getUrl() != null) {
            image.setVisibility(View.VISIBLE);
            Glide.with(image).load(org.getLogo().getUrl()).centerCrop().into(image);
        } else {
            image.setVisibility(View.GONE);
        }
    }

    private void setText(TextView view, String text) {
        if (text == null || text.length() == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    private static BaseActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof BaseActivity)
                return (BaseActivity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
