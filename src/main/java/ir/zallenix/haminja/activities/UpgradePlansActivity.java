/*
 * Shows the upgrade plans the server offers for one organization and starts payment for the chosen
 * one. onCreate reads orgId from the intent, wires the list, swipe and button, then calls
 * getPlans, whose callback fills the list and preselects the first plan. A tap on a row sets
 * selectedPlan and the adapter's highlighted position. The button then calls upgradePlan, which
 * posts orgId and the plan id and, on state 1, passes the returned token to the payment gate; when
 * that gate returns with PAYMENT_REQUEST, the activity closes.
 */
package ir.zallenix.haminja.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.adapers.PlansAdapter;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.PlanModel;

import java.util.List;

public class UpgradePlansActivity extends BaseActivity {

    /**
     * Read once in onCreate from the "orgId" extra, with -1 when the extra is absent, and sent
     * with both requests.
     */
    private int orgId;
    private SwipeRefreshLayout swipe;
    private ListView lstUpgradePlans;
    private PlansAdapter adapter;
    private ActionProcessButton btnNext;
    /**
     * Set by a row tap or by the first plan of a loaded list; upgradePlan reads its id, so the
     * button stays disabled until it is set.
     */
    private PlanModel selectedPlan;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_plans);
        orgId = getIntent().getIntExtra("orgId", -1);
        if (orgId == -1) {
            finish();
        }
        lstUpgradePlans = findViewById(R.id.lstUpgradePlans);
        swipe = findViewById(R.id.swipeUpgradePlans);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getPlans();
            }
        });
        lstUpgradePlans.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection lives in two places, selectedPlan for the request and
                // mSelectedVariation for the adapter's highlight, and both must change together.
                selectedPlan = (PlanModel) lstUpgradePlans.getItemAtPosition(position);
                adapter.mSelectedVariation = position;
                adapter.notifyDataSetChanged();
                btnNext.setEnabled(true);
                btnNext.setProgress(0);
            }
        });

        btnNext = findViewById(R.id.upgrade_btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // upgradePlan sets progress 1 while its request runs, so repeat taps during that
                // time are ignored.
                if (btnNext.getProgress() == 1) return;
                upgradePlan();
            }
        });
        // Starts disabled in the -1 state until a plan is tapped or the first loaded plan is
        // preselected.
        btnNext.setEnabled(false);
        btnNext.setProgress(-1);
        getPlans();
    }

    void getPlans() {
        JsonObject body = new JsonObject();
        body.addProperty("orgId", orgId);
        // The spinner shows on first load and on pull-to-refresh alike; the finally block hides it
        // whatever the outcome.
        swipe.setRefreshing(true);
        new RestManager().getIon(this, "business/plans/upgrading/get", body.toString()).as(new TypeToken<BaseModel<List<PlanModel>>>() {
        }).setCallback(new FutureCallback<BaseModel<List<PlanModel>>>() {
            @Override
            public void onCompleted(Exception e, BaseModel<List<PlanModel>> result) {
                try {
                    if (e != null) {
                        throw e;
                    }
                    // An empty list leaves the previous adapter, selection and button state as
                    // they were; a non-empty one replaces the adapter and preselects index 0.
                    if (result.getData().size() > 0) {
                        adapter = new PlansAdapter(UpgradePlansActivity.this, R.layout.plan_item, result.getData());
                        lstUpgradePlans.setAdapter(adapter);
                        adapter.mSelectedVariation = 0;
                        selectedPlan = result.getData().get(0);
                        btnNext.setEnabled(true);
                        btnNext.setProgress(0);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                } finally {
                    swipe.setRefreshing(false);
                }
            }
        });
    }


    void upgradePlan() {
        JsonObject body = new JsonObject();
        body.addProperty("orgId", orgId);
        body.addProperty("planId", selectedPlan.getId());
        btnNext.setProgress(1);

        new RestManager().getIon(this, "payment/org/upgrade", body.toString()).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                try {
                    if (e != null) {
                        throw e;
                    }
                    // State 1 means success, and the token under DataJSON opens the payment gate;
                    // any other state shows the server's message.
                    if (result.get("state").getAsInt() == 1) {
                        String token = result.getAsJsonObject("DataJSON").get("token").getAsString();
                        Constants.gotoPaymentGate(UpgradePlansActivity.this, token);
                    } else {//شکست
                        Toast.makeText(UpgradePlansActivity.this, result.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    btnNext.setProgress(-1);
                } finally {
                    // Runs last on every path, so the button always ends in the normal 0 state and
                    // can be pressed again.
                    btnNext.setProgress(0);
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for PAYMENT_REQUEST closes this screen, whatever its resultCode.
        if (requestCode == Constants.PAYMENT_REQUEST) {
            finish();
        }
    }
}
