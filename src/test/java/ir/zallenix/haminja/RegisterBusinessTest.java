/*
 * Drives the add-business wizard through its five pages (plans, info, second info, agreement and
 * verify) under Robolectric, and checks the stepper index after each Next. Views are reached by
 * page class and id inside whichever fragment of that class is attached. Every helper reads the
 * shared field add, so each test must build the activity before calling any of them. Permission
 * grants, the picked image, the crop and the return from settings are each answered against the
 * latest started-for-result intent, so they must be fed in the order the screen starts those
 * activities.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import ir.zallenix.haminja.activities.AddBusinessActivity;
import ir.zallenix.haminja.activities.OrgProfileActivity;
import ir.zallenix.haminja.fragments.*;
import ir.zallenix.haminja.models.org.OrganizationModel;
import stubs.Servers;
import android.widget.Filterable;
import androidx.appcompat.widget.SearchView;

public class RegisterBusinessTest extends AppTestBase {
    /**
     * Page classes act as keys: fragment() finds the attached instance of one, so a helper can
     * address a view by page plus id.
     */
    static final Class<?> PLANS = FragmentAddBusinessPlans.class, INFO = FragmentAddBusinessInfo.class, INFO2 = FragmentAddBusinessInfo2.class,
            AGREEMENT = FragmentAddBusinessAgreement.class, VERIFY = FragmentAddBusinessVerify.class;
    /**
     * Activity under test, assigned by each test or by openWithPlans before any helper runs.
     */
    AddBusinessActivity add;

    /**
     * Takes the first attached fragment that is an instance of page; get() throws
     * NoSuchElementException when that page is not attached, so the test fails instead of working
     * with null.
     */
    Fragment fragment(Class<?> page) {
        return add.getSupportFragmentManager().getFragments().stream().filter(page::isInstance).findFirst().get();
    }

    <V extends View> V v(Class<?> page, int id) {
        // The generic return lets callers assign to any view type without a cast; a mismatched
        // type fails with ClassCastException at the caller.
        return fragment(page).requireView().findViewById(id);
    }

    String text(Class<?> page, int id) {
        return ((TextView) v(page, id)).getText().toString();
    }

    /**
     * setText fires the field's text watchers, so typing here can trigger the page's own lookups,
     * as the owner mobile field does.
     */
    void type(Class<?> page, int id, String text) {
        ((EditText) v(page, id)).setText(text);
    }

    /**
     * The picker's dialog is looked up by tag in the second info page's child fragment manager; a
     * tag the page does not use yields null and fails at the cast or requireView.
     */
    void pick(int picker, String tag, int position) {
        v(INFO2, picker).performClick();
        ListView list = ((DialogFragment) fragment(INFO2).getChildFragmentManager().findFragmentByTag(tag)).requireView().findViewById(R.id.list_data);
        list.performItemClick(null, position, 0);
    }

    void result(Intent data) {
        // Answers the most recent startActivityForResult with RESULT_OK; if nothing is pending,
        // .intent throws NullPointerException.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    void grant(String... permissions) {
        // The grant in the shadow application comes first so later permission checks pass. Then
        // the request is answered like the platform would: new int[n] is all zeros, i.e.
        // PERMISSION_GRANTED for each name, e.g. {0, 0} for two permissions.
        shadowOf(add.getApplication()).grantPermissions(permissions);
        result(new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[permissions.length]));
    }

    /** Guards registering a business on a free plan with a reference: plan, info, logo, contacts, place, map point, code (resent) and the new page. */
    @Test
    public void freePlanWithReferenceCreatesBusinessAndOpensItsPage() throws Exception {
        signIn();
        add = Robolectric.buildActivity(AddBusinessActivity.class).setup().get();
        ListView plans = v(PLANS, R.id.add_org_privacy);
        // The plans load asynchronously; the stub serves four of them.
        waitFor(() -> plans.getAdapter() != null && plans.getAdapter().getCount() == 4);
        // Row 3 loads a default base, but Next is refused with a toast and the stepper stays on
        // page 0.
        plans.performItemClick(null, 3, 0);
        waitFor(() -> text(PLANS, R.id.add_org_bases).equals("نمایندگی مرکزی تهران"));
        v(PLANS, R.id.add_org_next).performClick();
        assertEquals("برای این پلن با یکی از نمایندگی‌ها تماس بگیرید", ShadowToast.getTextOfLatestToast());
        assertEquals(0, add.stepper.getCurrentItem());
        // Row 2 loads a default reference instead, and this time Next moves on.
        plans.performItemClick(null, 2, 0);
        waitFor(() -> text(PLANS, R.id.add_org_reference).equals("کافه نارنج"));
        v(PLANS, R.id.add_org_next).performClick();

        type(INFO, R.id.add_org_name, "یاس");
        v(INFO, R.id.add_org_next).performClick();
        // A name this short is rejected with an error on the field, not a toast.
        assertEquals("نام خیلی کوتاه است", ((EditText) v(INFO, R.id.add_org_name)).getError().toString());
        type(INFO, R.id.add_org_name, "گل‌فروشی یاس");
        // This number brings up a dialog. The negative button declines it, so the Next below stays
        // on page 1.
        type(INFO, R.id.add_org_owner_mobile, "09129999999");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        v(INFO, R.id.add_org_next).performClick();
        assertEquals(1, add.stepper.getCurrentItem());
        // The number is typed in Persian digits and still passes; the owner's name is then filled
        // in asynchronously.
        type(INFO, R.id.add_org_owner_mobile, "۰۹۱۲۰۰۰۰۰۰۱");
        v(INFO, R.id.add_org_next).performClick();
        waitFor(() -> text(INFO, R.id.add_org_owner_name).equals("علی رضایی"));
        // A real 64x64 PNG on disk, so that both the picker result and the cropper can read an
        // actual image.
        File picked = new File(app().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The click starts a permission request, grant answers it, the picked file answers the
        // picker, and only then is the crop activity started.
        v(INFO, R.id.add_org_image).performClick();
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        result(new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(add).getNextStartedActivityForResult().intent;
        // The crop activity is run with the wizard's own intent, and its result code and intent
        // are relayed back unchanged.
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop).create().get();
        shadowOf(add).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The remove button shows only once a logo has been accepted.
        assertEquals(View.VISIBLE, v(INFO, R.id.org_add_image_remove).getVisibility());
        v(INFO, R.id.add_org_next).performClick();
        assertEquals(2, add.stepper.getCurrentItem());

        // The second info page preselects a subcategory and a city; picking state row 1 replaces
        // the city.
        waitFor(() -> text(INFO2, R.id.add_org_subcategory).equals("پوشاک") && text(INFO2, R.id.add_org_city).equals("تهران"));
        pick(R.id.add_org_state, "state", 1);
        waitFor(() -> text(INFO2, R.id.add_org_city).equals("بجنورد"));
        pick(R.id.add_org_subcategory, "subCategory", 1);
        type(INFO2, R.id.add_org_phone, "05832224444");
        type(INFO2, R.id.add_org_email, "yas@example.com");
        type(INFO2, R.id.add_org_address, "بجنورد، خیابان امام");
        type(INFO2, R.id.add_org_about, "گل و گیاه آپارتمانی");
        LocationManager gps = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled, the current-location button waits for a fix instead of sending the
        // user to settings (contrast gpsLeftOffInSettingsPlacesDefaultPoint).
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        v(INFO2, R.id.org_add_location_current).performClick();
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.47);
        here.setLongitude(57.33);
        // This fix is what becomes the stored location "37.47,57.33" checked at the end.
        shadowOf(gps).simulateLocation(here);
        waitFor(() -> v(INFO2, R.id.org_add_location_remove).getVisibility() == View.VISIBLE);
        v(INFO2, R.id.add_org_next).performClick();
        assertEquals(3, add.stepper.getCurrentItem());

        ((CompoundButton) v(AGREEMENT, R.id.add_org_agreement_check)).setChecked(true);
        // The verify page is reached asynchronously after Next, so the test waits rather than
        // asserting at once.
        v(AGREEMENT, R.id.add_org_next).performClick();
        waitFor(() -> add.stepper.getCurrentItem() == 4);
        View resend = v(VERIFY, R.id.add_org_verify_resend);
        // Advancing the main looper 121 seconds runs the resend countdown to its end; the button
        // is visible after that and hidden again once clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        waitFor(() -> "کد تایید به شماره 09120000001 ارسال شد".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, resend.getVisibility());

        // The stub records the code it sent; the wrong guess is 11111 when the real code is 00000
        // and 00000 otherwise, so it can never match by chance.
        String code = Servers.code("09120000001");
        type(VERIFY, R.id.add_org_verify_code, code.equals("00000") ? "11111" : "00000");
        v(VERIFY, R.id.add_org_next).performClick();
        waitFor(() -> "کد تایید صحیح نیست".equals(ShadowToast.getTextOfLatestToast()));
        type(VERIFY, R.id.add_org_verify_code, code);
        v(VERIFY, R.id.add_org_next).performClick();
        // A correct code finishes the wizard and starts the profile page of the new business.
        waitFor(add::isFinishing);
        Intent opened = shadowOf(add).getNextStartedActivity();
        assertEquals(OrgProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("گل‌فروشی یاس", ((OrganizationModel) opened.getSerializableExtra("org")).getName());
        // The new business is the fourth entry in the stub's orgs. Its logo is removed first
        // because its URL varies after the "files/7-" prefix, and the rest is compared as exact
        // JSON. Privacy 2 comes from plan row 2, referenceId from the default reference, and
        // cityId and subCategory from picker row 1.
        JsonObject org = Servers.db.getAsJsonArray("orgs").get(3).getAsJsonObject();
        assertTrue(org.remove("logo").getAsJsonObject().get("url").getAsString().startsWith(Servers.base + "files/7-"));
        assertEquals("{\"id\":15,\"name\":\"گل‌فروشی یاس\",\"description\":\"گل و گیاه آپارتمانی\",\"phone\":\"05832224444\",\"email\":\"yas@example.com\","
                + "\"address\":\"بجنورد، خیابان امام\",\"location\":\"37.47,57.33\",\"cityId\":301,\"subCategory\":\"کافی شاپ\",\"privacy\":2,\"referenceId\":13,"
                + "\"market\":false,\"profileId\":504,\"ownerId\":1}", org.toString());
    }

    /**
     * Shared setup: sign in, build the wizard, and wait until count plans are listed.
     */
    void openWithPlans(int count) {
        signIn();
        add = Robolectric.buildActivity(AddBusinessActivity.class).setup().get();
        ListView plans = v(PLANS, R.id.add_org_privacy);
        waitFor(() -> plans.getAdapter() != null && plans.getAdapter().getCount() == count);
    }

    /** Guards the plan id sent after switching from a plan with a positive id to one whose id is zero. */
    @Test
    public void planWithIdZeroAfterAnotherPlanSendsItsOwnId() {
        // Appends a fifth plan whose id is 0. Row 1 is picked and then row 4, and the saved
        // privacy must be 0, not the id of row 1.
        Servers.db.getAsJsonArray("plans").add(new com.google.gson.JsonParser().parse("{\"id\":0,\"title\":\"کارت پایه\",\"amount\":0,\"free\":true}"));
        openWithPlans(5);
        ListView plans = v(PLANS, R.id.add_org_privacy);
        plans.performItemClick(null, 1, 0);
        plans.performItemClick(null, 4, 0);
        v(PLANS, R.id.add_org_next).performClick();
        assertEquals(1, add.stepper.getCurrentItem());
        assertEquals(0, add.saveParams.get("privacy").getAsInt());
    }

    /** Guards the owner check when the field changes after a registered owner passed: to a partial number, and to an unregistered one whose invite is sent. */
    @Test
    public void ownerNumberChangedAfterValidationIsNotAccepted() {
        openWithPlans(4);
        v(PLANS, R.id.add_org_next).performClick();
        type(INFO, R.id.add_org_name, "گل‌فروشی یاس");
        type(INFO, R.id.add_org_owner_mobile, "09120000001");
        waitFor(() -> text(INFO, R.id.add_org_owner_name).equals("علی رضایی"));
        // The number is one digit short after a registered owner passed, and Next must still
        // refuse.
        type(INFO, R.id.add_org_owner_mobile, "0912000000");
        v(INFO, R.id.add_org_next).performClick();
        assertEquals(1, add.stepper.getCurrentItem());

        type(INFO, R.id.add_org_owner_mobile, "09120000001");
        // ownerPhone appears in saveParams only after the lookup accepts the number; the test
        // waits for it so that the change that follows truly comes after a validation.
        waitFor(() -> add.saveParams.has("ownerPhone"));
        type(INFO, R.id.add_org_owner_mobile, "09129999999");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_SEND, shadowOf(add).getNextStartedActivity().getAction());
        // Even after the invite, the unregistered owner keeps the wizard on page 1.
        v(INFO, R.id.add_org_next).performClick();
        assertEquals(1, add.stepper.getCurrentItem());
    }

    /** Guards returning from the location settings with GPS still off: the default point is placed and settings do not open again. */
    @Test
    public void gpsLeftOffInSettingsPlacesDefaultPoint() {
        openWithPlans(4);
        LocationManager gps = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // GPS off: the click and the grant lead to a settings screen started for result, and
        // result(new Intent()) stands for returning with GPS still off.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        v(INFO2, R.id.org_add_location_current).performClick();
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        result(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // No second for-result start, so settings are not reopened; the visible remove button
        // shows the default point was placed.
        assertNull(shadowOf(add).getNextStartedActivityForResult());
        assertEquals(View.VISIBLE, v(INFO2, R.id.org_add_location_remove).getVisibility());
    }

    /** Guards the plan page's pickers of bases and references: a filter reset with no text (a null constraint) shows every row again. */
    @Test
    public void pickersResetWithNoTextShowAllRows() {
        openWithPlans(4);
        ListView plans = v(PLANS, R.id.add_org_privacy);
        plans.performItemClick(null, 3, 0);
        waitFor(() -> text(PLANS, R.id.add_org_bases).equals("نمایندگی مرکزی تهران"));
        // The bases picker holds one row and the references picker two.
        resetsWithNoText(R.id.add_org_bases, "bases", 1);
        plans.performItemClick(null, 2, 0);
        waitFor(() -> text(PLANS, R.id.add_org_reference).equals("کافه نارنج"));
        resetsWithNoText(R.id.add_org_reference, "reference", 2);
    }

    /**
     * Opens the picker, checks its row count, and filters with "x" until nothing matches.
     * filter(null) must then restore every row. Closing the sheet is what lets the next picker
     * open.
     */
    void resetsWithNoText(int picker, String tag, int rows) {
        v(PLANS, picker).performClick();
        View sheet = ((DialogFragment) fragment(PLANS).getChildFragmentManager().findFragmentByTag(tag)).requireView();
        ListView list = sheet.findViewById(R.id.list_data);
        assertEquals(rows, list.getCount());
        ((SearchView) sheet.findViewById(R.id.list_search)).setQuery("x", false);
        waitFor(() -> list.getCount() == 0);
        ((Filterable) list.getAdapter()).getFilter().filter(null);
        waitFor(() -> list.getCount() == rows);
        sheet.findViewById(R.id.list_close).performClick();
    }
}
