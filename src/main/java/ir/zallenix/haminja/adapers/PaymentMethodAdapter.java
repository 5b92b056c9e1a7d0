/*
 * Binds payment methods as single-choice rows. Each row shows a title, an optional detail line,
 * and a radio button that is checked only for the position stored in mSelectedVariation. Null
 * entries leave the row untouched, and getFilter yields null.
 */
package ir.zallenix.haminja.adapers;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import com.rey.material.widget.RadioButton;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.models.order.PaymentMethodModel;

import java.util.List;

public class PaymentMethodAdapter extends HaminjaBaseAdapter<PaymentMethodModel> {

    /**
     * Position of the chosen row; -1 matches no position, so nothing is checked. Changing it
     * affects only rows bound afterwards.
     */
    public int mSelectedVariation = -1;

    public PaymentMethodAdapter(Context _context, int resource, List<PaymentMethodModel> _sourceObjects) {
        super(_context, resource, _sourceObjects);
    }

    @Override
    public View bindData(View retView, int position) {
        if (data.get(position) == null)
            return retView;
        final PaymentMethodModel item = data.get(position);
        TextView payment_title = (TextView) retView.findViewById(R.id.payment_title);
        TextView payment_detail = (TextView) retView.findViewById(R.id.payment_detail);
        RadioButton payment_check = (RadioButton) retView.findViewById(R.id.payment_check);


        // The radio button is made non-clickable and non-focusable so that it only mirrors
        // mSelectedVariation and leaves touches to the row.
        payment_check.setClickable(false);
        payment_check.setFocusable(false);

        if (mSelectedVariation == position) {
            payment_check.setChecked(true);
        } else {
            payment_check.setChecked(false);
        }

        payment_title.setText(item.getTitle());

        if (item.getDescription() != null && item.getDescription().length() > 0) {
            // Each pair of spaces is removed outright, so "a  b" becomes "ab".
            payment_detail.setText(item.getDescription().trim().replace("  ", ""));
            payment_detail.setVisibility(View.VISIBLE);
        } else {
            payment_detail.setText("");
            payment_detail.setVisibility(View.GONE);
        }
        return retView;
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}
