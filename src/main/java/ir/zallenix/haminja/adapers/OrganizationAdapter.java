/*
 * Binds organizations to list rows and lets the list be narrowed by a name search. bindData writes
 * the name and, where the layout has those views, the description and logo. getFilter builds
 * AppFilter once, copying the adapter's data as it is at that moment. Every later filter pass
 * searches that copy, and publishResults replaces the contents of data with the result.
 */
package ir.zallenix.haminja.adapers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.common.ImageLetterView;
import ir.zallenix.haminja.models.org.OrganizationModel;

import java.util.ArrayList;
import java.util.List;

public class OrganizationAdapter extends HaminjaBaseAdapter<OrganizationModel> implements Filterable {

    private final boolean _showHero;

    public OrganizationAdapter(Context _context, int resource, List<OrganizationModel> _sourceObjects, boolean showHero) {
        super(_context, resource, _sourceObjects);
        _showHero = showHero;
    }

    @Override
    public View bindData(View retView, int position) {
        if (data.get(position) == null)
            return retView;
        final OrganizationModel item = data.get(position);
        TextView org_name = (TextView) retView.findViewById(R.id.org_name);
        TextView org_discription = (TextView) retView.findViewById(R.id.org_description);
        ImageLetterView org_logo = (ImageLetterView) retView.findViewById(R.id.org_logo);

        // Falling back to android.R.id.text1 lets the adapter work with simple row layouts that
        // have no org_name view.
        TextView text1 = org_name == null ? ((TextView) retView.findViewById(android.R.id.text1)) : org_name;
        text1.setText(item.getName());

        if (org_discription != null)
            org_discription.setText(item.getDescription());

        // Without a logo, a null URL is passed along with the name, so the view receives the name
        // in either case.
        if (org_logo != null) {
            if (item.getLogo() != null)
                org_logo.setValue(item.getLogo().getUrl(), item.getName());
            else
                org_logo.setValue(null, item.getName());
        }
        return retView;
    }

    /**
     * Created lazily and then kept, so later filter calls reuse the same snapshot even if data
     * changes afterwards.
     */
    private AppFilter filter;

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new AppFilter(data);
        }
        return filter;
    }

    @SuppressLint("DefaultLocale")
    private class AppFilter extends Filter {
        /**
         * A separate copy is needed because publishResults clears data. Filtering straight from
         * data would lose the items that the previous query did not match.
         */
        private ArrayList<OrganizationModel> sourceObjects = new ArrayList<>();

        public AppFilter(List<OrganizationModel> objects) {
            synchronized (this) {
                sourceObjects.addAll(objects);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence chars) {
            // Android's Filter runs this method on a worker thread.
            String filterString = chars == null ? null : chars.toString().toLowerCase();
            FilterResults result = new FilterResults();

            // A null or empty query returns the whole snapshot, which restores the full list.
            if (filterString != null && filterString.length() > 0) {
                ArrayList<OrganizationModel> filterList = new ArrayList<>();
                for (OrganizationModel object : sourceObjects) {
                    // Both sides are lowercased and trimmed, so the query " Caf " matches the name
                    // "My Cafe".
                    if (object.getName().toLowerCase().trim().contains(filterString.toLowerCase().trim())) {
                        filterList.add(object);
                    }
                }
                result.count = filterList.size();
                result.values = filterList;
            } else {
                synchronized (this) {
                    result.values = sourceObjects;
                    result.count = sourceObjects.size();
                }
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. data is emptied and refilled in place from the filtered list,
            // so the list object itself stays the same.
            ArrayList<OrganizationModel> filtered = (ArrayList<OrganizationModel>) results.values;
            OrganizationAdapter.this.notifyDataSetChanged();
            OrganizationAdapter.this.data.clear();
            for (int i = 0, l = filtered.size(); i < l; i++)
                OrganizationAdapter.this.data.add(filtered.get(i));
            OrganizationAdapter.this.notifyDataSetInvalidated();
        }
    }
}
