/*
 * Hosts the app's main screens as fragments under a bottom navigation bar and keeps the bar's
 * highlighted item in step with the fragment back stack. Each tab selection goes through
 * makeTransaction, which adds a fragment under a tag that is both its fragment tag and its back
 * stack entry name. onBackPressed reads that name from the top entry after the pop and selects the
 * matching menu item. The scan item and the floating button both open BarcodeScannerActivity
 * instead of a fragment.
 */
package ir.zallenix.haminja.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.fragments.main.FragmentCategory;
import ir.zallenix.haminja.fragments.main.FragmentHome;
import ir.zallenix.haminja.fragments.main.FragmentProfile;
import ir.zallenix.haminja.fragments.main.FragmentSearch;
import ir.zallenix.haminja.models.StateCityModel;

public class MainActivity extends BaseActivity {

    /**
     * The bottom bar; its item ids drive the tab switching, and onBackPressed moves its selection.
     */
    private BottomNavigationView navi;

    /**
     * Starts null and is not assigned anywhere in this class.
     */
    public StateCityModel currentCity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        navi = findViewById(R.id.navigationView);

        navi.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Each tab returns true so the bar marks it selected; an unknown id returns false
                // and the selection stays where it was.
                switch (item.getItemId()) {
                    case R.id.mnu_bottom_home:
                        makeTransaction(new FragmentHome(), "home");
                        return true;
                    case R.id.mnu_bottom_category:
                        makeTransaction(new FragmentCategory(), "category");
                        return true;
                    case R.id.mnu_bottom_search:
                        makeTransaction(new FragmentSearch(), "search");
                        return true;
                    case R.id.mnu_bottom_profile:
                        makeTransaction(new FragmentProfile(), "profile");
                        return true;
                    case R.id.mnu_bottom_scan:
                        Intent scan = new Intent(MainActivity.this, BarcodeScannerActivity.class);
                        startActivity(scan);
                        return true;
                    default:
                        return false;
                }

            }
        });

        // A recreated activity gets its tabs, back stack and selected item back as they were.
        if (savedInstanceState == null) {
            // The first home fragment is placed with replace and no tag, so it is not on the back
            // stack and findFragmentByTag("home") does not see it.
            getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment, new FragmentHome())
                    .commit();

            navi.setSelectedItemId(R.id.mnu_bottom_home);
        }

        findViewById(R.id.main_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent scan = new Intent(MainActivity.this, BarcodeScannerActivity.class);
                startActivity(scan);
            }
        });


    }


    @Override
    public void onBackPressed() {

        // The pop happens first, so count and the top entry below describe the state after going
        // back.
        super.onBackPressed();

        FragmentManager fg = getSupportFragmentManager();

        int count = fg.getBackStackEntryCount();

        // An empty back stack means the last tab entry was just popped; finishAffinity also closes
        // the activities below this one in the task that share its affinity.
        if (count == 0) {
            finish();
            this.finishAffinity();
        } else {

            int position = -1;

            // The entry name is the tag passed to addToBackStack in makeTransaction, e.g. stack
            // home, category, search: back pops search, the top is now "category", position 1, and
            // the category item is selected.
            String tag = fg.getBackStackEntryAt(count - 1).getName();

            switch (tag) {
                case "home":
                    position = 0;
                    break;
                case "category":
                    position = 1;
                    break;
                case "search":
                    position = 2;
                    break;
                case "profile":
                    position = 3;
                    break;
                // An unknown name leaves position at -1, which matches no case below, so the
                // selection is left as it is.
                default:
                    break;
            }


            switch (position) {

                case 0:
                    navi.setSelectedItemId(R.id.mnu_bottom_home);
                    break;
                case 1:
                    navi.setSelectedItemId(R.id.mnu_bottom_category);
                    break;
                case 2:
                    navi.setSelectedItemId(R.id.mnu_bottom_search);
                    break;
                case 3:
                    navi.setSelectedItemId(R.id.mnu_bottom_profile);
                    break;

            }

        }
    }

    /**
     * Shows the fragment for a tag, adding it only if no fragment with that tag exists yet.
     */
    public void makeTransaction(Fragment f, String tag) {

        FragmentManager fg = getSupportFragmentManager();

        FragmentTransaction ft = fg.beginTransaction();

        // Lets the fragment manager reorder and merge operations within this transaction.
        ft.setReorderingAllowed(true);

        Fragment taggFragment = fg.findFragmentByTag(tag);

        if (taggFragment == null) {

            // The tag doubles as the back stack entry name that onBackPressed maps back to a menu
            // item.
            ft.add(R.id.main_fragment, f, tag).addToBackStack(tag).commit();

        } else {

            // Fragment already in the back stack: pop back to its entry
            fg.popBackStackImmediate(tag, 0);

        }

    }
}
