/*
 * Checks the near-me map screen: markers for a category's businesses, tappable info bubbles, the
 * user's own marker, and the branches for a missing category, a refused permission and GPS
 * switched off. Each run signs in, grants both location permissions, sets the shadow GPS provider
 * on or off, and then delivers the permission result by hand. The business rows come from
 * Servers.db, which a test extends before the screen loads. Markers are read back from the map's
 * overlay list, and location fixes are simulated on the shadow LocationManager.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Set;
import java.util.TreeSet;
import java.util.List;
import java.util.stream.Collectors;

import ir.zallenix.haminja.activities.NearMeActivity;
import ir.zallenix.haminja.activities.OrgProfileActivity;
import ir.zallenix.haminja.common.OrgInfoWindow;
import ir.zallenix.haminja.models.org.OrganizationModel;
import stubs.Servers;

public class NearMeTest extends AppTestBase {
    /**
     * Used both for grantPermissions and for the simulated permission result, so the two always
     * list the same permissions in the same order.
     */
    private static final String[] PERMS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Sends request code 3000 with the same answer for both permissions, so the activity's
     * permission-result branch runs even though the permissions were already granted on the
     * application. With PERMISSION_DENIED the screen closes.
     */
    private static NearMeActivity open(Intent intent, int answer, boolean gps) {
        signIn();
        shadowOf((Application) app()).grantPermissions(PERMS);
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        NearMeActivity near = Robolectric.buildActivity(NearMeActivity.class, intent).setup().get();
        near.onRequestPermissionsResult(3000, PERMS, new int[]{answer, answer});
        return near;
    }

    /**
     * Keeps only Marker overlays, in overlay order, so an index here follows the order in which
     * the screen added its markers.
     */
    private static List<Marker> markers(NearMeActivity near) {
        MapView map = near.findViewById(R.id.nearme_map);
        return map.getOverlays().stream().filter(o -> o instanceof Marker).map(o -> (Marker) o).collect(Collectors.toList());
    }

    /** Guards the map: the category's businesses with a location as markers with bubbles, and the user's place. */
    @Test
    public void nearMeShowsBusinessesAndUser() {
        // Copies the org at index 1 so that the new row keeps its category. deepCopy leaves the
        // stored row untouched, and the new id and location make it a separate marker.
        JsonObject cafe = Servers.db.getAsJsonArray("orgs").get(1).getAsJsonObject().deepCopy();
        cafe.addProperty("id", 20);
        cafe.addProperty("name", "کافه بام");
        cafe.addProperty("location", "35.7000,51.4000");
        Servers.db.getAsJsonArray("orgs").add(cafe);
        // A copy with no "location" must not become a marker, so only the existing business and id
        // 20 count toward the two expected markers.
        JsonObject nowhere = cafe.deepCopy();
        nowhere.addProperty("id", 21);
        nowhere.remove("location");
        Servers.db.getAsJsonArray("orgs").add(nowhere);
        NearMeActivity near = open(new Intent().putExtra("category", "کافی شاپ"), PackageManager.PERMISSION_GRANTED, true);
        waitFor(() -> markers(near).size() == 2);
        // A TreeSet makes the check independent of marker order, because Set equality compares
        // contents only.
        Set<String> bubbles = new TreeSet<>();
        for (Marker m : markers(near)) {
            m.showInfoWindow();
            bubbles.add(((TextView) m.getInfoWindow().getView().findViewById(R.id.bubble_title)).getText().toString());
        }
        assertEquals(Set.of("کافه نارنج", "کافه بام"), bubbles);
        // Marker 1 belongs to id 20, as the profile extra checked below shows.
        OrgInfoWindow bubble = (OrgInfoWindow) markers(near).get(1).getInfoWindow();
        long t = SystemClock.uptimeMillis();
        // A bare ACTION_UP at (1,1) on the bubble's view is enough to open the business page with
        // the org passed under "org".
        bubble.getView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent page = shadowOf(near).getNextStartedActivity();
        assertEquals(OrgProfileActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(20, ((OrganizationModel) page.getSerializableExtra("org")).getId());
        // The fix is given a time and an accuracy before it is fed to the GPS provider. The user's
        // marker is expected last, as the third overlay marker.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.75);
        here.setLongitude(51.42);
        here.setTime(System.currentTimeMillis());
        here.setAccuracy(5);
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(here);
        waitFor(() -> markers(near).size() == 3);
        Marker user = markers(near).get(2);
        assertEquals("موقعیت شما", user.getTitle());
        assertEquals(35.75, user.getPosition().getLatitude(), 1e-6);
    }

    /** Guards the near-me branches: no category, a refused permission, and GPS off sending to settings. */
    @Test
    public void nearMeBranches() {
        // In order: no category closes the screen, a refused permission closes it, and GPS off
        // keeps it open and starts the location-settings page.
        assertTrue(open(new Intent(), PackageManager.PERMISSION_GRANTED, true).isFinishing());
        assertTrue(open(new Intent().putExtra("category", "کافی شاپ"), PackageManager.PERMISSION_DENIED, true).isFinishing());
        NearMeActivity near = open(new Intent().putExtra("category", "کافی شاپ"), PackageManager.PERMISSION_GRANTED, false);
        assertFalse(near.isFinishing());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(near).getNextStartedActivity().getAction());
    }

    /** Guards locating: a return from settings with GPS still off leaves the map, one with GPS on locates, and leaving the map stops it. */
    @Test
    public void locatingFollowsGpsAndStopsWithTheMap() {
        signIn();
        shadowOf((Application) app()).grantPermissions(PERMS);
        ShadowLocationManager gps = shadowOf(app().getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The controller is kept so that destroy can be called later to check that location
        // updates stop.
        ActivityController<NearMeActivity> controller = Robolectric.buildActivity(NearMeActivity.class, new Intent().putExtra("category", "کافی شاپ")).setup();
        NearMeActivity near = controller.get();
        near.onRequestPermissionsResult(3000, PERMS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(near).getNextStartedActivity().getAction());
        // Clearing the queue makes the next assertNull check only what the settings return itself
        // starts.
        shadowOf(near).clearNextStartedActivities();
        // Returning with request code 3000 while GPS is still off does not open the settings page
        // a second time.
        shadowOf(near).callOnActivityResult(3000, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(near).getNextStartedActivity());
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The same return with GPS now on registers at least one GPS location request.
        shadowOf(near).callOnActivityResult(3000, Activity.RESULT_CANCELED, null);
        assertFalse(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Destroying the activity must leave no GPS requests registered.
        controller.destroy();
        assertTrue(gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
