/*
 * Business info step of the add-business flow. It collects the business name, the owner's mobile
 * number and an optional logo, and writes the results into the host AddBusinessActivity's shared
 * saveParams and filePath. Each edit of the mobile field checks the number against
 * activity.mobilePattern. When the number fully matches, the fragment asks the server whether that
 * user exists, and only a confirmed existing user is stored as ownerPhone. Picking a logo runs a
 * permission request, then an image chooser, then a crop screen, and the cropped file's path is
 * kept on the activity. Next checks the name length and the stored ownerPhone before saving name
 * and categoryId and moving the stepper to page index 2.
 */
package ir.zallenix.haminja.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.yalantis.ucrop.UCrop;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.AddBusinessActivity;
import ir.zallenix.haminja.common.FileUtils;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.OwnerValidateModel;
import ir.zallenix.haminja.models.ZallenixBaseModel;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentAddBusinessInfo extends Fragment {

    private AddBusinessActivity activity;
    private EditText name;
    private EditText ownerMobile;
    private TextView ownerName;
    private ImageView logo;

    private View removeImage;
    /**
     * Request codes that tie the chooser result in onActivityResult and the permission result in
     * onRequestPermissionsResult back to this fragment's own calls.
     */
    private int SELECT_PICTURE = 1000;
    private final int REQUEST_STORAGE_CODE = 2000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_add_business_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = (AddBusinessActivity) getActivity();

        view.findViewById(R.id.add_org_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name gives the required error, and a name under four characters gives
                // the too-short error. For example "abc" (3) is rejected and "abcd" (4) passes.
                if (name.length() == 0) {
                    name.setError("نام الزامی است");
                    name.requestFocus();
                    return;
                }

                if (name.length() < 4) {
                    name.setError("نام خیلی کوتاه است");
                    name.requestFocus();
                    return;
                }

                // Converts the digits before the checks. setText fires the TextWatcher below, so a
                // stored ownerPhone that differs from the converted text is dropped, and a fully
                // matching number is sent for validation again.
                ownerMobile.setText(activity.convertFa2EnDigit(ownerMobile.getText().toString()));

                if (ownerMobile.length() == 0) {
                    ownerMobile.setError("موبایل مالک الزامی است");
                    ownerMobile.requestFocus();
                    return;
                }

                // A non-empty field is not enough. "ownerPhone" is added only when the server
                // confirms an existing user (isNewUser == 0) and is removed if the owner is not a
                // member or the field changes to another number.
                if (!activity.saveParams.has("ownerPhone")) {
                    ownerMobile.setError("موبایل مالک الزامی است");
                    ownerMobile.requestFocus();
                    return;
                }

                // Name and categoryId are written only after every check passes. categoryId is
                // always 43 here.
                activity.saveParams.addProperty("name", name.getText().toString());
                activity.saveParams.addProperty("categoryId", 43);

                activity.stepper.setCurrentItem(2);
            }
        });

        name = view.findViewById(R.id.add_org_name);
        ownerMobile = view.findViewById(R.id.add_org_owner_mobile);

        TextView textView = view.findViewById(R.id.add_org_owner_mobile_hint);
        // The hint text itself is a format string whose placeholder receives the app name.
        textView.setText(String.format(Locale.US, textView.getText().toString(), getString(R.string.app_name)));

        ownerName = view.findViewById(R.id.add_org_owner_name);

        logo = view.findViewById(R.id.add_org_image);

        // The owner's name stays hidden until the server confirms an existing user for the typed
        // number.
        ownerName.setVisibility(View.GONE);

        removeImage = view.findViewById(R.id.org_add_image_remove);
        removeImage.setVisibility(View.GONE);
        removeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing filePath on the activity is what drops the logo. The placeholder image
                // is only the visible side.
                activity.filePath = null;
                logo.setImageResource(R.drawable.no_photo_placeholder);
                removeImage.setVisibility(View.GONE);
            }
        });

        view.findViewById(R.id.org_add_image_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add button reuses the logo's click path, so both start from the permission
                // request.
                logo.performClick();
            }
        });

        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker does not open here. It opens in onRequestPermissionsResult once this
                // request is granted.
                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                }, REQUEST_STORAGE_CODE);
            }
        });

        ownerMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit. An owner stored for another number is dropped, so Next waits
                // for this number's own validation. A request is sent only when the whole text
                // matches mobilePattern, so partial numbers make no call.
                if (activity.saveParams.has("ownerPhone") && !activity.saveParams.get("ownerPhone").getAsString().equals(ownerMobile.getText().toString()))
                    activity.saveParams.remove("ownerPhone");
                Pattern pattern = Pattern.compile(activity.mobilePattern);
                Matcher matcher = pattern.matcher(ownerMobile.getText().toString());
                if (!matcher.matches()) {
                    return;
                }

                // Each full match shows the progress dialog, and the callback's finally block
                // closes it whatever the outcome.
                activity.showProgressDialog();
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("username", ownerMobile.getText().toString());
                jsonObject.addProperty("action", "validate");
                new RestManager()
                        .getZallenixIon(getContext(), "user/inf/c", jsonObject.toString(), null)
                        .as(new TypeToken<ZallenixBaseModel<OwnerValidateModel>>() {
                        })
                        .setCallback(new FutureCallback<ZallenixBaseModel<OwnerValidateModel>>() {
                            @Override
                            public void onCompleted(Exception e, ZallenixBaseModel<OwnerValidateModel> result) {
                                try {
                                    if (e != null)
                                        throw e;

                                    // Status 1 is success for this call. Any other status leaves
                                    // saveParams unchanged and only closes the dialog.
                                    if (result.getStatus() == 1) {
                                        // isNewUser 0 marks an existing account, and only then is
                                        // ownerPhone stored, which Next requires. Any other value
                                        // opens a non-cancelable dialog instead.
                                        if (result.getData().getIsNewUser() == 0) {
                                            activity.saveParams.addProperty("ownerPhone", ownerMobile.getText().toString());

                                            ownerName.setVisibility(View.VISIBLE);
                                            ownerName.setText(result.getData().getFirstName() + " " + result.getData().getLastName());
                                        } else {
                                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                                            alertDialog.setCancelable(false);
                                            alertDialog.setTitle("پیغام سیستم");
                                            alertDialog.setMessage(String.format(Locale.US, "شماره تلفن %s در اپلیکیشن %s ثبت نام نکرده است. برای ایجاد کارت ویزیت لازم است در این اپلیکیشن حساب کاربری داشته باشد.", ownerMobile.getText().toString(), getString(R.string.app_name)));
                                            alertDialog.setPositiveButton("ارسال لینک دعوت", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        // Builds a plain-text share message with a download
                                                        // page address made from this app's package name and
                                                        // hands it to an app that accepts ACTION_SEND. If no
                                                        // such app exists a toast is shown; other failures
                                                        // are ignored.
                                                        String shareLink = "https://cafebazaar.ir/app/" + getActivity().getPackageName();
                                                        String shareText = String.format(Locale.US, "برای دریافت اپلیکیشن %s و ایجاد کارت ویزیت رایگان روی لینک زیر کلیک کنید:\n\n%s", getString(R.string.app_name), shareLink);
                                                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                                        intent.setType("text/plain");
                                                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                                        startActivity(intent);
                                                    } catch (ActivityNotFoundException ex) {
                                                        Toast.makeText(getContext(), "برنامه ای برای اشتراک گذاری یافت نشد", Toast.LENGTH_SHORT).show();
                                                    } catch (Exception ex1) {
                                                    }
                                                }
                                            });
                                            alertDialog.setNegativeButton("متوجه شدم", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Dismissing marks the field with an error, hides
                                                    // the owner name and removes ownerPhone, so Next
                                                    // stays blocked for this number.
                                                    ownerMobile.setError(String.format(Locale.US, "مالک در %s عضو نیست", getString(R.string.app_name)));
                                                    ownerName.setVisibility(View.GONE);
                                                    ownerMobile.requestFocus();
                                                    dialog.dismiss();

                                                    activity.saveParams.remove("ownerPhone");
                                                }
                                            });
                                            alertDialog.show();
                                        }
                                    }
                                } catch (Exception e1) {
                                    // Network errors are rethrown above, so they land here
                                    // together with any failure while reading the result.
                                    e1.printStackTrace();
                                    Toast.makeText(getContext(), "خطا در بررسی شماره مالک", Toast.LENGTH_SHORT).show();
                                } finally {
                                    activity.dismissProgressDialog();
                                }
                            }
                        });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is read, matching the single permission asked for. A denial
        // or another request code does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == REQUEST_STORAGE_CODE) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The chooser lets the user pick an image from any content source, and its result
            // comes back under SELECT_PICTURE.
            startActivityForResult(Intent.createChooser(intent, "انتخاب لوگو"), SELECT_PICTURE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_PICTURE) {
            try {
                Uri uri = data.getData();
                // The crop output goes to the cache directory, named by the current time in
                // milliseconds plus .jpg, so each pick writes a new file.
                String destinationFileName = getContext().getCacheDir() + "/" + System.currentTimeMillis() + ".jpg";
                UCrop.Options options = new UCrop.Options();
                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                options.setCompressionQuality(90);
                options.setShowCropGrid(true);
                options.setToolbarTitle("");
                options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                options.setFreeStyleCropEnabled(true);
                // Starts the crop screen for the picked image: JPEG at quality 90, free-form crop,
                // at most 1280 by 720. Its result returns to this fragment under
                // UCrop.REQUEST_CROP.
                UCrop
                        .of(uri, Uri.parse(destinationFileName))
                        .withMaxResultSize(1280, 720)
                        .withOptions(options)
                        .start(getContext(), this, UCrop.REQUEST_CROP);
            } catch (Exception e) {
                e.printStackTrace();
                // If the picked image cannot be handed to the cropper, the remove button stays
                // hidden.
                removeImage.setVisibility(View.GONE);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            // A successful crop updates the preview, saves the resolved file path on the activity,
            // and shows the remove button that clears it.
            Uri uri = UCrop.getOutput(data);
            logo.setImageURI(uri);
            activity.filePath = FileUtils.getPath(getContext(), uri);
            removeImage.setVisibility(View.VISIBLE);
        }
    }
}
