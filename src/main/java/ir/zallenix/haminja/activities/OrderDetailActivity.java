/*
 * Shows one past order as an invoice: shop, number, date, amounts, shipping, address, ordered
 * items and the order's comment thread. The order arrives as a Serializable extra keyed by its
 * class name, the key OrdersHistoryActivity uses; without it the screen closes at once. The
 * invoice is filled from that object alone, while the comments are fetched from the server. For an
 * order in status 4, a button opens a dialog that sends an accept or reject with a comment through
 * changeStatus, and the button's progress state reflects the request.
 */
package ir.zallenix.haminja.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.adapers.OrderCommentsAdapter;
import ir.zallenix.haminja.adapers.OrderItemAdapter;
import ir.zallenix.haminja.common.SolarCalendar;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.order.CommentModel;
import ir.zallenix.haminja.models.order.OrderHistoryModel;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailActivity extends BaseActivity {
    /**
     * Read once in onCreate; every field shown and every request sent uses this object's values.
     */
    private OrderHistoryModel order;

    private TextView name;
    private TextView code;
    private TextView date;
    private TextView totalPrice;
    private TextView totalDiscount;
    private TextView taxTotal;
    private TextView shippingPrice;
    private TextView shippingTitle;
    private TextView billAmount;
    private TextView profit;
    private TextView address;
    private ListView lstItems;
    private OrderItemAdapter adapter;
    private OrderCommentsAdapter commentsAdapter;
    private ListView lstComments;

    /**
     * Shown only for status 4; its progress value tracks the status change request.
     */
    ActionProcessButton btnChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_detail);

        order = (OrderHistoryModel) getIntent().getSerializableExtra(OrderHistoryModel.class.getName());

        if (order == null) {
            finish();
            return;
        }

        btnChange = findViewById(R.id.order_change_status);

        // Status 4 is the only state where the user can accept or reject the order here.
        btnChange.setVisibility((order.getStatus() == 4) ? View.VISIBLE : View.GONE);

        name = findViewById(R.id.invoice_shop_name);
        code = findViewById(R.id.invoice_code);
        date = findViewById(R.id.invoice_date);
        totalPrice = findViewById(R.id.invoice_total_price);
        totalDiscount = findViewById(R.id.invoice_total_discount);
        taxTotal = findViewById(R.id.invoice_tax_total);
        shippingPrice = findViewById(R.id.invoice_shipping_price);
        shippingTitle = findViewById(R.id.invoice_shipping_title);
        billAmount = findViewById(R.id.invoice_bill_amount);
        profit = findViewById(R.id.invoice_total_profit);
        address = findViewById(R.id.invoice_address);
        lstItems = findViewById(R.id.invoice_lstItems);

        adapter = new OrderItemAdapter(this, R.layout.invoice_products_item,
                new ArrayList<>());
        lstItems.setAdapter(adapter);

        if (order.getOrganization() != null)
            name.setText(order.getOrganization().getName());

        // %d with the app locale, so the digits follow that locale.
        code.setText(String.format(HaminjaApplication.appLocale, "شماره : #%d", order.getId()));

        date.setText(SolarCalendar.getShamsiDateTime(order.getCreatedAt()));

        // %,d adds the locale's grouping separator, e.g. 1250000 becomes 1,250,000 where the
        // locale groups with commas.
        totalPrice.setText(String.format(HaminjaApplication.appLocale, "%,d", order.getTotalAmount()));

        totalDiscount.setText(String.format(HaminjaApplication.appLocale, "%,d", order.getTotalAmountWithDiscount()));

        // A tax of zero or below shows "--" instead of a number.
        if (order.getTotalTax() > 0) {
            taxTotal.setText(String.format(HaminjaApplication.appLocale, "%,d", order.getTotalTax()));
        } else {
            taxTotal.setText("--");
        }

        shippingTitle.setText(order.getShippingMethod().getTitle());

        // A cost of zero or below shows a free-shipping label instead of an amount.
        if (order.getShippingMethod().getCost() > 0) {
            shippingPrice.setText(String.format(HaminjaApplication.appLocale, "%,d", order.getShippingMethod().getCost()));
        } else {
            shippingPrice.setText("رایگان");
        }

        billAmount.setText(String.format(HaminjaApplication.appLocale, "%,d تومان",
                order.getBillsAmount()));

        if (order.getTotalDiscount() > 0) {
            profit.setText(String.format(HaminjaApplication.appLocale, "%,d تومان",
                    order.getTotalDiscount()));
        } else {
            profit.setText("--");
        }

        address.setText(order.getUserAddress().getAddress());

        // The items come from the order object itself, so no request is needed for them.
        adapter.data = order.getOrderItems();
        adapter.notifyDataSetChanged();

        lstComments = findViewById(R.id.invoice_lstComments);
        // The footer is added before setAdapter, the order older ListView versions require.
        lstComments.addFooterView(new Toolbar(this));

        commentsAdapter = new OrderCommentsAdapter(this, R.layout.order_comment_item_left, new ArrayList<>());
        lstComments.setAdapter(commentsAdapter);

        // The empty view stays visible while the adapter has no comments, which is also the case
        // when the server returns none.
        lstComments.setEmptyView(findViewById(R.id.invoice_comment_emptyView));

        getCommetns();



        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog dlg = new AlertDialog.Builder(OrderDetailActivity.this).create();

                View rootView = View.inflate(OrderDetailActivity.this, R.layout.dialog_change_order_status, null);

                TextView txtComment = rootView.findViewById(R.id.comment_text);

                // Empty handlers still make the buttons exist, so getButton can find them after
                // show().
                dlg.setButton(DialogInterface.BUTTON_POSITIVE, "بله", (dialog, which) -> {});

                dlg.setButton(DialogInterface.BUTTON_NEUTRAL, "خیر", (dialog, which) -> {});

                dlg.setView(rootView);

                dlg.show();

                // Listeners set after show() so the dialog stays open when the comment is too short
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      // The positive button sends "accept" and the neutral button sends "reject",
                      // both with the typed comment.
                      changeStatus(dlg,"accept",txtComment.getText().toString());
                    }
                });

                dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                     changeStatus(dlg,"reject",txtComment.getText().toString());
                    }
                });

            }
        });





    }

    /**
     * Takes the open dialog so it is closed only after the comment passes the length check.
     */
    private void changeStatus(AlertDialog dlg,String method,String comment) {

        // A comment under 5 characters, e.g. "ok" with length 2, shows a toast and keeps the
        // dialog open so the user can finish typing.
        if (comment.length() < 5) {

            Toast.makeText(OrderDetailActivity.this, "لطفا نظر خود را وارد کنید (حداقل 5 حرف)",
                    Toast.LENGTH_SHORT).show();

        } else {

            dlg.dismiss();

            // Progress 1 puts the button into its in-progress state while the request runs.
            btnChange.setProgress(1);

            JsonObject param = new JsonObject();

            param.addProperty("method", method);
            param.addProperty("orderId", order.getId());
            // The server receives the method, the order id and the comment in one JSON body.
            param.addProperty("comment", comment);

            RestManager man = new RestManager();

            man.getMarketIon(this,"order/receive",param.toString())
                    .as(new TypeToken<BaseModel>(){}).
                            setCallback(new FutureCallback<BaseModel>() {
                                @Override
                                public void onCompleted(Exception e, BaseModel result) {
                                    try {

                                        if (e != null) {
                                            throw e;
                                        }

                                        // A refused change shows the server's message and leaves
                                        // the button ready for another try.
                                        if (result.getStatus() != 0) {
                                            btnChange.setProgress(0);
                                            Toast.makeText(OrderDetailActivity.this, result.getMessage(),
                                                    Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        // Disabled after a successful reply, so the status cannot
                                        // be sent again from this screen; 100 is the complete state.
                                        btnChange.setEnabled(false);
                                        btnChange.setProgress(100);

                                        Toast.makeText(OrderDetailActivity.this, result.getMessage(),
                                                Toast.LENGTH_SHORT).show();

                                    } catch (Exception ex) {
                                        // A network or parse failure also resets the button so the
                                        // user can retry.
                                        btnChange.setProgress(0);
                                        Toast.makeText(OrderDetailActivity.this, "خطا در ارتباط با سرور",
                                                Toast.LENGTH_SHORT).show();
                                    }


                                }
                            });

        }
    }

    /**
     * Loads the comment thread for this order and fills the list only when at least one comment
     * comes back.
     */
    private void getCommetns() {

        showProgressDialog();

        JsonObject param = new JsonObject();

        // "withProfile" is sent as false.
        param.addProperty("withProfile", false);
        param.addProperty("orderId", order.getId());

        RestManager man = new RestManager();

        man.getMarketIon(OrderDetailActivity.this, "order/user/state/get", param.toString())
                .as(new TypeToken<BaseModel<List<CommentModel>>>() {
                })
                .setCallback(new FutureCallback<BaseModel<List<CommentModel>>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<List<CommentModel>> result) {
                        try {

                            if (e != null)
                                throw e;

                            if (result.getData().size() > 0) {

                                commentsAdapter.data = result.getData();

                                commentsAdapter.notifyDataSetChanged();

                            }

                        } catch (Exception ex) {
                            Toast.makeText(OrderDetailActivity.this, "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                        } finally {
                            // The dialog is closed in finally, so it closes on success, empty data
                            // and errors alike.
                            dismissProgressDialog();
                        }
                    }
                });


    }


}
