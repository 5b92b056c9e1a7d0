/*
 * Supplies a base list adapter that holds a list of items plus a row layout resource and leaves
 * filling each row to subclasses. Both getView variants inflate or reuse a row and then pass it
 * with its position to the abstract bindData, so subclasses only write binding code. The
 * hasAnimation flags are sized to the list given at construction.
 */
package ir.zallenix.haminja.adapers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public abstract class VisitBaseAdapter<T> extends BaseAdapter implements AdapterInterface, Filterable {

    /**
     * One flag per item, sized once from the initial list length in the constructor.
     */
    public boolean[] hasAnimation;

    public LayoutInflater inflater;
    public int resource;
    public Context _context;
    public List<T> data = new ArrayList<>();

    public VisitBaseAdapter(Context context, int resource, List<T> data) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = resource;
        this._context = context;
        this.data = data;
        // A null list throws here, because size() is called on it.
        hasAnimation = new boolean[data.size()];
    }

    public List<T> getList() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        // Android passes null when there is no recycled row to reuse, so a new one is inflated
        // from the layout resource.
        if (convertView == null) {
            rowView = inflater.inflate(resource, parent, false);
        } else {
            rowView = convertView;
        }
        return bindData(rowView, position);
    }

    /**
     * Always inflates a fresh row and never reuses one, for callers building rows outside normal
     * list recycling.
     */
    public View getView(int position, ViewGroup parent) {

        View rowView = inflater.inflate(resource, parent, false);
        return bindData(rowView, position);
    }

    @Override
    public abstract View bindData(View convertView, int position);
}
