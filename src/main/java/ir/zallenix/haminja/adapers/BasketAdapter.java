/*
 * Shows basket rows with product image, name, unit price, line total, count and discount, and lets
 * the user change each count in place. Plus and minus change the BasketModel count directly,
 * refresh the list and call iUpdateBasketPrice so the owner can recompute the total. A count that
 * reaches zero removes its row from data.
 */
package ir.zallenix.haminja.adapers;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.models.order.BasketModel;
import ir.zallenix.haminja.models.product.ProductModel;

import java.util.List;

public class BasketAdapter extends HaminjaBaseAdapter<BasketModel> {

    public interface IUpdateBasketPrice {
        void callUpdateTotal();
    }

    /**
     * Must be set before any plus or minus tap; both handlers call it without a null check.
     */
    public IUpdateBasketPrice iUpdateBasketPrice;

    public BasketAdapter(Context context, int resource, List<BasketModel> objects) {
        super(context, resource, objects);
    }

    @Override
    public View bindData(View itemView, int position) {
        if (data.get(position) == null)
            return itemView;

        final BasketModel item = data.get(position);
        final ProductModel product = item.getProduct();

        ImageView imageView = (ImageView) itemView.findViewById(R.id.product_image);
        TextView name = (TextView) itemView.findViewById(R.id.product_name);
        TextView price = (TextView) itemView.findViewById(R.id.product_price);
        TextView count = (TextView) itemView.findViewById(R.id.basket_count);
        TextView unit = (TextView) itemView.findViewById(R.id.product_unit);
        View increase = itemView.findViewById(R.id.basket_increase);
        AppCompatImageView decrease = (AppCompatImageView) itemView.findViewById(R.id.basket_decrease);
        TextView discount = (TextView) itemView.findViewById(R.id.basket_discount);

        // Only the first product image is shown, and a product without images gets the
        // placeholder.
        if (product.getImages().size() > 0)
            Glide.with(_context).load(product.getImages().get(0).getUrl()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
        else imageView.setImageResource(R.drawable.no_photo_placeholder);

        name.setText(product.getTitle());
        // The unit price is digit-grouped by appLocale and followed by the unit title when the
        // product has a unit.
        if (product.getUnit() != null)
            unit.setText(String.format(HaminjaApplication.appLocale, "%,d تومان / %s", product.getPrice(), product.getUnit().getTitle()));
        else
            unit.setText(String.format(HaminjaApplication.appLocale, "%,d تومان", product.getPrice()));

        // The line total is count times price: 3 × 12,000 shows 36,000 on two lines, and a zero
        // total shows the word for free instead.
        int calculatedPrice = item.getCount() * product.getPrice();
        price.setText(calculatedPrice == 0 ? "رایگان" : String.format(HaminjaApplication.appLocale, "%,d\nتومان", calculatedPrice));
        count.setText(String.format(HaminjaApplication.appLocale, "%d", item.getCount()));
        // At count 1 the minus button shows a delete icon, since one more tap removes the row.
        if (item.getCount() == 1)
            decrease.setImageResource(R.drawable.ic_delete);
        else decrease.setImageResource(R.drawable.ic_remove);

        // The percent badge appears only for a positive discount; otherwise its text is emptied
        // and it is hidden, because rows are reused.
        if (product.getDiscount() > 0) {
            discount.setText(String.format(HaminjaApplication.appLocale, "%d٪", product.getDiscount()));
            discount.setVisibility(View.VISIBLE);
        } else {
            discount.setText("");
            discount.setVisibility(View.GONE);
        }

        increase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count may not pass stock: with stock 5 and count 5 a tap only shows the
                // out-of-stock toast, and the total callback still runs either way.
                if (item.getCount() < product.getStock()) {
                    item.setCount(item.getCount() + 1);
                    notifyDataSetChanged();
                } else
                    Toast.makeText(_context, "موجودی کافی نیست", Toast.LENGTH_SHORT).show();
                iUpdateBasketPrice.callUpdateTotal();
            }
        });
        decrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setCount(item.getCount() - 1);
                // Going from 1 to 0 drops the item from data, so the list shrinks and no row stays
                // at count 0.
                if (item.getCount() == 0)
                    data.remove(item);
                notifyDataSetChanged();
                iUpdateBasketPrice.callUpdateTotal();
            }
        });


        return itemView;
    }

    @Override
    public Filter getFilter() {
        return null;
    }
}
