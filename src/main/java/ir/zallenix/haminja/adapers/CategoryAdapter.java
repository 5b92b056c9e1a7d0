/*
 * Lists category names and filters them by a case-insensitive substring match. The filter copies
 * data once, when getFilter is first called, and always matches against that copy. publishResults
 * then overwrites data with the matches, so clearing the query brings back the full copied list.
 */
package ir.zallenix.haminja.adapers;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import ir.zallenix.haminja.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends HaminjaBaseAdapter<String> implements Filterable {

    /**
     * Created on the first getFilter call and reused afterwards, so its source list is fixed at
     * that moment.
     */
    private AppFilter filter;

    public CategoryAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }

    @Override
    public View bindData(View itemView, int position) {
        if (data.get(position) == null)
            return itemView;

        String item = data.get(position);

        TextView name = (TextView) itemView.findViewById(R.id.category_name);
        name.setText(item);
        return itemView;
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new AppFilter(data);
        return filter;
    }

    private class AppFilter extends Filter {
        private ArrayList<String> sourceObjects = new ArrayList<>();

        public AppFilter(List<String> objects) {
            synchronized (this) {
                sourceObjects.addAll(objects);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence chars) {
            String filterSeq = chars == null ? null : chars.toString().toLowerCase();
            FilterResults result = new FilterResults();
            // Example: with source Food, Sea food, Toys, the query "FOO " matches Food and Sea
            // food, since both sides are lower-cased and trimmed; a null or empty query returns
            // the whole copy.
            if (filterSeq != null && filterSeq.length() > 0) {
                ArrayList<String> filter = new ArrayList<>();

                for (String object : sourceObjects) {
                    if (object.toLowerCase().trim().contains(filterSeq.toLowerCase().trim()))
                        filter.add(object);
                }
                result.count = filter.size();
                result.values = filter;
            } else {
                synchronized (this) {
                    result.values = sourceObjects;
                    result.count = sourceObjects.size();
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<String> filtered = (ArrayList<String>) results.values;
            notifyDataSetChanged();
            // data is refilled in place, so the adapter keeps its own list object while its
            // contents become the filtered ones.
            data.clear();
            for (int i = 0, l = filtered.size(); i < l; i++)
                data.add(filtered.get(i));
            notifyDataSetInvalidated();
        }
    }
}
