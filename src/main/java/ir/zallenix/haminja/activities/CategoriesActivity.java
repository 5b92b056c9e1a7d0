/*
 * Lists the category names fetched from the server, lets the user filter them from a search box in
 * the action bar, and opens OrganizationsActivity for a tapped category. GetSubcategories loads
 * the names off the main thread at start and on each pull-to-refresh. It replaces the adapter's
 * data only when something comes back. The search view feeds each change of text to the adapter's
 * filter.
 */
package ir.zallenix.haminja.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.adapers.CategoryAdapter;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.RestManager;

import java.util.ArrayList;
import java.util.List;

public class CategoriesActivity extends BaseActivity {

    private ListView lstCategories;
    private CategoryAdapter adapter;
    private SwipeRefreshLayout swipe;
    public SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cats);

        swipe = findViewById(R.id.main_cat_swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is switched off here and back on by the task's onPreExecute; the
                // listener passed to execute is not read by doInBackground.
                swipe.setRefreshing(false);
                new GetSubcategories().execute(this);
            }
        });

        adapter= new CategoryAdapter(this,R.layout.category_item,new ArrayList<String>());
        lstCategories=findViewById(R.id.main_lstCategory);
        lstCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped item is the category string itself, passed on under the key category.
                String link= (String) lstCategories.getItemAtPosition(position);
                Intent intent = new Intent(CategoriesActivity.this,OrganizationsActivity.class);
                intent.putExtra("category",link);
                startActivity(intent);
            }
        });
        lstCategories.setAdapter(adapter);

        new GetSubcategories().execute(this);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu to add items to action bar if it is present.
        getMenuInflater().inflate(R.menu.search_bar, menu);
        //Get handle of search menu item
        MenuItem searchViewMenuItem = menu.findItem(R.id.action_search);
        //Get actual search view control from menu item
        if(searchViewMenuItem != null) {
            searchView =(SearchView)MenuItemCompat.getActionView(searchViewMenuItem);
        }
        // initSearchView reads searchView, so it relies on the menu having the search item.
        initSearchView();
        return super.onCreateOptionsMenu(menu);
    }

    public void initSearchView(){
        // Styles the support library's search box with a hint and a transparent plate in place of
        // its default background.
        EditText searchtext =  searchView.findViewById(R.id.search_src_text);
        searchtext.setHint("جستجو ...");

        View searchplate=searchView.findViewById(R.id.search_plate);
        searchplate.setBackgroundColor(ContextCompat.getColor(this,android.R.color.transparent));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering runs on every keystroke; returning false leaves the default handling
                // in place as well.
                adapter.getFilter().filter(s);
                return false;
            }
        });
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        // Links the view to this activity's searchable configuration, so a submitted query goes
        // through the search manager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

    }


    private class GetSubcategories extends AsyncTask<Object, Void, List<String>> {
        @Override
        protected void onPreExecute() {
            swipe.setRefreshing(true);
        }

        @Override
        protected List<String> doInBackground(Object[] params) {
            // Runs on a worker thread; the result comes back to onPostExecute on the main thread.
            return RestManager.getSubCategories(CategoriesActivity.this);
        }

        @Override
        protected void onPostExecute(List<String> result) {
            // A null or empty answer keeps the current list; the spinner stops either way.
            if( result!=null && result.size()>0 ){
                // The new list is set straight on the adapter's field, then the list view is told
                // to redraw.
                adapter.data=result;
                adapter.notifyDataSetChanged();
            }
            swipe.setRefreshing(false);
        }
    }

}
