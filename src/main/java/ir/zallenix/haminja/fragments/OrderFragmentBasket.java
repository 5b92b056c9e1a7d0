/*
 * Lists the basket's items, keeps a total price label in step with them and lets the user move to
 * the next stepper page only when the basket has items. onViewCreated gives the adapter the list
 * from BasketHelper and registers this fragment as the adapter's price callback, so edits in the
 * adapter call callUpdateTotal. setUserVisibleHint reloads the list and total each time the page
 * is shown again. The host must be a ConfirmOrderActivity, whose stepper the Next button drives.
 */
package ir.zallenix.haminja.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.ConfirmOrderActivity;
import ir.zallenix.haminja.adapers.BasketAdapter;
import ir.zallenix.haminja.core.BasketHelper;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.models.order.BasketModel;

/**
 * Basket step of the order stepper. The adapter edits the shared basket list in place, and the
 * total follows every change. An empty basket cannot move on to the address step.
 */
public class OrderFragmentBasket extends Fragment implements BasketAdapter.IUpdateBasketPrice {
    /**
     * Set by casting the host in onViewCreated; null before that.
     */
    private ConfirmOrderActivity activity;
    /**
     * Null until onViewCreated, which is how setUserVisibleHint knows whether the view exists yet.
     */
    private BasketAdapter adapter;
    private TextView totalPrice;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_fragment_basket, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = ((ConfirmOrderActivity) getActivity());

        totalPrice = view.findViewById(R.id.basket_totalPrice);
        ListView lstItems = view.findViewById(R.id.basket_lstItems);
        // The adapter shows whatever list BasketHelper.getBasketItems returns at this moment.
        adapter = new BasketAdapter(getContext(), R.layout.basket_item, BasketHelper.getBasketItems());
        // Routes the adapter's price-change callback to callUpdateTotal below.
        adapter.iUpdateBasketPrice = this;
        lstItems.setAdapter(adapter);
        // The empty view replaces the list whenever the adapter has no rows.
        lstItems.setEmptyView(view.findViewById(R.id.basket_emptyView));

        view.findViewById(R.id.order_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty basket stops here with a toast and leaves the stepper where it is.
                if (BasketHelper.getBasketSize() == 0) {
                    Toast.makeText(activity, "سبد خرید شما خالی است", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Index 1 is the page after the basket in the host's stepper.
                activity.stepper.setCurrentItem(1);
            }
        });
        // Fills the total once at creation, because setUserVisibleHint does nothing while adapter
        // is still null.
        callUpdateTotal();
    }

    /**
     * This page is first shown before its view exists, so it reloads only once the adapter is set.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser && adapter != null) {
            // Takes a fresh list from BasketHelper, because the basket may have changed while
            // another page was shown.
            adapter.data = BasketHelper.getBasketItems();
            adapter.notifyDataSetChanged();
            callUpdateTotal();
        }
    }

    @Override
    public void callUpdateTotal() {
        // Adds up getTotalPrice over every basket item, so lines of 12000 and 3500 give 15500,
        // shown as "15,500" in appLocale's digits; an empty basket shows 0.
        int total = 0;
        for (BasketModel item : BasketHelper.getBasketItems()) {
            total += item.getTotalPrice();
        }
        totalPrice.setText(String.format(HaminjaApplication.appLocale, "جمع کل: %,d تومان", total));
    }
}
