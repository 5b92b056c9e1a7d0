/*
 * Binds shop product rows: image, title, price with discount strike-through, stock state and
 * basket count, plus an add button that puts one unit in the basket. It builds on
 * HaminjaBaseAdapter, using its data list and _context. On add, _context is cast to
 * ShoppingInfoActivity, so the adapter only works when hosted by that activity. sortData reorders
 * data in place. getFilter returns an AppFilter that searches titles over a copy of data taken
 * when the filter is first requested, then writes the matches back into data.
 */
package ir.zallenix.haminja.adapers;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.ShoppingInfoActivity;
import ir.zallenix.haminja.core.BasketHelper;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.models.org.OrganizationModel;
import ir.zallenix.haminja.models.product.ProductModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

public class ProductsAdapter extends HaminjaBaseAdapter<ProductModel> {
    /**
     * The organization passed to BasketHelper with each added product.
     */
    private final OrganizationModel _org;
    /**
     * Public list whose contents the default sort option copies back into data; this adapter never
     * fills it itself.
     */
    public List<ProductModel> originalData = new ArrayList<ProductModel>();
    /**
     * Created lazily, so its snapshot is data as it stood at the first getFilter call.
     */
    private AppFilter filter;

    public ProductsAdapter(Context context, int layoutResourceId, List<ProductModel> data, OrganizationModel org) {
        super(context, layoutResourceId, data);
        _org = org;
    }

    @Override
    public View bindData(View rootView, final int position) {
        // A null entry returns the view without binding anything.
        if (data.get(position) == null) {
            return rootView;
        }

        final ProductModel item = data.get(position);

        ImageView img = (ImageView) rootView.findViewById(R.id.product_image);
        TextView productName = rootView.findViewById(R.id.product_name);
        TextView productPrice = rootView.findViewById(R.id.product_price);
        TextView discount = rootView.findViewById(R.id.product_discount);
        TextView count = rootView.findViewById(R.id.product_count);
        TextView moneyUnit = rootView.findViewById(R.id.product_money_unit);
        View add = rootView.findViewById(R.id.product_add);
        View notAvailable = rootView.findViewById(R.id.product_not_available);


        if (item.getImages().size() > 0) {
            Glide.with(_context)
                    .load(item.getImages().get(0).getUrl())
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(img);
        } else {
            // Clearing Glide before setting the placeholder stops a pending load from a recycled
            // row from overwriting it.
            Glide.with(_context).clear(img);
            img.setImageResource(R.drawable.no_document_icon);
        }
        // A count of 0 hides the badge; any other count is shown as a locale-formatted number.
        int itm_count = BasketHelper.getItemCount(item);
        if (itm_count == 0) {
            count.setVisibility(View.GONE);
        } else {
            count.setVisibility(View.VISIBLE);
            count.setText(String.format(HaminjaApplication.appLocale, "%d", itm_count));
        }
        productName.setText(item.getTitle());
        // A real price of 0 shows as free; any other price is shown with locale digit grouping,
        // e.g. 1250000 with thousands separators. The money unit is hidden based on the list
        // price, not the real price.
        productPrice.setText(item.getRealPrice() == 0 ? "رایگان" : String.format(HaminjaApplication.appLocale, "%,d", item.getRealPrice()));
        moneyUnit.setVisibility(item.getPrice() == 0 ? View.GONE : View.VISIBLE);
        if (item.getStock() == 0) {
            add.setVisibility(View.GONE);
            notAvailable.setVisibility(View.VISIBLE);
        } else {
            add.setVisibility(View.VISIBLE);
            notAvailable.setVisibility(View.GONE);
        }
        // With a discount, the real price is struck through and the list price goes into the
        // discount view. Without one, the paint flags are reset so a recycled row loses the
        // strike-through.
        if (item.getDiscount() > 0) {
            discount.setVisibility(View.VISIBLE);
            productPrice.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            discount.setText(String.format(HaminjaApplication.appLocale, "%,d", item.getPrice()));
        } else {
            productPrice.setPaintFlags(0);
            discount.setVisibility(View.GONE);
            discount.setText("");
        }
        notAvailable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(_context, item.getTitle() + " موجود نیست", Toast.LENGTH_SHORT).show();
            }
        });
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateBasketCount runs once right after the call and again when BasketHelper
                // invokes the callback. The full refresh redraws the count badges.
                BasketHelper.AddProduct(_context, _org, item, 1, false, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        ((ShoppingInfoActivity) _context).updateBasketCount();

                        return null;
                    }
                });
                ((ShoppingInfoActivity) _context).updateBasketCount();
                ProductsAdapter.this.notifyDataSetChanged();

            }
        });

        return rootView;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new AppFilter(data);
        }
        return filter;
    }

    /**
     * id is a sort menu item id. An unmatched id leaves the order as it is but still refreshes.
     * Collections.sort is stable, so items with equal discount or price keep their relative order.
     */
    public void sortData(int id) {
        switch (id) {
            case R.id.sort_default:
                data.clear();
                data.addAll(originalData);
                break;
            case R.id.sort_maxDiscount:
                Collections.sort(data, new Comparator<ProductModel>() {
                    @Override
                    public int compare(ProductModel x, ProductModel y) {
                        if (y.getDiscount() == x.getDiscount())
                            return 0;
                        if (y.getDiscount() > x.getDiscount())
                            return 1;
                        return -1;
                    }
                });
                break;
            case R.id.sort_maxPrice:
                Collections.sort(data, new Comparator<ProductModel>() {
                    @Override
                    public int compare(ProductModel x, ProductModel y) {
                        if (y.getPrice() == x.getPrice())
                            return 0;
                        if (y.getPrice() > x.getPrice())
                            return 1;
                        return -1;
                    }
                });
                break;
            case R.id.sort_minPrice:
                Collections.sort(data, new Comparator<ProductModel>() {
                    @Override
                    public int compare(ProductModel x, ProductModel y) {
                        if (y.getPrice() == x.getPrice())
                            return 0;
                        if (y.getPrice() < x.getPrice())
                            return 1;
                        return -1;
                    }
                });
                break;
            case R.id.sort_recent:
                // Sorts newest first by comparing createdAt values with compareTo.
                Collections.sort(data, new Comparator<ProductModel>() {
                    @Override
                    public int compare(ProductModel x, ProductModel y) {
                        return y.getCreatedAt().compareTo(x.getCreatedAt());
                    }
                });
                break;
        }
        notifyDataSetChanged();
    }

    private class AppFilter extends Filter {
        private ArrayList<ProductModel> sourceObjects;

        public AppFilter(List<ProductModel> objects) {
            // Copies the list so later changes to data do not alter the set that searches run
            // over.
            sourceObjects = new ArrayList<ProductModel>();
            synchronized (this) {
                sourceObjects.addAll(objects);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence chars) {
            // Matching is case-insensitive and trims both sides. For example, the query " Tea "
            // becomes "tea" and matches the title "Green tea".
            String filterSeq = chars == null ? null : chars.toString().toLowerCase();
            FilterResults result = new FilterResults();
            if (filterSeq != null && filterSeq.length() > 0) {
                ArrayList<ProductModel> filter = new ArrayList<ProductModel>();
                for (ProductModel object : sourceObjects) {

                    if (object.getTitle().toLowerCase().trim().contains(filterSeq.toLowerCase().trim()))
                        filter.add(object);
                }
                result.count = filter.size();
                result.values = filter;
            } else {
                // add all objects
                synchronized (this) {
                    // A null or empty query returns the whole snapshot.
                    result.values = sourceObjects;
                    result.count = sourceObjects.size();
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // NOTE: this function is *always* called from the UI thread.
            ArrayList<ProductModel> filtered = (ArrayList<ProductModel>) results.values;
            notifyDataSetChanged();
            // data is emptied and refilled from the results, so the adapter keeps the same list
            // object. With an empty query, this restores the snapshot.
            data.clear();

            for (int i = 0, l = filtered.size(); i < l; i++) {
                data.add(filtered.get(i));

            }
            notifyDataSetInvalidated();
        }
    }
}
