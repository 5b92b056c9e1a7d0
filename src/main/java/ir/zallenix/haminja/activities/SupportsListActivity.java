/*
 * Shows the support staff list fetched from "setting/support/get" and opens a chat with the person
 * who is tapped. The list starts empty and is filled on create and again on each pull-to-refresh.
 * The adapter's data field is replaced by the fetch callback and read by the click handler, so a
 * tap uses whichever list was loaded last.
 */
package ir.zallenix.haminja.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.adapers.SupportsListAdapter;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.SupportList;

import java.util.ArrayList;
import java.util.List;

public class SupportsListActivity extends BaseActivity {

    private ListView listSupports;
    private SwipeRefreshLayout swipe;
    private SupportsListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supports_list);
        swipe = findViewById(R.id.supports_swpie);
        listSupports = findViewById(R.id.supports_list);
        adapter = new SupportsListAdapter(this,
                R.layout.support_person_item,
                new ArrayList<SupportList>());

        listSupports.setAdapter(adapter);
        listSupports.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SupportsListActivity.this, SupportChatActivity.class);
                // The tapped row's person goes in the Serializable extra "user" that
                // SupportChatActivity requires; that screen closes itself without it.
                intent.putExtra("user", adapter.data.get(position).getPerson());
                startActivity(intent);
            }
        });
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getSupports();
            }
        });
        getSupports();
    }

    private void getSupports() {
        // Shows the refresh indicator for both the first load and a pull-to-refresh.
        swipe.setRefreshing(true);
        new RestManager()
                .getMarketIon(this, "setting/support/get", "")
                .as(new TypeToken<BaseModel<List<SupportList>>>() {
                })
                .setCallback(new FutureCallback<BaseModel<List<SupportList>>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<List<SupportList>> result) {
                        try {
                            // The list from the reply replaces the adapter's data as a whole
                            // rather than being appended.
                            adapter.data = result.getData();
                            adapter.notifyDataSetChanged();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        } finally {
                            // Runs on success and on failure, so the indicator always stops once
                            // the reply is handled.
                            swipe.setRefreshing(false);
                        }
                    }
                });

    }
}
