/*
 * Shows a list of plain subcategory strings and supports filtering by substring. bindData puts
 * each string into the row's text1 view. getFilter lazily creates an AppFilter holding a one-time
 * copy of data. Each search matches against that copy and replaces the contents of data with the
 * result.
 */
package ir.zallenix.haminja.adapers;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SubCategoryAdapter extends HaminjaBaseAdapter<String> {

    /**
     * Created on the first getFilter call and reused, so later searches all start from the strings
     * data held then.
     */
    private AppFilter filter;

    public SubCategoryAdapter(Context ctx, int viewResourceId, List<String> objects) {
        super(ctx, viewResourceId, objects);
    }

    @Override
    public View bindData(View convertView, int i) {
        // Null strings leave the row unfilled.
        if (data.get(i) == null) {
            return convertView;
        }

        final String item = data.get(i);
        // The row layout must contain a TextView with the platform id text1.
        TextView itemName = convertView.findViewById(android.R.id.text1);

        itemName.setText(item);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            // The copy of data is taken here, the first time a filter is requested.
            filter = new AppFilter(data);
        }
        return filter;
    }

    private class AppFilter extends Filter {

        private ArrayList<String> sourceObjects;

        public AppFilter(List<String> objects) {
            // A separate list is needed because publishResults clears data; otherwise the source
            // would shrink with every search.
            sourceObjects = new ArrayList<>();
            synchronized (this) {
                sourceObjects.addAll(objects);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence chars) {
            String filterSeq = chars == null ? null : chars.toString().toLowerCase();
            FilterResults result = new FilterResults();
            // A null or empty query returns the whole copy, which restores every subcategory.
            if (filterSeq != null && filterSeq.length() > 0) {
                ArrayList<String> filter = new ArrayList<>();

                // A string matches if, lowercased and trimmed, it contains the trimmed lowercase
                // query, e.g. "ab" matches "Cab".
                for (String object : sourceObjects) {
                    // the filtering itself:
                    if (object.toLowerCase().trim().contains(filterSeq.toLowerCase().trim()))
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
            ArrayList<String> filtered = (ArrayList<String>) results.values;
            notifyDataSetChanged();
            // data is refilled in place from the results, so the adapter keeps the same list
            // object.
            data.clear();
            for (int i = 0, l = filtered.size(); i < l; i++)
                data.add(filtered.get(i));
            notifyDataSetInvalidated();
        }
    }
}
