/*
 * Shows upgrade plans as selectable rows with a title, an optional description and a price, with a
 * radio mark on the row whose index equals mSelectedVariation. Callers change that field and
 * refresh the list to move the mark. No filtering is offered.
 */
package ir.zallenix.haminja.adapers;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import com.rey.material.widget.RadioButton;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.models.PlanModel;

import java.util.List;
import java.util.Locale;

public class UpgradePlansAdapter extends HaminjaBaseAdapter<PlanModel> {

    /**
     * Index of the checked plan in data; -1, the starting value, checks no row.
     */
    public int mSelectedVariation = -1;

    public UpgradePlansAdapter(Context ctx, int viewResourceId, List<PlanModel> objects) {
        super(ctx, viewResourceId, objects);
    }

    @Override
    public View bindData(View convertView, int i) {
        if (data.get(i) == null) {
            return convertView;
        }

        final PlanModel item = data.get(i);
        TextView itemTitle = (TextView) convertView.findViewById(R.id.plan_item_name);
        TextView itemDesc = (TextView) convertView.findViewById(R.id.plan_item_desc);
        TextView itemOldPrice = (TextView) convertView.findViewById(R.id.plan_item_price_old);
        RadioButton itemCheck = (RadioButton) convertView.findViewById(R.id.plan_item_check);
        // The radio button takes no clicks or focus, so taps reach the list row and the mark
        // reflects only mSelectedVariation.
        itemCheck.setClickable(false);
        itemCheck.setFocusable(false);

        if (mSelectedVariation == i) {
            itemCheck.setChecked(true);
        } else {
            itemCheck.setChecked(false);
        }

        itemTitle.setText(item.getTitle());

        if (item.getDescription() != null && item.getDescription().length() > 0) {
            // After trimming, each pair of spaces is removed, so "a  b" becomes "ab".
            itemDesc.setText(item.getDescription().trim().replace("  ", ""));
            itemDesc.setVisibility(View.VISIBLE);
        } else {
            itemDesc.setText("");
            itemDesc.setVisibility(View.GONE);
        }

        // The amount is divided by 10000 with integer division and printed with US comma grouping,
        // e.g. 12345678 gives "1,234" before the fixed suffix; Locale.US keeps Latin digits
        // whatever the device locale.
        itemOldPrice.setText(String.format(Locale.US, "%,d هزار تومان",item.getAmount() / 10000));

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}
