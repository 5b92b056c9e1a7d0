/*
 * Runs the plan-choice step of the add-business flow: it loads plans into a list, preselects the
 * first, and lets the Next button advance the host's stepper once the choice passes its checks.
 * Each plan selection decides whether a reference picker, a bases picker or neither is shown, and
 * each picker is fed by its own request and opened as a FragmentList dialog. Picks come back
 * through onSelectedData. All state the steps share lives on the host activity: planModel holds
 * the chosen plan and the saveParams JSON holds the keys "privacy", "referenceId" and "structure"
 * that the verify step later submits.
 */
package ir.zallenix.haminja.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.AddBusinessActivity;
import ir.zallenix.haminja.adapers.OrganizationAdapter;
import ir.zallenix.haminja.adapers.PlansAdapter;
import ir.zallenix.haminja.adapers.RegisterBaseAdapter;
import ir.zallenix.haminja.common.ClickableTextView;
import ir.zallenix.haminja.common.DynamicHeightListView;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.PlanModel;
import ir.zallenix.haminja.models.RegisterBaseModel;
import ir.zallenix.haminja.models.org.OrganizationModel;

import java.util.List;

/**
 * Implements ISelectedData so the two FragmentList dialogs it builds can hand the picked item back
 * to onSelectedData.
 */
public class FragmentAddBusinessPlans extends Fragment implements FragmentList.ISelectedData {

    /**
     * Assigned by a cast in onViewCreated, so this fragment only works inside AddBusinessActivity;
     * every handler reads and writes that activity's planModel and saveParams.
     */
    private AddBusinessActivity activity;
    private DynamicHeightListView lstPlans;
    private ActionProcessButton btnNext;
    private ClickableTextView reference;
    private ClickableTextView bases;
    private View referenceC;
    private View basesC;
    /**
     * Both stay null until their list request returns at least one item, and the label click
     * handlers do nothing while they are null.
     */
    private FragmentList referenceDialog;
    private FragmentList basesDialog;

    public FragmentAddBusinessPlans() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_add_business_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (AddBusinessActivity) getActivity();
        lstPlans = view.findViewById(R.id.add_org_privacy);

        btnNext = view.findViewById(R.id.add_org_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The local and activity.planModel are the same reference here; the checks read
                // the field and the writes use the local.
                PlanModel planModel = activity.planModel;
                // With no plan loaded (failed or empty plans request), a stale "privacy" from an
                // earlier selection is dropped before returning.
                if (activity.planModel == null) {
                    Toast.makeText(activity, "انتخاب پلن الزامی است.", Toast.LENGTH_SHORT).show();
                    activity.saveParams.remove("privacy");
                    return;
                }
                // A negative id shows the plan's own description as the message and blocks
                // advancing; an id of zero passes this check.
                if (activity.planModel.getId() < 0) {
                    Toast.makeText(activity, activity.planModel.getDescription(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // "referenceId" is set by getReferences or a dialog pick and removed whenever a
                // plan without a reference is chosen.
                if (activity.planModel.hasReference() && !activity.saveParams.has("referenceId")) {
                    Toast.makeText(activity, "انتخاب معرف الزامی است.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Writes the selected plan's id, replacing any id an earlier selection stored.
                activity.saveParams.addProperty("privacy", planModel.getId());

                // The verify step checks for "structure" to choose the payment request, so a free
                // plan must clear a flag left by an earlier paid choice.
                if (!planModel.isFree())
                    activity.saveParams.addProperty("structure", true);
                else
                    activity.saveParams.remove("structure");

                // Page 1 of the stepper is the step that follows this one.
                activity.stepper.setCurrentItem(1);
            }
        });

        reference = view.findViewById(R.id.add_org_reference);
        referenceC = view.findViewById(R.id.add_org_referenceContainer);
        // Both picker containers start hidden until a plan selection decides which one applies.
        referenceC.setVisibility(View.GONE);
        reference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showNow adds the dialog right away; the tag is the same string that
                // onSelectedData switches on.
                if (referenceDialog != null)
                    referenceDialog.showNow(getChildFragmentManager(), "reference");
            }
        });
        bases = view.findViewById(R.id.add_org_bases);
        basesC = view.findViewById(R.id.add_org_baseContainer);
        basesC.setVisibility(View.GONE);
        bases.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (basesDialog != null)
                    basesDialog.showNow(getChildFragmentManager(), "bases");
            }
        });

        lstPlans.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter keeps the selected row index itself, so the highlight only moves
                // after notifyDataSetChanged redraws the rows.
                PlansAdapter adapter = (PlansAdapter) lstPlans.getAdapter();
                adapter.mSelectedVariation = i;
                adapter.notifyDataSetChanged();
                PlanModel item = (PlanModel) lstPlans.getItemAtPosition(i);
                activity.planModel = item;
                // Only positive ids store "privacy" here and take the reference path. Ids of zero or
                // below go to the bases path and drop an earlier plan's reference; Next stores
                // their "privacy".
                if (item.getId() > 0) {
                    activity.saveParams.addProperty("privacy", item.getId());
                    initReferences(item);
                } else {
                    activity.saveParams.remove("referenceId");
                    initBases(item);
                }
            }
        });

        // Loads the plans, which also preselects the first one and sets up its picker.
        getPlans();

    }

    /**
     * Shows the reference picker and loads its list when the plan needs a reference; otherwise it
     * hides both pickers and drops "referenceId" so Next cannot send a reference from an earlier
     * plan.
     */
    private void initReferences(PlanModel item) {
        if (item.hasReference()) {
            referenceC.setVisibility(View.VISIBLE);
            basesC.setVisibility(View.GONE);
            getReferences();
        } else {
            referenceC.setVisibility(View.GONE);
            basesC.setVisibility(View.GONE);
            activity.saveParams.remove("referenceId");
        }

    }

    /**
     * The bases picker is shown only for a plan with amount 0 that is not free. For example,
     * amount 0 with isFree false shows it, and amount 0 with isFree true hides both pickers.
     */
    private void initBases(PlanModel item) {
        if (item.getAmount() == 0 && !item.isFree()) {
            referenceC.setVisibility(View.GONE);
            basesC.setVisibility(View.VISIBLE);
            getBases();
        } else {
            referenceC.setVisibility(View.GONE);
            basesC.setVisibility(View.GONE);
        }
    }

    void getReferences() {
        // Each list loads once, and a dialog that already has items is reused; a reference that
        // another plan dropped comes back as its first organization. An empty response leaves the
        // dialog null, so the next plan selection fetches again.
        if (referenceDialog != null && referenceDialog.adapter.getCount() > 0) {
            if (!activity.saveParams.has("referenceId")) {
                OrganizationModel first = (OrganizationModel) referenceDialog.adapter.getItem(0);
                activity.saveParams.addProperty("referenceId", first.getId());
                reference.setText(first.getName());
            }
            return;
        }

        RestManager manager = new RestManager();
        manager.getIon(getContext(), "operation/my/get", "")
                .as(new TypeToken<BaseModel<List<OrganizationModel>>>() {
                })
                .setCallback(new FutureCallback<BaseModel<List<OrganizationModel>>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<List<OrganizationModel>> response) {
                        try {
                            // Rethrowing sends a request failure to the same catch as a parsing
                            // error; either way the dialog stays null and only the stack trace is
                            // printed.
                            if (e != null)
                                throw e;
                            if (response.getData().size() > 0) {
                                OrganizationAdapter adapter = new OrganizationAdapter(getContext(), R.layout.spinner_item, response.getData(), false);
                                // This fragment is passed as the listener, so a pick lands in
                                // onSelectedData.
                                referenceDialog = new FragmentList(FragmentAddBusinessPlans.this, adapter);
                                OrganizationModel first = response.getData().get(0);
                                // The first organization becomes the default reference, which lets
                                // Next pass its reference check without the dialog ever being
                                // opened.
                                activity.saveParams.addProperty("referenceId", first.getId());
                                reference.setText(first.getName());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    void getBases() {
        // Once loaded, the bases list is kept. A chosen base only changes the label text, so there
        // is no saveParams key to restore here.
        if (basesDialog != null && basesDialog.adapter.getCount() > 0)
            return;

        RestManager manager = new RestManager();
        manager.getIon(getContext(), "business/bases/get", "")
                .as(new TypeToken<BaseModel<List<RegisterBaseModel>>>() {
                })
                .setCallback(new FutureCallback<BaseModel<List<RegisterBaseModel>>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<List<RegisterBaseModel>> response) {
                        try {
                            if (e != null)
                                throw e;
                            if (response.getData().size() > 0) {
                                RegisterBaseAdapter adapter = new RegisterBaseAdapter(getContext(), R.layout.register_base_item, response.getData());
                                basesDialog = new FragmentList(FragmentAddBusinessPlans.this, adapter);
                                RegisterBaseModel baseModel = response.getData().get(0);
                                // The label shows the first base until the user picks another.
                                bases.setText(baseModel.getName());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
    }

    void getPlans() {
        // The progress dialog is dismissed in the finally block, so it closes on success, on
        // failure and on an empty list alike.
        activity.showProgressDialog();
        RestManager manager = new RestManager();
        manager.getIon(getContext(), "business/plans/get", "")
                .as(new TypeToken<BaseModel<List<PlanModel>>>() {
                })
                .setCallback(new FutureCallback<BaseModel<List<PlanModel>>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<List<PlanModel>> response) {
                        try {
                            if (e != null)
                                throw e;
                            if (response.getData().size() > 0) {
                                PlansAdapter adapter = new PlansAdapter(getContext(), R.layout.plan_item, response.getData());
                                lstPlans.setAdapter(adapter);
                                // Row 0 is highlighted and becomes the chosen plan, following the
                                // same id test as a click so that the matching picker is set up.
                                adapter.mSelectedVariation = 0;
                                activity.planModel = response.getData().get(0);
                                if (activity.planModel.getId() > 0) {
                                    activity.saveParams.addProperty("privacy", activity.planModel.getId());
                                    initReferences(activity.planModel);
                                } else {
                                    initBases(activity.planModel);
                                }

                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Only this request reports a failure to the user; the picker requests
                            // fail silently.
                            Toast.makeText(activity, "خطا در دریافت پلن ها", Toast.LENGTH_SHORT).show();
                        } finally {
                            activity.dismissProgressDialog();
                        }
                    }
                });
    }

    @Override
    public void onSelectedData(String fragmentTag, Object item) {
        switch (fragmentTag) {
            case "reference":
                OrganizationModel model = (OrganizationModel) item;
                activity.saveParams.addProperty("referenceId", model.getId());
                reference.setText(model.getName());
                break;
            case "bases":
                RegisterBaseModel baseModel = (RegisterBaseModel) item;
                bases.setText(baseModel.getName());
                break;
        }
    }
}
