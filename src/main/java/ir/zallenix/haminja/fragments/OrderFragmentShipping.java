/*
 * Lists the shipping methods for the organisation held by ConfirmOrderActivity. They are fetched
 * from "shipping/method/org/get" with an orgId body whenever the page becomes visible or is swiped
 * to refresh. A non-empty result replaces the list and preselects its first method, while a failed
 * request only prints a stack trace. The next button checks the basket total against the chosen
 * method's minimum order amount, then stores the method on the activity and moves the stepper on.
 */
package ir.zallenix.haminja.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.ConfirmOrderActivity;
import ir.zallenix.haminja.adapers.ShippingMethodAdapter;
import ir.zallenix.haminja.core.BasketHelper;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.order.BasketModel;
import ir.zallenix.haminja.models.order.ShippingMethodModel;

import java.util.ArrayList;
import java.util.List;

public class OrderFragmentShipping extends Fragment {

    /**
     * Its data and mSelectedVariation are kept in step with selectedMethod.
     */
    private ShippingMethodAdapter methodAdaper;
    private ConfirmOrderActivity activity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_fragment_shipping, container, false);
    }

    SwipeRefreshLayout swipe;
    /**
     * Null until a load or a row click, and the next button refuses to proceed while it is null.
     */
    private ShippingMethodModel selectedMethod = null;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        activity = ((ConfirmOrderActivity) getActivity());
        swipe = view.findViewById(R.id.shipping_swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The indicator is cleared here, but getShippingMethods sets it again right away,
                // so it keeps spinning until the callback's finally block runs.
                swipe.setRefreshing(false);
                getShippingMethods();
            }
        });

        ListView lstMethods = view.findViewById(R.id.shipping_lstMethods);
        methodAdaper = new ShippingMethodAdapter(getContext(), R.layout.shipping_method_item, new ArrayList<>());
        lstMethods.setAdapter(methodAdaper);
        lstMethods.setEmptyView(view.findViewById(R.id.shipping_emptyView));
        lstMethods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The index comes from the list bound to this adapter, so it also indexes
                // methodAdaper.data.
                selectedMethod = methodAdaper.data.get(i);
                methodAdaper.mSelectedVariation = i;
                methodAdaper.notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.order_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedMethod == null) {
                    Toast.makeText(activity, "انتخاب روش ارسال الزامی است", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Sums getTotalPrice over every basket item as an int. For example, items of 30000
                // and 45000 give 75000, and against a minimum of 100000 the step is blocked with a
                // toast.
                int total = 0;
                for (BasketModel item :
                        BasketHelper.getBasketItems()) {
                    total += item.getTotalPrice();
                }
                // A total exactly equal to the minimum is allowed through.
                if (total < selectedMethod.getMinOrderAmount()) {
                    Toast.makeText(getContext(), "خرید شما کمتر از حداقل مبلغ سفارش است.", Toast.LENGTH_SHORT).show();
                    return;
                }
                activity.shippingMethod = selectedMethod;
                // Index 3 is the step after shipping.
                activity.stepper.setCurrentItem(3);
            }
        });

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser) {
            getShippingMethods();
        }
    }

    /**
     * Reads activity.org, so it needs the activity field that onViewCreated sets.
     */
    void getShippingMethods() {
        if (swipe != null) {
            swipe.setRefreshing(true);
        }
        RestManager manager = new RestManager();
        TypeToken<BaseModel<List<ShippingMethodModel>>> token = new TypeToken<BaseModel<List<ShippingMethodModel>>>() {
        };
        JsonObject object = new JsonObject();
        // The organisation id is sent as a JSON body string, so only methods for that organisation
        // are requested.
        object.addProperty("orgId", activity.org.getId());
        manager.getMarketIon(getContext(), "shipping/method/org/get", object.toString())
                .as(token)
                .setCallback(new FutureCallback<BaseModel<List<ShippingMethodModel>>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<List<ShippingMethodModel>> model) {
                        try {
                            if (e != null) {
                                throw e;
                            }
                            // An empty result keeps the previous list and the previous selection.
                            if (model.getData().size() > 0) {
                                methodAdaper.data = model.getData();
                                selectedMethod = model.getData().get(0);
                                methodAdaper.mSelectedVariation = 0;
                                methodAdaper.notifyDataSetChanged();
                            }
                        } catch (Exception ex) {
                            // Unlike the address step, no toast is shown, so a failed load leaves
                            // the list silently unchanged.
                            ex.printStackTrace();
                        } finally {
                            // Runs in every outcome so the refresh indicator always stops.
                            if (swipe != null) {
                                swipe.setRefreshing(false);
                            }
                        }
                    }
                });
    }
}
