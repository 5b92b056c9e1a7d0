/*
 * Shows a list of registered base entries, each row with a name and an optional mobile, manager
 * and address, and supports text search over them. bindData fills a recycled row from the
 * adapter's data list and makes the mobile number open the phone dialer. getFilter lazily creates
 * an AppFilter that copies data once. Each later search works on that copy and writes its matches
 * back into data, so the list shows only matching entries until the query is cleared.
 */
package ir.zallenix.haminja.adapers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.models.RegisterBaseModel;

import java.util.ArrayList;
import java.util.List;

public class RegisterBaseAdapter extends HaminjaBaseAdapter<RegisterBaseModel> implements Filterable {

    /**
     * Created on the first getFilter call and then reused, so its copy of the entries is taken
     * only once.
     */
    private AppFilter filter;

    public RegisterBaseAdapter(Context ctx, int viewResourceId, List<RegisterBaseModel> objects) {
        super(ctx, viewResourceId, objects);
    }

    @Override
    public View bindData(View convertView, int i) {
        // A null entry leaves the row as it came in, without binding any fields.
        if (data.get(i) == null) {
            return convertView;
        }

        final RegisterBaseModel item = data.get(i);
        TextView itemTitle = (TextView) convertView.findViewById(R.id.base_name);
        final TextView itemMobile = (TextView) convertView.findViewById(R.id.base_mobile);
        TextView itemManager = (TextView) convertView.findViewById(R.id.base_manager);
        TextView itemAddress = (TextView) convertView.findViewById(R.id.base_address);

        itemTitle.setText(item.getName());
        // Each optional field is set to GONE when null so it takes no space, and set back to
        // VISIBLE otherwise, because a recycled row may still carry the visibility chosen for
        // another entry.
        if (item.getMobile() != null) {
            itemMobile.setVisibility(View.VISIBLE);
            itemMobile.setText(item.getMobile());
        } else {
            itemMobile.setVisibility(View.GONE);
        }
        if (item.getManager() != null) {
            itemManager.setVisibility(View.VISIBLE);
            itemManager.setText(item.getManager());
        } else {
            itemManager.setVisibility(View.GONE);
        }
        if (item.getAddress() != null) {
            itemAddress.setVisibility(View.VISIBLE);
            itemAddress.setText(item.getAddress());
        } else {
            itemAddress.setVisibility(View.GONE);
        }

        // A new listener is set on every bind so a recycled row dials the number of the entry now
        // shown, not the one it held before.
        itemMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item.getMobile() == null) {
                    return;
                }
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to start the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts(
                        "tel", item.getMobile(), null));
                _context.startActivity(intent);
            }
        });

        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            // Passing data here means the filter's copy holds whatever data contained at this
            // first call.
            filter = new AppFilter(data);
        }
        return filter;
    }


    private class AppFilter extends Filter {

        private ArrayList<RegisterBaseModel> sourceObjects;

        public AppFilter(List<RegisterBaseModel> objects) {
            // The entries are copied into a separate list, so clearing data in publishResults does
            // not empty the filter's source.
            sourceObjects = new ArrayList<>();
            synchronized (this) {
                sourceObjects.addAll(objects);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence chars) {
            String filterSeq = chars == null ? null : chars.toString().toLowerCase();
            FilterResults result = new FilterResults();
            // A null or empty query takes the else branch and returns the full copy, which
            // restores the unfiltered list.
            if (filterSeq != null && filterSeq.length() > 0) {
                ArrayList<RegisterBaseModel> filter = new ArrayList<>();

                // An entry matches if its name, address or manager contains the query,
                // case-insensitively and with outer spaces trimmed on both sides, so a query " ab"
                // matches the name "Cab"; null address or manager fields are skipped.
                for (RegisterBaseModel object : sourceObjects) {
                    // the filtering itself:
                    if (object.getName().toLowerCase().trim().contains(filterSeq.toLowerCase().trim())
                            || (object.getAddress() != null && object.getAddress().toLowerCase().trim().contains(filterSeq.toLowerCase().trim()))
                            || (object.getManager() != null && object.getManager().toLowerCase().trim().contains(filterSeq.toLowerCase().trim())))
                        filter.add(object);
                }
                result.count = filter.size();
                result.values = filter;
            } else {
                // add all objects
                synchronized (this) {
                    result.values = sourceObjects;
                    result.count = sourceObjects.size();
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // NOTE: this function is *always* called from the UI thread.
            ArrayList<RegisterBaseModel> filtered = (ArrayList<RegisterBaseModel>) results.values;
            notifyDataSetChanged();
            // data's contents are replaced in place with the results, so the adapter keeps the
            // same list object.
            data.clear();
            for (int i = 0, l = filtered.size(); i < l; i++)
                data.add(filtered.get(i));
            notifyDataSetInvalidated();
        }
    }
}
