/*
 * Loads the organization's payment methods into a selectable list and submits the order with the
 * chosen one. getPaymentMethods runs on each visit and on pull-to-refresh; when the reply is
 * non-empty it replaces the list and preselects index 0. A tap sets selectedMethod and the
 * adapter's highlighted index together. submitOrder sends the invoice page's order body plus
 * paymentMethodId to order/store. It then branches on the reply: a server error toast, the payment
 * gateway for a non-empty string, or otherwise a cleared basket and a return to MainActivity, with
 * the host's progress dialog shown throughout.
 */
package ir.zallenix.haminja.fragments;

import android.content.Intent;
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
import ir.zallenix.haminja.activities.MainActivity;
import ir.zallenix.haminja.adapers.PaymentMethodAdapter;
import ir.zallenix.haminja.core.BasketHelper;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.order.PaymentMethodModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Payment step of the order stepper. It lists the shop's payment methods and submits the order. An
 * online method answers a gateway token, and ConfirmOrderActivity handles the gateway's result;
 * any other method ends here the same way: basket cleared, back to the main tabs.
 */
public class OrderFragmentPayment extends Fragment {
    private ConfirmOrderActivity activity;
    private PaymentMethodAdapter adapter;
    /**
     * Null until a method list loads or a row is tapped; the Next button refuses to submit while
     * it is null.
     */
    private PaymentMethodModel selectedMethod = null;
    /**
     * Set in onViewCreated; getPaymentMethods calls setRefreshing on it, so it must not run before
     * then.
     */
    SwipeRefreshLayout swipe;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_fragment_payment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = ((ConfirmOrderActivity) getActivity());

        swipe = view.findViewById(R.id.payment_swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getPaymentMethods();
            }
        });

        ListView lstMethods = view.findViewById(R.id.payment_lstMethods);
        adapter = new PaymentMethodAdapter(getContext(), R.layout.payment_method_item, new ArrayList<>());
        lstMethods.setAdapter(adapter);
        lstMethods.setEmptyView(view.findViewById(R.id.payment_emptyView));
        lstMethods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Keeps the chosen model and the adapter's highlighted row on the same index i.
                selectedMethod = adapter.data.get(i);
                adapter.mSelectedVariation = i;
                adapter.notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.order_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reached when no list has loaded yet or the list came back empty.
                if (selectedMethod == null) {
                    Toast.makeText(activity, "انتخاب روش پرداخت الزامی است", Toast.LENGTH_SHORT).show();
                    return;
                }
                submitOrder();
            }
        });
    }

    /**
     * Refetches on every visit, resetting the choice to the first method.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // A non-null activity means onViewCreated has run, so swipe and adapter exist for
        // getPaymentMethods.
        if (isVisibleToUser && activity != null) {
            getPaymentMethods();
        }
    }

    void getPaymentMethods() {
        // Shows the refresh spinner for the request; the finally in the callback hides it again.
        swipe.setRefreshing(true);
        JsonObject object = new JsonObject();
        // The request body carries only the organization id.
        object.addProperty("orgId", activity.org.getId());
        new RestManager().getMarketIon(getContext(), "payment/method/org/get", object.toString())
                .as(new TypeToken<BaseModel<List<PaymentMethodModel>>>() {
                })
                .setCallback(new FutureCallback<BaseModel<List<PaymentMethodModel>>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<List<PaymentMethodModel>> model) {
                        try {
                            if (e != null) {
                                throw e;
                            }
                            // An empty list leaves the earlier list and selection as they were;
                            // null data throws, is caught below and still hides the spinner.
                            if (model.getData().size() > 0) {
                                adapter.data = model.getData();
                                // Preselects the first method so Next works without a tap; this
                                // replaces any earlier tap on every reload.
                                selectedMethod = model.getData().get(0);
                                adapter.mSelectedVariation = 0;
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            swipe.setRefreshing(false);
                        }
                    }
                });
    }

    private void submitOrder() {
        // Same body as the invoice request, with paymentMethodId added.
        JsonObject params = OrderFragmentInvoice.getOrderParams(activity);
        // selectedMethod is non-null here, because the Next handler returns early when it is null.
        params.addProperty("paymentMethodId", selectedMethod.getId());
        activity.showProgressDialog();
        new RestManager().getMarketIon(getContext(), "order/store", params.toString())
                .as(new TypeToken<BaseModel<String>>() {
                })
                .setCallback(new FutureCallback<BaseModel<String>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<String> result) {
                        try {
                            if (e != null) {
                                throw e;
                            }
                            // A nonzero status shows the server message and leaves the user on
                            // this page with the basket kept.
                            if (result.getStatus() != 0) {
                                Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
                            } else if (result.getData() != null && result.getData().length() > 0) {
                                // A non-empty string in data goes to Constants.gotoPaymentGate;
                                // the basket is not cleared on this path.
                                Constants.gotoPaymentGate(activity, result.getData());
                            } else {
                                Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
                                // Any other success ends the order here: the basket is emptied
                                // before MainActivity opens.
                                BasketHelper.clearBasket();
                                Intent intent = new Intent(activity, MainActivity.class);
                                // FLAG_ACTIVITY_REORDER_TO_FRONT brings a running MainActivity to
                                // the top of the task instead of starting a new one.
                                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);
                                // finishAffinity closes this activity and those below it in the
                                // task that share its affinity.
                                activity.finishAffinity();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // Runs on every path, including after MainActivity has been started.
                            activity.dismissProgressDialog();
                        }
                    }
                });
    }
}
