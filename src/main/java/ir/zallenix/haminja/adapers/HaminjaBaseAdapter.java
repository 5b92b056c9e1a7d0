/*
 * Base class for the list and grid adapters. It holds the backing list, the inflater and the row
 * layout id. getView inflates the layout, or reuses the view the list passes back, and passes it
 * with the position to the subclass's bindData, which fills in the row. Count, item and id all
 * come straight from the backing list.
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

public abstract class HaminjaBaseAdapter<T> extends BaseAdapter implements AdapterInterface, Filterable {
    public LayoutInflater inflater;
    public Context _context;
    /**
     * Sized once from the list given to the constructor, one flag per item.
     */
    public boolean[] hasAnimation;

    public List<T> getList() {
        return data;
    }

    /**
     * Replaced in the constructor by the caller's list. Subclasses and callers may also assign a
     * new list here and then call notifyDataSetChanged.
     */
    public List<T> data = new ArrayList<>();
    public int resource;

    public HaminjaBaseAdapter(Context context, int resource, List<T> objects) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = resource;
        _context = context;
        // The caller's list itself is stored, so changes made to it appear after
        // notifyDataSetChanged.
        data = objects;
        hasAnimation = new boolean[objects.size()];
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
        // The id is just the position, so it does not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is rebound instead of inflating a new row.
        return bindData(convertView == null
                ? inflater.inflate(resource, parent, false)
                : convertView, position);
    }

    /**
     * Always inflates a fresh row, for callers that build rows outside an AdapterView.
     */
    public View getView(int position, ViewGroup parent) {
        return bindData(inflater.inflate(resource, parent, false), position);
    }

    /**
     * The returned view is what the list shows. A subclass may return a view other than the one
     * passed in.
     */
    @Override
    public abstract View bindData(View view, int position);

}
