/*
 * Shows state or city names in a plain one-line list and lets the user narrow it by typing.
 * bindData writes each entry's name into the row's text view. getFilter lazily creates an
 * AppFilter that copies data once. Each search matches names against that copy and replaces the
 * contents of data with the matches.
 */
package ir.zallenix.haminja.adapers;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import ir.zallenix.haminja.models.StateCityModel;

import java.util.ArrayList;
import java.util.List;

public class StateCityAdapter extends HaminjaBaseAdapter<StateCityModel> {

    /**
     * Created on the first getFilter call and reused afterwards, so it keeps the entries data held
     * at that moment.
     */
    private AppFilter filter;

    public StateCityAdapter(Context ctx, int viewResourceId, List<StateCityModel> objects) {
        super(ctx, viewResourceId, objects);
    }

    @Override
    public View bindData(View convertView, int i) {
        if (data.get(i) == null) {
            return convertView;
        }

        final StateCityModel item = data.get(i);
        // The row layout passed to the constructor must contain a TextView with the platform id
        // text1, as the platform's simple list item layouts do.
        TextView itemName = (TextView) convertView.findViewById(
                android.R.id.text1);

        itemName.setText(item.getName());

        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new AppFilter(data);
        }
        return filter;
    }


    private class AppFilter extends Filter {

        private ArrayList<StateCityModel> sourceObjects;

        public AppFilter(List<StateCityModel> objects) {
            // A separate copy is needed because publishResults clears data; without it, a second
            // search would start from the previous search's matches only.
            sourceObjects = new ArrayList<>();
            synchronized (this) {
                sourceObjects.addAll(objects);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence chars) {
            String filterSeq = chars == null ? null : chars.toString().toLowerCase();
            FilterResults result = new FilterResults();
            // A null or empty query returns the whole copy, which restores the full list.
            if (filterSeq != null && filterSeq.length() > 0) {
                ArrayList<StateCityModel> filter = new ArrayList<>();

                for (StateCityModel object : sourceObjects) {
                    // the filtering itself:
                    if (object.getName().toLowerCase().trim().contains(filterSeq.toLowerCase().trim()))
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
            ArrayList<StateCityModel> filtered = (ArrayList<StateCityModel>) results.values;
            notifyDataSetChanged();
            // The results replace data's contents in place, so the adapter keeps the same list
            // object.
            data.clear();
            for (int i = 0, l = filtered.size(); i < l; i++)
                data.add(filtered.get(i));
            notifyDataSetInvalidated();
        }
    }
}
