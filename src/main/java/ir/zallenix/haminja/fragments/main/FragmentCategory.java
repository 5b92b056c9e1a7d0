/*
 * Shows a pull-to-refresh list of category names fetched from the server and opens
 * OrganizationsActivity for the tapped name. onViewCreated wires the swipe layout, adapter and
 * click handler, then starts the first background load. GetSubcategories fetches off the main
 * thread and swaps the result into the shared adapter, turning the refresh indicator on and off
 * around the load.
 */
package ir.zallenix.haminja.fragments.main;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.OrganizationsActivity;
import ir.zallenix.haminja.adapers.CategoryAdapter;
import ir.zallenix.haminja.core.RestManager;

import java.util.ArrayList;
import java.util.List;

public class FragmentCategory extends Fragment {
    /**
     * Starts with an empty list; its data field is replaced wholesale by each non-empty load.
     */
    private CategoryAdapter adapter;
    private ListView lstCategories;
    private SwipeRefreshLayout swipe;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_cats, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipe = view.findViewById(R.id.main_cat_swipe);

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                // Cleared here and switched back on by the task's onPreExecute, so the indicator
                // follows the task rather than the gesture.
                swipe.setRefreshing(false);
                new GetSubcategories().execute(this);
            }
        });

        adapter = new CategoryAdapter(getContext(), R.layout.category_item, new ArrayList<String>());

        lstCategories = view.findViewById(R.id.main_lstCategory);
        lstCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Read from the list view, so it is whatever the adapter holds at that position,
                // passed on as the "category" extra.
                String category = (String)lstCategories.getItemAtPosition(position);
                Intent intent = new Intent(getContext(), OrganizationsActivity.class);
                intent.putExtra("category", category);
                startActivity(intent);
            }
        });

        lstCategories.setAdapter(adapter);

        // Runs after the adapter is attached, because onPostExecute writes straight into it.
        new GetSubcategories().execute(this);
    }

    private class GetSubcategories extends AsyncTask<Object, Void, List<String>> {

        @Override
        protected void onPreExecute() {
            swipe.setRefreshing(true);
        }

        @Override
        protected List<String> doInBackground(Object... objects) {
            return RestManager.getSubCategories(getContext());
        }

        @Override
        protected void onPostExecute(List<String> categories) {
            // A null or empty result keeps the previously shown categories instead of blanking the
            // list.
            if (categories != null && categories.size() > 0) {
                adapter.data = categories;
                adapter.notifyDataSetChanged();
            }
            swipe.setRefreshing(false);
        }
    }
}
