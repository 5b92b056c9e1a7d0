/*
 * Binds one invoice line per order item: a 1-based row number, the title, the unit price times
 * quantity, the total and the discounted total. Any amount that is zero or negative is shown as
 * one fixed text instead of a number. Null entries leave the row untouched, and getFilter yields
 * null.
 */
package ir.zallenix.haminja.adapers;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.models.order.OrderItemModel;

import java.util.List;

public class OrderItemAdapter extends HaminjaBaseAdapter<OrderItemModel> {

    public OrderItemAdapter(Context _context, int resource, List<OrderItemModel> _sourceObjects) {
        super(_context, resource, _sourceObjects);
    }

    @Override
    public View bindData(View retView, int position) {
        if (data.get(position) == null)
            return retView;
        final OrderItemModel item = data.get(position);
        TextView invoice_product_index = (TextView) retView.findViewById(R.id.invoice_product_index);
        TextView invoice_product_title = (TextView) retView.findViewById(R.id.invoice_product_title);
        TextView invoice_product_unitPrice = (TextView) retView.findViewById(R.id.invoice_product_unitPrice);
        TextView invoice_product_totalDiscount = (TextView) retView.findViewById(R.id.invoice_product_totalDiscount);
        TextView invoice_product_totalPrice = (TextView) retView.findViewById(R.id.invoice_product_totalPrice);

        // Positions start at 0, so the first item is numbered 1.
        invoice_product_index.setText(String.format(HaminjaApplication.appLocale, "%d", position + 1));
        invoice_product_title.setText(item.getTitle());

        // With a comma grouping mark, a price of 2500 and quantity 3 shows "2,500 × 3". When the
        // price is not positive, the fixed text replaces the price but the quantity is still
        // shown.
        if (item.getPrice() > 0)
            invoice_product_unitPrice.setText(String.format(HaminjaApplication.appLocale, "%,d \u00d7 %d", item.getPrice(), item.getQuantity()));
        else
            invoice_product_unitPrice.setText(String.format(HaminjaApplication.appLocale, "\u0631\u0627\u06cc\u06af\u0627\u0646 \u00d7 %d", item.getQuantity()));

        if (item.getTotalAmount() > 0)
            invoice_product_totalPrice.setText(String.format(HaminjaApplication.appLocale, "%,d", item.getTotalAmount()));
        else
            invoice_product_totalPrice.setText("\u0631\u0627\u06cc\u06af\u0627\u0646");

        // The discount view shows the total with discount applied, using the same not-positive
        // rule as the plain total.
        if (item.getTotalAmountWithDiscount() > 0)
            invoice_product_totalDiscount.setText(String.format(HaminjaApplication.appLocale, "%,d", item.getTotalAmountWithDiscount()));
        else
            invoice_product_totalDiscount.setText("\u0631\u0627\u06cc\u06af\u0627\u0646");

        return retView;
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}
