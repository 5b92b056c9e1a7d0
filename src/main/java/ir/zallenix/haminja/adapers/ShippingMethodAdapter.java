/*
 * Shows the available shipping methods as rows, each with a title, cost, minimum order amount,
 * optional description and a radio mark. Only the row whose index equals mSelectedVariation is
 * shown as checked, so callers set that field and then refresh the list to move the selection. No
 * search is offered.
 */
package ir.zallenix.haminja.adapers;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import com.rey.material.widget.RadioButton;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.models.order.ShippingMethodModel;

import java.util.List;

public class ShippingMethodAdapter extends HaminjaBaseAdapter<ShippingMethodModel> {

    /**
     * Index of the checked row in data; -1, the starting value, matches no row, so nothing is
     * checked.
     */
    public int mSelectedVariation = -1;

    public ShippingMethodAdapter(Context ctx, int viewResourceId, List<ShippingMethodModel> objects) {
        super(ctx, viewResourceId, objects);
    }

    @Override
    public View bindData(View convertView, int i) {
        if (data.get(i) == null) {
            return convertView;
        }

        final ShippingMethodModel item = data.get(i);
        TextView itemTitle = (TextView) convertView.findViewById(R.id.shipping_title);
        TextView itemDesc = (TextView) convertView.findViewById(R.id.shipping_detail);
        TextView itemCost = (TextView) convertView.findViewById(R.id.shipping_cost);
        TextView itemMinAmount = (TextView) convertView.findViewById(R.id.shipping_minAmount);
        RadioButton itemCheck = (RadioButton) convertView.findViewById(R.id.shipping_check);
        // The radio button can't take clicks or focus, so a tap reaches the list row itself and
        // the checked state comes only from mSelectedVariation.
        itemCheck.setClickable(false);
        itemCheck.setFocusable(false);
        
        if (mSelectedVariation == i) {
            itemCheck.setChecked(true);
        } else {
            itemCheck.setChecked(false);
        }

        itemTitle.setText(item.getTitle());
        // A cost of 0 shows fixed text in place of a number; any other cost is printed with
        // grouping separators for HaminjaApplication.appLocale, then a line break and the currency
        // word, e.g. 25000 as "25,000" when the locale groups with commas.
        itemCost.setText(item.getCost() == 0 ? "رایگان" : String.format(HaminjaApplication.appLocale, "%,d\nتومان", item.getCost()));
        itemMinAmount.setText(String.format(HaminjaApplication.appLocale, "حداقل مبلغ سفارش: %,d\n" + "تومان", item.getMinOrderAmount()));

        if (item.getDescription() != null && item.getDescription().length() > 0) {
            // After trimming, every pair of spaces is removed, so "a  b" becomes "ab" and three
            // spaces in a row become one.
            itemDesc.setText(item.getDescription().trim().replace("  ", ""));
            itemDesc.setVisibility(View.VISIBLE);
        } else {
            itemDesc.setText("");
            itemDesc.setVisibility(View.GONE);

        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Returns null, so no filtering is offered for this list.
        return null;
    }
}
