package ir.zallenix.haminja.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.adapers.OrganizationAdapter;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.DbHelper;
import ir.zallenix.haminja.models.org.OrganizationModel;

import java.util.ArrayList;

/**
 * Lists the stored bookmarks or recent visits, chosen by the "type" extra (DbHelper.BOOKMARK_TABLE
 * or RECENT_TABLE), in the organizations layout. The menu item clears that list.
 */
public class RecentsActivity extends BaseActivity {
    private static final int MENU_CLEAR = 1;

    private OrganizationAdapter adapter;
    private ListView lstOrgs;
    private boolean bookmarks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orgs);
        bookmarks = DbHelper.BOOKMARK_TABLE.equals(getIntent().getStringExtra("type"));
        //noinspection ConstantConditions
        getSupportActionBar().setTitle(bookmarks ? "نشان شده ها" : "بازدیدهای اخیر");

        findViewById(R.id.category_fab).setVisibility(View.GONE);
        findViewById(R.id.orgs_swipe).setEnabled(false);

        lstOrgs = findViewById(R.id.orgs_lstOrganizations);
        lstOrgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrganizationModel m = (OrganizationModel) lstOrgs.getItemAtPosition(position);
                Constants.showOrgInfoPage(RecentsActivity.this, view.findViewById(R.id.org_logo), m);
            }
        });
        adapter = new OrganizationAdapter(this, R.layout.org_item, new ArrayList<OrganizationModel>(), false);
        lstOrgs.setAdapter(adapter);
    }

    /**
     * Reloads on every return, so bookmarks changed on the organization page show up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        adapter.data = bookmarks ? DbHelper.getBookmark() : DbHelper.getRecent();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, "پاک کردن همه")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == MENU_CLEAR) {
            if (bookmarks) DbHelper.clearAllBookmarks();
            else DbHelper.clearAllRecent();
            adapter.data = new ArrayList<>();
            adapter.notifyDataSetChanged();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
