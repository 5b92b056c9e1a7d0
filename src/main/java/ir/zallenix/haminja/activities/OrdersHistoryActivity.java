/*
 * Lists the user's past orders from the server with pull-to-refresh and opens OrderDetailActivity
 * for a tapped order. loadData runs on create and on each swipe; a non-empty reply replaces the
 * list and adds the count to the title. Going back returns to MainActivity, starting it if it is
 * not running.
 */
package ir.zallenix.haminja.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.adapers.OrderHistoryAdapter;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.order.OrderHistoryModel;

import java.util.ArrayList;
import java.util.List;

public class OrdersHistoryActivity extends BaseActivity {

    private ListView lstOrders;
    private OrderHistoryAdapter adapter;
    private SwipeRefreshLayout swipe;
    /**
     * The action bar title as first set, kept so the count can be appended to it on each reload,
     * e.g. "Orders" with 3 orders becomes "Orders (3)".
     */
    private String title;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before setContentView, so it holds the label the action bar starts with.
        title =   getSupportActionBar().getTitle().toString();

        setContentView(R.layout.activity_orders_history);

        swipe =findViewById(R.id.orders_swipe);
        lstOrders = findViewById(R.id.orders_lstOrder);

        lstOrders.setEmptyView(findViewById(R.id.orders_empyView));

        adapter = new OrderHistoryAdapter(this,R.layout.order_history_item,new ArrayList<>());

        lstOrders.setAdapter(adapter);

        lstOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                OrderHistoryModel order = (OrderHistoryModel) lstOrders.getItemAtPosition(position);

                Intent intent = new Intent(OrdersHistoryActivity.this,OrderDetailActivity.class);
                // The key is the class name, the same key OrderDetailActivity reads the order
                // with.
                intent.putExtra(OrderHistoryModel.class.getName(),order);
                startActivity(intent);

            }
        });

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });



        loadData();


    }




    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    private void loadData() {

        // The spinner is turned on here as well, so a load started from onCreate also shows it.
        if (swipe != null)swipe.setRefreshing(true);

        JsonObject param = new JsonObject();

        // A null value is stored as JSON null, so the body is {"status":null}.
        param.add("status",null);

        RestManager man = new RestManager();

        man.getMarketIon(this,"order/user/get",param.toString())
                .as(new TypeToken<BaseModel<List<OrderHistoryModel>>>(){})
                .setCallback(new FutureCallback<BaseModel<List<OrderHistoryModel>>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<List<OrderHistoryModel>> result) {
                        try {

                            if (e != null) throw e;

                            // An empty reply keeps the list and title as they were, so a refresh
                            // that finds no orders does not clear earlier results.
                            if (result.getData().size() > 0){

                                adapter.data = result.getData();
                                adapter.notifyDataSetChanged();

                                getSupportActionBar().setTitle(String.format(HaminjaApplication.appLocale,"%s (%d)",title,result.getData().size()));
                            }

                        }catch (Exception ex){
                            Toast.makeText(OrdersHistoryActivity.this, "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                        }finally {

                            // Turned off in finally so the spinner stops after success, empty data
                            // or an error.
                            if (swipe != null)swipe.setRefreshing(false);

                        }
                    }
                });



    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // super has already finished this activity; if MainActivity is not running it is started
        // and brought forward, and finishAffinity closes this activity and those below it in the
        // task that share its affinity.
        if (HaminjaApplication.isActivityRunning(MainActivity.class)) {
            this.finish();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            this.finishAffinity();
        }

    }
}
