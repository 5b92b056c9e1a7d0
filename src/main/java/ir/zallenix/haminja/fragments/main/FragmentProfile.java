/*
 * Shows the signed-in user's profile in a navigation drawer header and routes drawer menu taps to
 * other screens, dialogs or logout. Profile data comes first from the DbHelper cache and then from
 * the profile/info/get request. initProfile writes each result back to that cache and into the
 * header views, and the profile field holds the copy last shown. Name edits, photo removal and new
 * photos all go through sendData to profile/info/update, whose callback runs only when the server
 * reports state 1. A new photo passes through a storage permission prompt, an image chooser, a
 * crop screen and a background upload before its returned path is saved.
 */
package ir.zallenix.haminja.fragments.main;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.body.FilePart;
import com.koushikdutta.ion.Ion;
import com.yalantis.ucrop.UCrop;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.AddBusinessActivity;
import ir.zallenix.haminja.activities.MainActivity;
import ir.zallenix.haminja.activities.OrdersHistoryActivity;
import ir.zallenix.haminja.activities.RecentsActivity;
import ir.zallenix.haminja.activities.SupportsListActivity;
import ir.zallenix.haminja.activities.WebViewActivity;
import ir.zallenix.haminja.common.FileUtils;
import ir.zallenix.haminja.common.ImageLetterView;
import ir.zallenix.haminja.common.PreferencesHelper;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.DbHelper;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.fragments.FragmentSelectCity;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.FileModel;
import ir.zallenix.haminja.models.ZallenixBaseModel;
import ir.zallenix.haminja.models.UserProfileModel;

import java.io.File;
import java.util.concurrent.Callable;

public class FragmentProfile extends Fragment {

    /**
     * Request code for the storage permission prompt. onRequestPermissionsResult opens the chooser
     * only when this code comes back granted.
     */
    private final int REQUEST_STORAGE_CODE = 2000;
    /**
     * Host activity, set in onViewCreated. It supplies progress dialogs and the current city, and
     * serves as context for requests and toasts, so every handler below relies on the fragment
     * being attached.
     */
    private MainActivity activity;
    private NavigationView navi;
    private View removeImage;
    private ImageLetterView profileImage;
    private TextView profileName;
    /**
     * Profile last shown in the header, null until the cache or the server supplies one. The save
     * callback and the upload failure path read it to decide what to redraw.
     */
    private UserProfileModel profile;
    /**
     * Kept in a field so the save callback, which runs after the request returns, can dismiss the
     * dialog.
     */
    private AlertDialog updateDialog;
    /**
     * Request code for the image chooser. It differs from UCrop.REQUEST_CROP, the crop request
     * code, so onActivityResult can tell the two results apart.
     */
    private int SELECT_PICTURE = 1000;
    private View addImage;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast succeeds only when the host is a MainActivity; any other host throws
        // ClassCastException here.
        activity = (MainActivity) getActivity();

        navi = view.findViewById(R.id.main_drawer_menu);
        // Must run after navi is found, since it walks navi's menu.
        updateNavigationTitles();

        navi.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mnu_bookmarks: {
                        Intent intent = new Intent(activity, RecentsActivity.class);
                        // The same screen serves both bookmarks and recent items; the type extra
                        // picks the table.
                        intent.putExtra("type", DbHelper.BOOKMARK_TABLE);
                        startActivity(intent);
                        break;
                    }
                    case R.id.mnu_support: {
                        Intent intent = new Intent(getContext(), SupportsListActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.mnu_version: {
                        // Opens the app's store page through one specific market package. Because
                        // setPackage pins the target, a device without that package throws
                        // ActivityNotFoundException and gets a toast instead.
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("bazaar://details?id=" + activity.getPackageName()));
                            i.setPackage("com.farsitel.bazaar");
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, "برنامه کافه بازار روی گوشی شما نصب نیست", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            // other failures are ignored
                        } finally {
                            // The break sits in finally, so the switch is left after success and
                            // after either catch.
                            break;
                        }
                    }
                    case R.id.mnu_help: {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://app.vendor.example/help"));
                        startActivity(intent);
                        break;
                    }
                    case R.id.mnu_about: {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://app.vendor.example/about"));
                        startActivity(intent);
                        break;
                    }
                    case R.id.mnu_add_org: {
                        startActivity(new Intent(getContext(), AddBusinessActivity.class));
                        break;
                    }
                    case R.id.mnu_logout: {
                        AlertDialog.Builder b = new AlertDialog.Builder(activity);
                        b.setTitle("پیغام سیستم");
                        b.setMessage("آیا میخواهید از حساب کاربری خارج شوید؟");

                        b.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Cache and stored token are cleared before the logout screen
                                // opens. finishAffinity then closes this activity and those below
                                // it in the task that share its affinity.
                                DbHelper.clearAll();
                                PreferencesHelper.putStringValue(activity, PreferencesHelper.TOKEN_FIELD, null);

                                Intent intent = new Intent(activity, WebViewActivity.class);
                                intent.putExtra(Constants.EXTRA_WebViewAction, WebViewActivity.WebViewActions.LOGOUT.toString());
                                startActivity(intent);
                                activity.finishAffinity();
                            }
                        });

                        b.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        b.show();
                        break;
                    }
                    case R.id.mnu_recent: {
                        Intent intent = new Intent(activity, RecentsActivity.class);
                        intent.putExtra("type", DbHelper.RECENT_TABLE);
                        startActivity(intent);
                        break;
                    }
                    case R.id.mnu_orders: {
                        Intent intent = new Intent(activity, OrdersHistoryActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case R.id.mnu_selectCity: {
                        showSelectCityDialog();
                        break;
                    }
                }
                // Returning false leaves the tapped item unselected, so each entry acts as a
                // one-shot action rather than a held selection.
                return false;
            }
        });

        // The first header view holds the name, the picture and the photo add and remove controls.
        View v = navi.getHeaderView(0);

        profileName = v.findViewById(R.id.drawer_header_name);
        profileImage = v.findViewById(R.id.drawer_header_image);

        profileName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProfile();
            }
        });

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image flow starts with this permission request; the picker opens from
                // onRequestPermissionsResult only after a grant.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_CODE);
            }
        });

        removeImage = v.findViewById(R.id.profile_image_remove);
        addImage = v.findViewById(R.id.profile_image_add);

        removeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header changes at once, before the server replies; an empty photoLink is
                // then sent as the update.
                profileImage.setValue("", profileName.getText().toString(), 23);
                removeImage.setVisibility(View.GONE);

                JsonObject object = new JsonObject();
                object.addProperty("photoLink", "");
                sendData(object, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        Toast.makeText(activity, "عکس پروفایل حذف شد", Toast.LENGTH_SHORT).show();
                        activity.dismissProgressDialog();
                        return null;
                    }
                });
            }
        });

        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add button reuses the picture's click handler, so both start the same
                // permission-and-pick flow.
                profileImage.performClick();
            }
        });

        loadProfileData();
    }

    private void updateNavigationTitles() {
        // Reloads the saved city into the shared activity field that FragmentSearch also reads for
        // its city filter.
        activity.currentCity = DbHelper.currentCity(getContext());
        for (int i = 0; i < navi.getMenu().size(); i++) {
            MenuItem item = navi.getMenu().getItem(i);
            if (item.getItemId() == R.id.mnu_selectCity) {
                // The title is a choose-city prompt when no city is saved, and otherwise a
                // change-city label followed by the city's name.
                item.setTitle(activity.currentCity == null ? "انتخاب شهر" : "تغییر شهر: " + activity.currentCity.getName());
            }

            if (item.getItemId() == R.id.mnu_version) {
                item.setTitle("نسخه برنامه 4.20.24");
            }
        }
    }

    /**
     * Shows the cached profile at once when there is one, then always asks the server. The
     * progress dialog appears only when nothing cached can be shown. A successful reply replaces
     * both the header and the cache through initProfile; failures are only logged, which leaves
     * any cached copy on screen.
     */
    void loadProfileData() {
        profile = DbHelper.getProfile();
        if (profile != null)
            initProfile(profile);

        if (profile == null)
            activity.showProgressDialog();

        RestManager manager = new RestManager();
        manager.getIon(activity, "profile/info/get", "")
                .as(new TypeToken<BaseModel<UserProfileModel>>() {
                })
                .setCallback(new FutureCallback<BaseModel<UserProfileModel>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<UserProfileModel> result) {
                        try {
                            if (e != null)
                                throw e;

                            // Null data throws inside initProfile and is caught like any other
                            // failure.
                            initProfile(result.getData());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // Dismissed in finally so the dialog closes on success and failure
                            // alike.
                            activity.dismissProgressDialog();
                        }
                    }
                });
    }

    /**
     * Single place that stores a profile: it updates the field, the DbHelper cache and the header.
     * data must be non-null, since getName is called on it.
     */
    private void initProfile(UserProfileModel data) {
        profile = data;
        DbHelper.putProfile(data);

        profileName.setText(data.getName() + " " + data.getFamily());
        // A missing photo object gives a null path, which also hides the remove button.
        String fullPath = data.getPhoto() == null ? null : data.getPhoto().getUrl();
        profileImage.setValue(fullPath, profileName.getText().toString(), 23);
        removeImage.setVisibility(fullPath == null ? View.GONE : View.VISIBLE);
    }

    private void showSelectCityDialog() {
        FragmentSelectCity city = new FragmentSelectCity();
        // The callback refreshes the city title when the selection fragment invokes it.
        city.callback = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                updateNavigationTitles();
                return null;
            }
        };
        // showNow commits the dialog fragment at once rather than queuing the transaction.
        city.showNow(activity.getSupportFragmentManager(), null);
    }

    void updateProfile() {
        View v = View.inflate(getContext(), R.layout.dialog_update_profile, null);
        // The buttons get null listeners here, and the save listener is attached afterwards
        // through getButton. This way a failed check keeps the dialog open, whereas a builder
        // listener would close it on every tap. getButton returns the button only after show().
        updateDialog = new AlertDialog.Builder(getContext())
                .setView(v)
                .setPositiveButton("ذخیره", null)
                .setNegativeButton("بستن", null)
                .show();

        // Reads the cache rather than the field, so the form starts from what was last stored.
        final UserProfileModel profile = DbHelper.getProfile();

        final EditText name = v.findViewById(R.id.update_profile_name);
        final EditText family = v.findViewById(R.id.update_profile_family);

        // Nothing is cached when no profile has loaded yet; the fields then start empty.
        if (profile != null) {
            name.setText(profile.getName());
            family.setText(profile.getFamily());
        }

        updateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields need at least three characters after trimming. For example, " ab "
                // trims to "ab", which has length 2, so the error shows on that field and nothing
                // is sent.
                if (name.getText().toString().trim().length() < 3) {
                    name.setError("حداقل سه حرف کنید");
                    return;
                }

                if (family.getText().toString().trim().length() < 3) {
                    family.setError("حداقل سه حرف وارد کنید");
                    return;
                }

                JsonObject object = new JsonObject();
                object.addProperty("name", name.getText().toString().trim());
                object.addProperty("family", family.getText().toString().trim());

                // The callback runs only on a state-1 reply; on any failure the dialog stays open
                // with the typed text.
                sendData(object, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        if (FragmentProfile.this.profile == null) {
                            // No profile has loaded yet: the server's, now with the saved name,
                            // is loaded, shown and cached instead.
                            loadProfileData();
                            updateDialog.dismiss();
                            return null;
                        }
                        // Changes the in-memory profile; initProfile then redraws the header and
                        // rewrites the cache with the new names.
                        FragmentProfile.this.profile.setName(name.getText().toString().trim());
                        FragmentProfile.this.profile.setFamily(family.getText().toString().trim());
                        initProfile(FragmentProfile.this.profile);
                        updateDialog.dismiss();
                        return null;
                    }
                });
            }
        });
    }

    /**
     * Sends a partial profile update whose fields come from the caller: name and family, or
     * photoLink. The progress dialog is shown here and dismissed in finally. onUpdateProfile runs
     * on Ion's callback only when the reply's state is 1, and any exception it throws is logged
     * like a request error.
     */
    private void sendData(JsonObject object, Callable<Void> onUpdateProfile) {
        activity.showProgressDialog();
        RestManager manager = new RestManager();
        manager.getIon(activity, "profile/info/update", object.toString()).as(new TypeToken<BaseModel>() {
        }).setCallback(new FutureCallback<BaseModel>() {
            @Override
            public void onCompleted(Exception e, BaseModel result) {
                try {
                    if (e != null)
                        throw e;

                    // Any other state counts as a rejection and is ignored without a message.
                    if (result.getState() == 1)
                        onUpdateProfile.call();

                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    activity.dismissProgressDialog();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks only the first result, which matches the single permission requested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == REQUEST_STORAGE_CODE) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "انتخاب لوگو"), SELECT_PICTURE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results from either screen fall through both branches and are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_PICTURE) {
            try {
                Uri imageUri = data.getData();

                // The cache file is named after the current time in milliseconds, so each crop
                // writes its own file.
                Uri destinationUri = Uri.parse(getContext().getCacheDir() + "/" + System.currentTimeMillis() + ".jpg");
                UCrop.Options options = new UCrop.Options();

                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                options.setCompressionQuality(90);
                options.setShowCropGrid(true);

                options.setToolbarTitle("");
                // Starts at a 1:1 ratio, but the free-style cropping enabled below lets the user
                // change it.
                options.withAspectRatio(1, 1);

                options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setFreeStyleCropEnabled(true);
                // Output is capped at 1280x720 px. UCrop.REQUEST_CROP is the request code handled
                // in the next branch.
                UCrop.of(imageUri, destinationUri)
                        .withMaxResultSize(1280, 720)
                        .withOptions(options)
                        .start(getContext(), this, UCrop.REQUEST_CROP);
            } catch (Exception e) {
                e.printStackTrace();
                // When the crop screen cannot be started, the remove button is hidden.
                removeImage.setVisibility(View.GONE);
            }

        } else if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            // result of the crop screen started above
            final Uri resultUri = UCrop.getOutput(data);
            // The cropped local file is shown at once as a preview, before the upload finishes.
            profileImage.setValue(resultUri.toString(), profileName.getText().toString(), 23);

            removeImage.setVisibility(View.VISIBLE);
            // The upload runs off the main thread, and onPostExecute passes its result on to
            // sendData.
            new UploadImageTask().execute(resultUri);
        }
    }

    /**
     * Uploads the cropped file off the main thread, then saves the returned full path as photoLink
     * through sendData. Any failure yields null; then nothing is sent, a message says so and the
     * loaded profile's photo is shown again.
     */
    private class UploadImageTask extends AsyncTask<Object, Void, FileModel> {
        @Override
        protected void onPreExecute() {
            activity.showProgressDialog();
        }

        @Override
        protected FileModel doInBackground(Object[] params) {
            try {
                Uri imageUri = (Uri) params[0];
                // FileUtils turns the content Uri into a filesystem path for the multipart file
                // part.
                File file = new File(FileUtils.getPath(getContext(), imageUri));
                String js = "{\"comId\":19}";

                // get() blocks this background thread until the upload completes, which is why it
                // runs in doInBackground. The fixed js query and the application's bearer token go
                // along with the file part.
                ZallenixBaseModel<FileModel> baseModel = Ion.with(activity)
                        .load(Constants.Api2Url + "comTools/file/save")
                        .addQuery("js", js)
                        .addHeader("Authorization", "Bearer " + HaminjaApplication.token)
                        .addMultipartParts(new FilePart("file", file))
                        .as(new TypeToken<ZallenixBaseModel<FileModel>>() {
                        }).get();

                // Any exception, including one from a null baseModel, ends in a null result.
                return baseModel.getData();
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(FileModel result) {
            if (result != null) {
                String fullPath = result.getFullPath();
                JsonObject object = new JsonObject();
                object.addProperty("photoLink", fullPath);

                sendData(object, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        Toast.makeText(activity, "عکس پروفایل بروز شد", Toast.LENGTH_SHORT).show();
                        activity.dismissProgressDialog();
                        return null;
                    }
                });
            } else {
                Toast.makeText(activity, "خطا در ارسال عکس پروفایل", Toast.LENGTH_SHORT).show();
                if (profile != null)
                    initProfile(profile);
            }
            // Runs on both branches, so the dialog from onPreExecute is closed even when the
            // upload failed.
            activity.dismissProgressDialog();
        }
    }
}
