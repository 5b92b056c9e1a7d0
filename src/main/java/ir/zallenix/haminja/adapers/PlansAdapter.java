/*
 * Binds plan rows with single-choice selection: a radio button mirrors mSelectedVariation, and the
 * title and an optional description are shown. Prices appear as a struck-through old amount and a
 * current amount. The old amount is hidden when it is 0, and the whole price block is hidden for
 * items in test mode.
 */
package ir.zallenix.haminja.adapers;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import com.rey.material.widget.RadioButton;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.models.PlanModel;

import java.util.List;

public class PlansAdapter extends HaminjaBaseAdapter<PlanModel> {

    /**
     * -1 checks no row; it is set from outside to the chosen position and takes effect on the next
     * bind.
     */
    public int mSelectedVariation = -1;

    public PlansAdapter(Context _context, int resource, List<PlanModel> _sourceObjects) {
        super(_context, resource, _sourceObjects);
    }

    @Override
    public View bindData(View retView, int position) {
        if (data.get(position) == null)
            return retView;
        final PlanModel item = data.get(position);
        TextView plan_item_name = (TextView) retView.findViewById(R.id.plan_item_name);
        TextView plan_item_desc = (TextView) retView.findViewById(R.id.plan_item_desc);
        TextView plan_item_price_old = (TextView) retView.findViewById(R.id.plan_item_price_old);
        TextView plan_item_price_new = (TextView) retView.findViewById(R.id.plan_item_price_new);
        View plan_item_price_container = retView.findViewById(R.id.plan_item_price_container);
        RadioButton plan_item_check = (RadioButton) retView.findViewById(R.id.plan_item_check);


        plan_item_check.setClickable(false);
        plan_item_check.setFocusable(false);

        if (mSelectedVariation == position) {
            plan_item_check.setChecked(true);
        } else {
            plan_item_check.setChecked(false);
        }

        plan_item_name.setText(item.getTitle());

        if (item.getDescription() != null && item.getDescription().length() > 0) {
            // Here each double space becomes one space, so "a  b" becomes "a b", while three
            // spaces become two.
            plan_item_desc.setText(item.getDescription().trim().replace("  ", " "));
            plan_item_desc.setVisibility(View.VISIBLE);
        } else {
            plan_item_desc.setText("");
            plan_item_desc.setVisibility(View.GONE);
        }

        plan_item_price_old.setText(item.oldAmountTitle());
        // The flags are set outright rather than added to, so only anti-aliasing and
        // strike-through remain on this view's paint.
        plan_item_price_old.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
        // Only exactly 0 hides the old price; any other value, negatives included, keeps it
        // visible.
        if (item.getOldAmount() == 0)
            plan_item_price_old.setVisibility(View.GONE);
        else
            plan_item_price_old.setVisibility(View.VISIBLE);

        plan_item_price_new.setText(item.amountTitle());

        // Test mode hides the container holding both prices, whatever the old-amount check above
        // set.
        if (item.isTestMode()) {
            plan_item_price_container.setVisibility(View.GONE);
        } else {
            plan_item_price_container.setVisibility(View.VISIBLE);
        }

        return retView;
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}
