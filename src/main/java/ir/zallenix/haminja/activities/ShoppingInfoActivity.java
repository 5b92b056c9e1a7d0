/*
 * Shows the shop of the organization passed in the intent under "org". Its name and logo sit in a
 * header sized to a third of the screen, above a searchable, sortable product list loaded from the
 * server, a cart badge and a bottom menu for bookmarking and opening related screens. onCreate
 * wires every view and listener, then calls getProducts, whose callback fills the adapter that the
 * search filter, sort dialog and item clicks all work on. onResume recomputes the cart badge from
 * BasketHelper and passes the adapter back to it, so returning from other screens shows current
 * counts. The inBookmark field mirrors DbHelper's bookmark state for the menu toggle.
 */
package ir.zallenix.haminja.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.stfalcon.imageviewer.StfalconImageViewer;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.adapers.ProductsAdapter;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.BasketHelper;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.DbHelper;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.fragments.FragmentProductDetail;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.order.BasketModel;
import ir.zallenix.haminja.models.org.OrganizationModel;
import ir.zallenix.haminja.models.product.ProductModel;

import java.util.ArrayList;
import java.util.List;

public class ShoppingInfoActivity extends BaseActivity {
    private TextView name, basketCount;
    private ImageView logo;
    private ProductsAdapter adapter;
    /**
     * Mirrors whether org is in DbHelper's bookmarks; it is read once in onCreate and flipped
     * after each toggle write, so the menu label, icon and database stay in step.
     */
    private boolean inBookmark;

    /**
     * Non-null once onCreate passes its check, because a missing extra finishes the activity
     * before any listener is registered.
     */
    private OrganizationModel org;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_info);
        org = (OrganizationModel) getIntent().getSerializableExtra("org");
        // Without an organization nothing can be shown or loaded, so the activity finishes; when
        // finish is called from onCreate Android goes straight to onDestroy, so onResume never
        // reaches the unset basketCount.
        if (org == null) {
            finish();
            return;
        } else {
            DbHelper.putRecent(org);
        }
        getSupportActionBar().hide();
        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        Display display = getWindowManager().getDefaultDisplay();
        int height = display.getHeight();
        // Integer division gives the header a third of the screen height, e.g. 640 px on a 1920 px
        // display.
        appBarLayout.getLayoutParams().height = height / 3;
        logo = findViewById(R.id.org_logo);
        name = findViewById(R.id.org_name);
        name.setText(org.getName());
        if (org.getLogo() != null) {
            List<String> images = new ArrayList<>();
            images.add(org.getLogo().getUrl());
            // The viewer is built once here and captured by the click listener, while Glide loads
            // the same URL into the logo view the viewer opens from.
            StfalconImageViewer.Builder builder = Constants.imageViewBuilder(this, images, logo);
            builder.build();
            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.show();
                }
            });
            Glide.with(this).load(org.getLogo().getUrl()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(logo);
        }
        SearchView searchView = findViewById(R.id.shop_search);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Undoes the search-click layout by bringing the name back and shrinking the box
                // to wrap its content; returning false leaves the default close handling in place.
                name.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                searchView.setLayoutParams(params);
                searchView.onActionViewCollapsed();
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                name.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                searchView.setLayoutParams(params);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The list is filtered on every keystroke, so submitting has nothing extra to do.
                adapter.getFilter().filter(newText);
                return false;
            }
        });
        basketCount = findViewById(R.id.shop_cartCount);
        basketCount.setVisibility(View.GONE);
        inBookmark = DbHelper.isInBookmarks(org);
        BottomNavigationView btmNv = findViewById(R.id.navigationView);
        // Sets the bookmark item's title and icon from the stored state before any tap; the loop
        // stops at the first matching item.
        for (int i = 0; i < btmNv.getMenu().size(); i++) {
            MenuItem item = btmNv.getMenu().getItem(i);
            if (item.getItemId() == R.id.mnu_shop_bookmark) {
                if (inBookmark) {
                    item.setTitle("نشان شده");
                    item.setIcon(R.drawable.ic_bookmark);
                } else {
                    item.setTitle("نشان کردن");
                    item.setIcon(R.drawable.ic_bookmark_border);
                }
                break;
            }
        }
        btmNv.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mnu_shop_sort:
                        initSortDialog().show();
                        break;
                    case R.id.mnu_shop_bookmark:
                        // Updates the item and the database from the current state, then flips
                        // inBookmark so the next tap does the opposite.
                        if (inBookmark) {
                            item.setIcon(R.drawable.ic_bookmark_border);
                            item.setTitle("نشان کردن");
                            DbHelper.removeBookmarks(org);
                        } else {
                            item.setIcon(R.drawable.ic_bookmark);
                            item.setTitle("نشان شده");
                            DbHelper.putBookmark(org);
                        }
                        inBookmark = !inBookmark;
                        break;
                    case R.id.mnu_shop_notify:
                        // This screen receives the organization keyed by the model's class name,
                        // while the cart and profile screens get it under "org".
                        startActivity(new Intent(ShoppingInfoActivity.this, AllPostsActivity.class).putExtra(OrganizationModel.class.getName(), org));
                        break;
                    case R.id.mnu_shop_cart:
                        startActivity(new Intent(ShoppingInfoActivity.this, ConfirmOrderActivity.class).putExtra("org", org));
                        break;
                    case R.id.mnu_shop_profile:
                        startActivity(new Intent(ShoppingInfoActivity.this, OrgProfileActivity.class).putExtra("org", org));
                        break;
                }
                // Returning false keeps the tapped item from being shown as selected, so the bar
                // acts as a row of buttons and the bookmark item can be tapped again.
                return false;
            }
        });
        findViewById(R.id.shop_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same order confirmation screen as the cart menu item.
                startActivity(new Intent(ShoppingInfoActivity.this, ConfirmOrderActivity.class).putExtra("org", org));
            }
        });
        ListView list = findViewById(R.id.shop_dgvProducts);
        adapter = new ProductsAdapter(this, R.layout.product_item, new ArrayList<ProductModel>(), this.org);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes adapter.data, the list currently shown, so after filtering or
                // sorting a tap opens the product in that visible row.
                new FragmentProductDetail(org, adapter.data.get(position)).show(getSupportFragmentManager(), "product");
            }
        });
        getProducts();
    }

    /**
     * Called once from onCreate, it posts a body holding only orgId and shows a progress dialog
     * that the finally block dismisses whether the call succeeds, fails or throws.
     */
    void getProducts() {
        JsonObject req = new JsonObject();
        req.addProperty("orgId", org.getId());
        showProgressDialog();
        new RestManager().getOpenMarketIon(this, "product/org/get", req.toString()).as(new TypeToken<BaseModel<List<ProductModel>>>() {
        }).setCallback(new FutureCallback<BaseModel<List<ProductModel>>>() {
            @Override
            public void onCompleted(Exception e, BaseModel<List<ProductModel>> result) {
                try {
                    // Rethrowing the request error sends it to the same catch as a missing result,
                    // so every failure ends in the toast; an empty list leaves the adapter
                    // unchanged without a message.
                    if (e != null) throw e;
                    if (result.getData().size() > 0) {
                        // data is replaced by the server list and its items are also appended to
                        // originalData, which the adapter keeps alongside the shown list.
                        adapter.data = result.getData();
                        adapter.originalData.addAll(result.getData());
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(ShoppingInfoActivity.this, "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show();
                } finally {
                    dismissProgressDialog();
                }
            }
        });
    }

    /**
     * Sums counts over every entry BasketHelper returns; entries of 2 and 3 show 5. Above 99 the
     * format only adds a plus sign, so 120 shows as +120, and a total of zero or less hides the
     * badge. The adapter is then handed to BasketHelper.updateProductList.
     */
    public void updateBasketCount() {
        int count = 0;
        List<BasketModel> basketItems = BasketHelper.getBasketItems();
        for (BasketModel item : basketItems)
            count += item.getCount();
        basketCount.setText(String.format(HaminjaApplication.appLocale, count > 99 ? "+%d" : "%d", count));
        basketCount.setVisibility(count <= 0 ? View.GONE : View.VISIBLE);
        BasketHelper.updateProductList(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including the first one after onCreate, so the badge
        // picks up basket changes made elsewhere.
        updateBasketCount();
    }

    /**
     * A new dialog is built on each sort tap, so the radio group starts from the layout's default
     * every time.
     */
    private AlertDialog initSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = View.inflate(this, R.layout.dialog_sort_products, null);
        final RadioGroup rg = v.findViewById(R.id.sort_group);
        builder.setView(v);
        builder.setPositiveButton("اعمال", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the checked button's id straight to the adapter; with nothing checked
                // RadioGroup reports -1.
                adapter.sortData(rg.getCheckedRadioButtonId());
            }
        });
        builder.setNegativeButton("بستن", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

}
