/*
 * Lists the organizations in the subcategory passed as the "category" extra, fetched from the
 * operation/search endpoint and limited to DbHelper's current city when one is set. loadData runs
 * once in onCreate and again on each swipe-to-refresh. The refresh spinner shows from the start of
 * each request until the callback's finally block clears it. Tapping a row opens that
 * organization's info page, sharing the row's logo view, and the floating button opens
 * NearMeActivity for the same category.
 */
package ir.zallenix.haminja.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.adapers.OrganizationAdapter;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.DbHelper;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.StateCityModel;
import ir.zallenix.haminja.models.org.OrganizationModel;

import java.util.ArrayList;
import java.util.List;

public class OrganizationsActivity extends BaseActivity {
    private OrganizationAdapter adapter;
    private ListView lstOrgs;
    private SwipeRefreshLayout swipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orgs);
        // Declared final so the refresh and button listeners can capture it; the same value is the
        // title, the search subcategory and the extra handed to NearMeActivity.
        final String category = getIntent().getStringExtra("category");
        if (category == null) finish();
        //noinspection ConstantConditions
        getSupportActionBar().setTitle(category);

        lstOrgs = findViewById(R.id.orgs_lstOrganizations);
        lstOrgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row model comes from the list's current data, so a tap uses the result of
                // the most recent successful load.
                OrganizationModel m = (OrganizationModel) lstOrgs.getItemAtPosition(position);
                View logo = view.findViewById(R.id.org_logo);
                Constants.showOrgInfoPage(OrganizationsActivity.this, logo, m);
            }
        });
        swipe = findViewById(R.id.orgs_swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(category);
            }
        });

        // The adapter starts empty; each successful loadData swaps in a new data list instead of
        // appending to the old one.
        adapter = new OrganizationAdapter(this, R.layout.org_item, new ArrayList<OrganizationModel>(), false);
        lstOrgs.setAdapter(adapter);

        findViewById(R.id.category_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(OrganizationsActivity.this, NearMeActivity.class);
                i.putExtra("category", category);
                startActivity(i);
            }
        });
        loadData(category);
    }

    /**
     * Builds a body holding subCategory and, only when a current city exists, its cityId, so
     * without a city the search is not limited by location. Each call starts a new request, and
     * every callback turns the spinner off in its finally block.
     */
    private void loadData(final String subCategory) {
        swipe.setRefreshing(true);
        JsonObject o = new JsonObject();
        o.addProperty("subCategory", subCategory);
        StateCityModel city = DbHelper.currentCity(this);
        if (city != null)
            o.addProperty("cityId", city.getId());
        new RestManager().getIon(this, "operation/search", o.toString())
                .as(new TypeToken<BaseModel<List<OrganizationModel>>>() {
                })
                .setCallback(new FutureCallback<BaseModel<List<OrganizationModel>>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<List<OrganizationModel>> result) {
                        try {
                            if (e != null) throw e;

                            int resultCount = result.getData().size();
                            // An empty result leaves the previous rows and title in place rather
                            // than clearing them.
                            if (resultCount > 0) {
                                adapter.data = result.getData();
                                adapter.notifyDataSetChanged();

                                //noinspection ConstantConditions
                                getSupportActionBar().setTitle(String.format(HaminjaApplication.appLocale, "%s (%d)", subCategory, resultCount));
                            }
                        } catch (Exception x) {
                            // Failures, including one rethrown from e, are only logged, so the
                            // list keeps its old contents.
                            x.printStackTrace();
                        } finally {
                            // Runs on success, on empty results and on failure alike, so the
                            // spinner never stays on after a request ends.
                            swipe.setRefreshing(false);
                        }
                    }
                });
    }
}
