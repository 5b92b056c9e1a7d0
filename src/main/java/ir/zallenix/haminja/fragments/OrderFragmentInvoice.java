/*
 * Prices the current basket on the market's order/invoice endpoint each time the page becomes
 * visible, then fills the product list and summary labels from the reply. getOrderParams builds
 * the request body from BasketHelper's items and the org, address, shipping method and discount
 * stored on ConfirmOrderActivity by earlier steps; the payment page reuses it for the store
 * request. getInvoice disables Next and shows the host's progress dialog. Its callback then either
 * shows the invoice and enables Next again, or shows the server's message, and the dialog is
 * dismissed on every path.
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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.ConfirmOrderActivity;
import ir.zallenix.haminja.adapers.InvoiceProductsAdapter;
import ir.zallenix.haminja.core.BasketHelper;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.order.BasketModel;
import ir.zallenix.haminja.models.order.InvoiceModel;
import ir.zallenix.haminja.models.order.ShippingMethodModel;

import java.util.ArrayList;

/**
 * Invoice step of the order stepper. Each visit asks the market to price the basket with the
 * chosen address, shipping method and discount; Next stays disabled until a priced invoice loads.
 */
public class OrderFragmentInvoice extends Fragment {
    /**
     * Set in onViewCreated; setUserVisibleHint treats a non-null value as the sign that the views
     * exist.
     */
    private ConfirmOrderActivity activity;
    private InvoiceProductsAdapter adapter;
    /**
     * The Next button; it is enabled only after an invoice loads successfully.
     */
    private View confirm;
    private TextView totalPrice, totalDiscount, taxTotal, shippingTitle, shippingPrice, profit, billAmount;

    /**
     * The order as the market prices and stores it: org, address, shipping method, discount and
     * the basket's products with their counts.
     */
    public static JsonObject getOrderParams(ConfirmOrderActivity activity) {
        // One {productId, quantity} object per basket line, in the basket's order.
        JsonArray products = new JsonArray();
        for (BasketModel item : BasketHelper.getBasketItems()) {
            JsonObject product = new JsonObject();
            product.addProperty("productId", item.getProductId());
            product.addProperty("quantity", item.getCount());
            products.add(product);
        }
        JsonObject params = new JsonObject();
        // Reads the host's org, addressModel and shippingMethod directly, so each must be set
        // before this runs; a null one throws NullPointerException here.
        params.addProperty("orgId", activity.org.getId());
        params.addProperty("addressId", activity.addressModel.getId());
        params.addProperty("shippingMethodId", activity.shippingMethod.getId());
        params.addProperty("discount", activity.discount);
        params.add("products", products);
        return params;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_fragment_invoice, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = ((ConfirmOrderActivity) getActivity());

        totalPrice = view.findViewById(R.id.invoice_total_price);
        totalDiscount = view.findViewById(R.id.invoice_total_discount);
        taxTotal = view.findViewById(R.id.invoice_tax_total);
        shippingTitle = view.findViewById(R.id.invoice_shipping_title);
        shippingPrice = view.findViewById(R.id.invoice_shipping_price);
        profit = view.findViewById(R.id.invoice_total_profit);
        billAmount = view.findViewById(R.id.invoice_bill_amount);

        ListView lstItems = view.findViewById(R.id.invoice_lstItems);
        // Starts with an empty list; showInvoice replaces the adapter's data once a reply arrives.
        adapter = new InvoiceProductsAdapter(getContext(), R.layout.invoice_products_item, new ArrayList<>());
        lstItems.setAdapter(adapter);

        confirm = view.findViewById(R.id.order_next);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 4 is the payment page in the host's stepper.
                activity.stepper.setCurrentItem(4);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // A hint that arrives before onViewCreated finds activity null and sends no request;
        // getInvoice also needs confirm, which is set in the same method.
        if (isVisibleToUser && activity != null) {
            getInvoice();
        }
    }

    private void getInvoice() {
        // Disabled before the request so the invoice from an earlier visit can't be confirmed
        // while a new one loads; every failure path leaves it disabled.
        confirm.setEnabled(false);
        activity.showProgressDialog();
        // Sends getOrderParams as a JSON string and parses the reply into BaseModel<InvoiceModel>.
        new RestManager().getMarketIon(getContext(), "order/invoice", getOrderParams(activity).toString())
                .as(new TypeToken<BaseModel<InvoiceModel>>() {
                })
                .setCallback(new FutureCallback<BaseModel<InvoiceModel>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<InvoiceModel> result) {
                        try {
                            if (e != null) {
                                // Rethrows the request error into the catch below, so it shares
                                // the finally that dismisses the dialog.
                                throw e;
                            }
                            // A nonzero status or missing data counts as failure: the server
                            // message is shown, Next stays disabled, and the return still runs the
                            // finally.
                            if (result.getStatus() != 0 || result.getData() == null) {
                                Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            showInvoice(result.getData());
                            confirm.setEnabled(true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // Runs on success, on server failure and on any exception, so the
                            // dialog never stays up.
                            activity.dismissProgressDialog();
                        }
                    }
                });
    }

    /**
     * Same figures and formats as the order detail screen.
     */
    private void showInvoice(InvoiceModel invoice) {
        // Replaces the adapter's whole list with the invoice's items.
        adapter.data = invoice.getItems();
        adapter.notifyDataSetChanged();

        // "%,d" groups thousands, so 1250000 is shown as "1,250,000" in appLocale's digits.
        totalPrice.setText(String.format(HaminjaApplication.appLocale, "%,d", invoice.getTotalAmount()));
        totalDiscount.setText(String.format(HaminjaApplication.appLocale, "%,d", invoice.getTotalAmountWithDiscount()));
        // A tax of zero or less is shown as "--" instead of a number.
        taxTotal.setText(invoice.getTotalTax() > 0 ? String.format(HaminjaApplication.appLocale, "%,d", invoice.getTotalTax()) : "--");

        // Falls back to the shipping method chosen on the host when the invoice does not include
        // one; a cost of zero or less shows a fixed label instead of a number.
        ShippingMethodModel method = invoice.getShippingMethod() != null ? invoice.getShippingMethod() : activity.shippingMethod;
        shippingTitle.setText(method.getTitle());
        shippingPrice.setText(method.getCost() > 0 ? String.format(HaminjaApplication.appLocale, "%,d", method.getCost()) : "رایگان");

        // Profit shows the invoice's total discount with the currency suffix, or "--" when it is
        // not positive; the bill amount is always shown as a number.
        profit.setText(invoice.getTotalDiscount() > 0 ? String.format(HaminjaApplication.appLocale, "%,d تومان", invoice.getTotalDiscount()) : "--");
        billAmount.setText(String.format(HaminjaApplication.appLocale, "%,d تومان", invoice.getBillsAmount()));
    }
}
