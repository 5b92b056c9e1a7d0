/*
 * Agreement step of the add-business flow. It shows an agreement text filled with the business
 * name and lets the user ask the server to send a verification code. A checkbox gates the Next
 * button. Pressing Next reads the name and owner phone from the host activity's shared saveParams,
 * posts them, and on success advances the activity's stepper. The host must be an
 * AddBusinessActivity, because onViewCreated casts to it and every later step uses its fields.
 */
package ir.zallenix.haminja.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.rey.material.widget.CheckBox;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.AddBusinessActivity;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.BaseModel;

import java.util.Locale;

public class FragmentAddBusinessAgreement extends Fragment {

    private AddBusinessActivity activity;
    private TextView text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_add_business_agreement, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = (AddBusinessActivity) getActivity();

        ActionProcessButton next = view.findViewById(R.id.add_org_next);
        // Next starts disabled at progress -1, and only the checkbox below changes that, so no
        // request can be sent until the agreement is ticked.
        next.setEnabled(false);
        next.setProgress(-1);
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendVerification();
            }
        });

        text = view.findViewById(R.id.add_org_agreement_text);

        CheckBox checkBox = view.findViewById(R.id.add_org_agreement_check);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                next.setEnabled(isChecked);
                // Progress follows the check state: 0 when ticked and -1 when cleared, which puts
                // the button back in its starting look.
                next.setProgress(isChecked ? 0 : -1);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The text is filled only when the page becomes visible and a name exists. The info step
        // writes the name, so the text is refreshed on each visit.
        if (isVisibleToUser && activity.saveParams.has("name")) {
            text.setText(String.format(Locale.US, getString(R.string.agreement), activity.saveParams.get("name").getAsString()));
        }
    }

    void sendVerification() {
        // ownerPhone exists only after the owner's number was validated on the info step, so both
        // keys guard against arriving here without that.
        if (!activity.saveParams.has("name") || !activity.saveParams.has("ownerPhone")) {
            Toast.makeText(activity, "لطفا اطلاعات پایه کسب و کار را به درستی وارد کنید", Toast.LENGTH_SHORT).show();
            return;
        }

        activity.showProgressDialog();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("orgTitle", activity.saveParams.get("name").getAsString());
        jsonObject.addProperty("phone", activity.saveParams.get("ownerPhone").getAsString());
        new RestManager()
                .getIon(getContext(), "business/code/send", jsonObject.toString())
                .as(new TypeToken<BaseModel>() {
                })
                .setCallback(new FutureCallback<BaseModel>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel result) {
                        try {
                            // Rethrowing sends network errors to the same catch as a null result,
                            // so both end in the generic error toast. The finally block closes the
                            // dialog on every outcome.
                            if (e != null)
                                throw e;

                            // Status 0 is success for this call. Any other status shows the
                            // server's message and keeps the user on this page.
                            if (result.getStatus() == 0) {
                                // Drops any code kept from an earlier attempt before moving to
                                // page index 4.
                                activity.saveParams.remove("code");

                                activity.stepper.setCurrentItem(4);
                            } else
                                Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();

                        } catch (Exception e1) {
                            e1.printStackTrace();
                            Toast.makeText(activity, "خطا در ارسال کد تایید", Toast.LENGTH_SHORT).show();
                        } finally {
                            activity.dismissProgressDialog();
                        }
                    }
                });
    }
}
