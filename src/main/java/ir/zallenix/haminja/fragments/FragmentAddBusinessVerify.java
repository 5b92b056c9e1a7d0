/*
 * Runs the final add-business step: it shows the owner phone, counts down two minutes before
 * offering a resend of the verification code, and then submits the collected saveParams with the
 * entered code. Plans that are free, or have no "structure" flag, go to "operation/simple", which
 * opens the created organization's page and finishes the activity. Others go to "payment/org/pay",
 * which returns a token for the payment gate. When a logo file is chosen but no "logoLink" is
 * stored, the file is uploaded first and the submission uses the returned path. The countdown is
 * started by setUserVisibleHint and by resend, and cancelled in onDestroyView.
 */
package ir.zallenix.haminja.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.AddBusinessActivity;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.FileModel;
import ir.zallenix.haminja.models.ZallenixBaseModel;
import ir.zallenix.haminja.models.org.OrganizationModel;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class FragmentAddBusinessVerify extends Fragment {
    /**
     * Two-digit minutes and seconds; for example, 90000 ms remaining prints "01:30".
     */
    private static final String FORMAT = "%02d:%02d";
    private AddBusinessActivity activity;
    private TextView text;
    private TextView timer;
    private EditText code;
    private View resend;
    ActionProcessButton save;
    /**
     * Only one countdown runs at a time: startTimer cancels the previous one before replacing it,
     * so two timers never write to the label.
     */
    private CountDownTimer _timer;

    public FragmentAddBusinessVerify() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_add_business_verify, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (AddBusinessActivity) getActivity();

        text = view.findViewById(R.id.add_org_verify_text);
        timer = view.findViewById(R.id.add_org_verify_timer);
        code = view.findViewById(R.id.add_org_verify_code);
        resend = view.findViewById(R.id.add_org_verify_resend);
        save = view.findViewById(R.id.add_org_next);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Persian digits are turned into ASCII digits before the length check, and the
                // converted text is what sendData later puts under "code". Fewer than 5
                // characters, such as "1234", only sets an error.
                code.setText(activity.convertFa2EnDigit(code.getText().toString()));
                if (code.length() < 5) {
                    code.setError("کد تایید صحیح نیست");
                    code.requestFocus();
                } else {
                    saveData();
                }
            }
        });
        // Resend stays hidden until a countdown finishes.
        resend.setVisibility(View.INVISIBLE);
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding resend and restarting the 120-second countdown stops another request
                // until the timer runs out again.
                resend.setVisibility(View.INVISIBLE);
                resendVerification();
                startTimer(120);
            }
        });
    }

    /**
     * Called when this page becomes visible. It uses the activity and views that onViewCreated
     * assigns, so the view must already exist. Each time the page is shown, the code is cleared
     * and the countdown restarts.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            if (activity.saveParams.has("ownerPhone"))
                text.setText(String.format(Locale.US, getString(R.string.verify), activity.saveParams.get("ownerPhone").getAsString()));
            code.setText("");
            startTimer(120);
        }
    }

    void resendVerification() {
        activity.showProgressDialog();
        JsonObject object = new JsonObject();
        // Both "name" and "ownerPhone" must already be in saveParams, because get returns null for
        // a missing key and getAsString would then fail.
        object.addProperty("orgTitle", activity.saveParams.get("name").getAsString());
        object.addProperty("phone", activity.saveParams.get("ownerPhone").getAsString());
        RestManager manager = new RestManager();
        manager.getIon(getContext(), "business/code/send", object.toString())
                .as(new TypeToken<BaseModel>() {
                })
                .setCallback(new FutureCallback<BaseModel>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel result) {
                        try {
                            if (e != null)
                                throw e;
                            // The server's own message is shown whether or not the send succeeded.
                            Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            activity.dismissProgressDialog();
                        }
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown writes to this view's labels, so it stops with them.
        if (_timer != null)
            _timer.cancel();
    }

    private void startTimer(int seconds) {
        if (_timer != null)
            _timer.cancel();
        timer.setText("00:00");
        // The total is seconds times 1000 ms with a tick every second, so 120 gives 120000 ms.
        _timer = new CountDownTimer(seconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Prints minutes within the hour and seconds within the minute. For example,
                // 119000 ms gives toMinutes 1 and toSeconds 119 − 60 = 59, so "01:59".
                timer.setText(String.format(Locale.US, FORMAT,
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
            }

            public void onFinish() {
                // Only the end of the countdown makes resend available again.
                resend.setVisibility(View.VISIBLE);
                timer.setText("00:00");
            }
        };
        _timer.start();
    }

    void saveData() {
        // If any of the five required keys is missing, the user gets a message and no request is
        // sent.
        if (activity.saveParams.has("name") &&
                activity.saveParams.has("ownerPhone") &&
                activity.saveParams.has("categoryId") &&
                activity.saveParams.has("privacy") &&
                activity.saveParams.has("address")) {
            // Progress 1 puts the button into its busy state while a request runs.
            save.setProgress(1);
            // With a stored "logoLink" and a file path, the existing link is reused; with a link
            // but no file path, sendData(null) removes the link; with a file path but no link, the
            // file is uploaded first; with neither, the data is sent with no logo.
            if (activity.saveParams.has("logoLink")) {
                if (activity.filePath != null)
                    sendData(activity.saveParams.get("logoLink").getAsString());
                else
                    sendData(null);
            } else if (activity.filePath != null) {
                uploadToServer();
            } else {
                sendData(null);
            }
        } else {
            Toast.makeText(activity, "لطفا همه فیلد های *دار را پر کنید", Toast.LENGTH_SHORT).show();
        }
    }

    void sendData(String filePath) {
        // A null or empty path removes "logoLink", so a link from an earlier attempt is not sent.
        if (filePath != null && filePath.length() > 0)
            activity.saveParams.addProperty("logoLink", filePath);
        else
            activity.saveParams.remove("logoLink");
        activity.saveParams.addProperty("code", code.getText().toString());

        final RestManager manager = new RestManager();
        // "structure" is written by the plans step only for plans that are not free.
        boolean isPAyment = activity.saveParams.has("structure");
        if (activity.planModel.isFree() || !isPAyment) {
            manager.getIon(activity, "operation/simple", activity.saveParams.toString()).asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            try {
                                if (e != null)
                                    throw e;
                                // State 1 means the organization was created: "DataJSON" is parsed
                                // into an OrganizationModel, its info page is opened and this
                                // activity is finished.
                                if (result.get("state").getAsInt() == 1) {
                                    Toast.makeText(activity, "کارت ویزیت ایجاد شد", Toast.LENGTH_SHORT).show();
                                    Gson gson = new Gson();
                                    OrganizationModel model = gson.fromJson(result.get("DataJSON"), OrganizationModel.class);
                                    Constants.showOrgInfoPage(activity, null, model);
                                    activity.finish();
                                } else {
                                    Toast.makeText(activity, result.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ex) {
                                Toast.makeText(activity, "خطا در ایجاد کارت ویزیت", Toast.LENGTH_SHORT).show();
                                ex.printStackTrace();
                                save.setProgress(-1);
                            } finally {
                                save.setProgress(0);
                            }
                        }
                    });
        } else {
            manager.getIon(activity, "payment/org/pay", activity.saveParams.toString()).asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            try {
                                if (e != null)
                                    throw e;
                                if (result.get("state").getAsInt() == 1) {
                                    // On success the gate token is read from the "DataJSON"
                                    // object.
                                    String token = result.getAsJsonObject("DataJSON").get("token").getAsString();
                                    Constants.gotoPaymentGate(getActivity(), token);
                                } else {
                                    Toast.makeText(activity, result.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ex) {
                                Toast.makeText(activity, "خطا در اتصال به درگاه پرداخت", Toast.LENGTH_SHORT).show();
                                ex.printStackTrace();
                                save.setProgress(-1);
                            } finally {
                                // The finally block returns the button to its idle state once the
                                // request completes.
                                save.setProgress(0);
                            }
                        }
                    });
        }
    }

    void uploadToServer() {
        RestManager manager = new RestManager();
        File file = new File(activity.filePath);
        // The chosen file is sent with a fixed JSON body, and the returned path becomes the
        // "logoLink" in sendData.
        manager.getZallenixIon(activity, "comTools/file/save", "{\"comId\":19}", file)
                .as(new TypeToken<ZallenixBaseModel<FileModel>>() {
                })
                .setCallback(new FutureCallback<ZallenixBaseModel<FileModel>>() {
                    @Override
                    public void onCompleted(Exception e, ZallenixBaseModel<FileModel> result) {
                        try {
                            if (e != null)
                                throw e;
                            FileModel model = result.getData();
                            // If no file model comes back, nothing is submitted and only the
                            // finally block resets the button.
                            if (model != null) {
                                String filePath = model.getFullPath();
                                sendData(filePath);
                            }
                        } catch (Exception ex) {
                            Toast.makeText(activity, "خطا در ایجاد کارت ویزیت", Toast.LENGTH_SHORT).show();
                            ex.printStackTrace();
                            save.setProgress(-1);
                        } finally {
                            save.setProgress(0);
                        }
                    }
                });
    }
}
