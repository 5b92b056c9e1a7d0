/*
 * Lists shops (organizations) in a RecyclerView, each row with a name, description, logo and an
 * expandable grid of products. Each bind gives the row a new empty product grid adapter. The grid
 * is only filled the first time the row is expanded, when getProducts asks the server for the
 * shop's first page of products. The tapped row's view context, which must be a BaseActivity, is
 * kept to show the progress dialog and to start the shop info screen.
 */
package ir.zallenix.haminja.adapers;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.expansionpanel.ExpansionLayout;
import com.github.florent37.expansionpanel.viewgroup.ExpansionLayoutCollection;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.ShoppingInfoActivity;
import ir.zallenix.haminja.common.ImageLetterView;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.org.Logo;
import ir.zallenix.haminja.models.org.OrganizationModel;
import ir.zallenix.haminja.models.product.ProductModel;

import java.util.ArrayList;
import java.util.List;

public class MainShopAdapter extends RecyclerView.Adapter<MainShopAdapter.MyViewHolder> {
    private List<OrganizationModel> data;
    /**
     * Set on every bind from the row's context. getProducts and the click handlers use it, so it
     * holds whichever activity bound a row last.
     */
    private BaseActivity context;

    public MainShopAdapter(List<OrganizationModel> data) {
        this.data = data;
    }

    public List<OrganizationModel> getData() {
        return data;
    }

    /**
     * Only swaps the list. The caller must notify the adapter for the rows to change.
     */
    public void setData(List<OrganizationModel> newData) {
        data = newData;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_shop_item, parent, false);
        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final OrganizationModel item = data.get(position);
        holder.name.setText(item.getName());
        holder.about.setText(item.getDescription());
        Logo logo = item.getLogo();

        context = (BaseActivity) holder.itemView.getContext();
        // A new, empty product adapter on every bind means the row fetches its products again
        // after it is rebound and expanded.
        final GridProductAdapter adapter = new GridProductAdapter(context, R.layout.post_grid_item, new ArrayList<ProductModel>());
        holder.grid.setAdapter(adapter);

        if(logo != null) {
            holder.senderImage.setValue(logo.getUrl(), item.getName());
        }
        else{
            // With no logo, null is passed with the name so the view can draw without an image
            // URL.
            holder.senderImage.setValue(null, item.getName());
        }
        // Every row's expansion layout joins the one collection shared by all rows.
        expansionsCollection.add(holder.getExpansionLayout());
        // A recycled row drops the listener of the shop it showed before.
        holder.getExpansionLayout().removeListener(holder.expansionListener);
        holder.expansionListener = new ExpansionLayout.Listener() {
            @Override
            public void onExpansionChanged(ExpansionLayout expansionLayout, boolean expanded) {
                // Products are fetched only on expanding. getProducts returns at once if this
                // row's adapter already has items.
                if(expanded) {
                    getProducts(adapter, item);
                }
                // Any tap in the product grid opens the shop's info screen with the organization,
                // not the product that was tapped.
                holder.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(context, ShoppingInfoActivity.class);
                        intent.putExtra("org", item);
                        context.startActivity(intent);
                    }
                });

            }
        };
        // Stored on the holder so the next bind of this holder can remove it before adding its
        // own.
        holder.getExpansionLayout().addListener(holder.expansionListener);

        holder.senderImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent intent = new Intent(context, ShoppingInfoActivity.class);
                    intent.putExtra("org", item);
                    context.startActivity(intent);
            }
        });
    }


    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * One collection for the whole adapter, shared by all rows.
     */
    private final ExpansionLayoutCollection expansionsCollection = new ExpansionLayoutCollection();

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView about;
        ImageLetterView senderImage;
        GridView grid;
        ExpansionLayout expansionLayout;
        ExpansionLayout.Listener expansionListener;

        public MyViewHolder(final View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.org_name);
            about = itemView.findViewById(R.id.org_description);
            senderImage = itemView.findViewById(R.id.org_logo);
            grid = itemView.findViewById(R.id.main_shop_dgvProducts);
            expansionLayout = itemView.findViewById(R.id.expansionLayout);

        }

        public void bind(Object payload) {
            // Collapses the row at once, without animation.
            expansionLayout.collapse(false);
        }

        public ExpansionLayout getExpansionLayout() {
            return expansionLayout;
        }

    }

    void getProducts(final GridProductAdapter adapter, OrganizationModel org) {
        // An adapter that already has products is not fetched again, so expanding a row a second
        // time makes no request.
        if(adapter.data.size() > 0)
            return;
        // The dialog is closed in the finally block, whether the request succeeds or fails.
        context.showProgressDialog();
        JsonObject request = new JsonObject();
        request.addProperty("orgId", org.getId());
        JsonObject pageRequest = new JsonObject();
        pageRequest.addProperty("page", 1);
        // Asks for page 1 with 10 products, of which at most four are shown.
        pageRequest.addProperty("count", 10);

        request.add("pageJSON", pageRequest);
        // The body is the JSON text, such as {"orgId":…,"pageJSON":{"page":1,"count":10}}. The
        // reply is parsed as a BaseModel wrapping a product list.
        Future<BaseModel<List<ProductModel>>> getFuture = new RestManager().getOpenMarketIon(context, "product/org/get", request.toString())
                .as(new TypeToken<BaseModel<List<ProductModel>>>() {
                });

        getFuture.setCallback(new FutureCallback<BaseModel<List<ProductModel>>>() {
            @Override
            public void onCompleted(Exception e, BaseModel<List<ProductModel>> result) {
                try {
                    // Rethrowing a network error sends it to the catch below, which prints it and
                    // leaves the grid empty.
                    if(e != null)
                        throw e;
                    // keep at most four products that have an image
                    List<ProductModel> data = new ArrayList<>();
                    // Only products with an image are kept, because the grid shows each product's
                    // first image. The loop stops once a fourth product is added: with image
                    // counts 0, 2, 1, 1, 3 the last four products are kept.
                    for (ProductModel product : result.getData()) {
                        if(product.getImages().size() > 0)
                            data.add(product);
                        if(data.size() > 3)
                            break;
                    }
                    // The adapter's list is replaced and not added to, and the notify call redraws
                    // the grid.
                    adapter.data = data;
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    context.dismissProgressDialog();
                }
            }
        });
    }

}
