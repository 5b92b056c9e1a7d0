/*
 * Lists the rows of an order invoice. Each row shows a one-based number, the product title, the
 * unit price times quantity, the total, and the discounted total when a discount exists. Numbers
 * are formatted with the app locale and grouping separators.
 */
package ir.zallenix.haminja.adapers;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.models.order.InvoiceItemModel;
import ir.zallenix.haminja.models.product.ProductModel;

import java.util.List;

public class InvoiceProductsAdapter extends HaminjaBaseAdapter<InvoiceItemModel> {
    public InvoiceProductsAdapter(Context context, int resource, List<InvoiceItemModel> objects) {
        super(context, resource, objects);
    }

    @Override
    public View bindData(View view, int position) {
        if (data.get(position) == null)
            return view;

        InvoiceItemModel item = data.get(position);
        TextView index = view.findViewById(R.id.invoice_product_index);
        TextView title = view.findViewById(R.id.invoice_product_title);
        TextView unitPrice = view.findViewById(R.id.invoice_product_unitPrice);
        TextView totalDiscount = view.findViewById(R.id.invoice_product_totalDiscount);
        TextView totalPrice = view.findViewById(R.id.invoice_product_totalPrice);

        ProductModel product = item.getProductDetail();
        // Positions start at 0, so the first row is numbered 1.
        index.setText(String.format(HaminjaApplication.appLocale, "%d", position +1));
        title.setText(product.getTitle());
        // A positive price shows as price × quantity; for example 25000 and 3 become "25,000 × 3",
        // with the separator taken from the app locale. A price of zero or less shows the free
        // label with the quantity.
        if(product.getRealPrice() > 0)
            unitPrice.setText(String.format(HaminjaApplication.appLocale, "%,d \u00D7 %d", product.getRealPrice(), item.getQuantity()));
        else
            unitPrice.setText(String.format(HaminjaApplication.appLocale, "رایگان \u00D7 %d", item.getQuantity()));
        totalPrice.setText(String.format(HaminjaApplication.appLocale,"%,d", item.getTotalAmount()));
        // The discounted total appears only when the item has a positive discount; otherwise the
        // column shows "--".
        if(item.getDiscount() > 0)
            totalDiscount.setText(String.format(HaminjaApplication.appLocale, "%,d", item.getTotalAmountWithDiscount()));
        else
            totalDiscount.setText("--");
        return view;
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}
