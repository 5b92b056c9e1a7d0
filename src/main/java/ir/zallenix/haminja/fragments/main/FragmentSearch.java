/*
 * Searches organizations by name, limited to the city selected in the host activity when one is
 * set, and lists the results through one reused adapter. Before any search, the list shows recent
 * organizations from DbHelper under a label. A successful search replaces the list and hides that
 * label. Tapping a row opens that organization's info page through Constants.showOrgInfoPage.
 */
package ir.zallenix.haminja.fragments.main;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.MainActivity;
import ir.zallenix.haminja.adapers.OrganizationAdapter;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.DbHelper;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.org.OrganizationModel;

import java.util.ArrayList;
import java.util.List;

public class FragmentSearch extends Fragment {

    private MainActivity activity;
    private View recentLabel;
    private ListView lstOrgs;
    /**
     * A single adapter serves both recent items and search results; its data list is swapped
     * rather than the adapter being replaced.
     */
    private OrganizationAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (MainActivity) getActivity();

        recentLabel = view.findViewById(R.id.search_recent_label);
        // Hidden until loadRecent finds at least one recent item.
        recentLabel.setVisibility(View.GONE);

        final EditText query = view.findViewById(R.id.search_bar_query);

        activity.onSearchRequested();

        final View btnSearch = view.findViewById(R.id.search_bar_button);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String q = query.getText().toString().trim();
                // Queries shorter than two characters after trimming are ignored without a
                // message; for example, " a " does nothing.
                if (q.length() >= 2)
                    searchData(q);
            }
        });

        query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The keyboard search action reuses the button path, so the same length check
                    // applies. Returning true consumes the action.
                    btnSearch.performClick();
                    return true;
                }
                return false;
            }
        });

        lstOrgs = view.findViewById(R.id.orgs_lstOrganizations);

        lstOrgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrganizationModel model = (OrganizationModel) lstOrgs.getItemAtPosition(position);
                // The row's logo view is passed along with the model to showOrgInfoPage.
                View imgMain = view.findViewById(R.id.org_logo);

                Constants.showOrgInfoPage(activity, imgMain, model);
            }
        });

        // Starts empty; loadRecent fills it right after.
        adapter = new OrganizationAdapter(getContext(), R.layout.org_item, new ArrayList<OrganizationModel>(), false);
        lstOrgs.setAdapter(adapter);

        loadRecent();
    }

    private void loadRecent() {
        List<OrganizationModel> models = DbHelper.getRecent();
        // An empty recent list hides the label. getRecent must not return null, since size() is
        // called on its result.
        recentLabel.setVisibility(models.size() > 0 ? View.VISIBLE : View.GONE);
        adapter.data = models;
        adapter.notifyDataSetChanged();
    }

    private void searchData(String q) {
        activity.showProgressDialog();

        JsonObject object = new JsonObject();
        object.addProperty("name", q);
        // Without a selected city, the search is sent with the name only.
        if (activity.currentCity != null)
            object.addProperty("cityId", activity.currentCity.getId());

        new RestManager().getIon(getContext(), "operation/search", object.toString())
                .as(new TypeToken<BaseModel<List<OrganizationModel>>>() {
                })
                .setCallback(new FutureCallback<BaseModel<List<OrganizationModel>>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<List<OrganizationModel>> result) {
                        try {
                            if (e != null)
                                throw e;

                            // Results replace the recents even when the returned list is empty. On
                            // failure, whatever was shown stays, and an error toast appears
                            // instead.
                            recentLabel.setVisibility(View.GONE);
                            adapter.data = result.getData();
                            adapter.notifyDataSetChanged();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(activity, "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
                        } finally {
                            activity.dismissProgressDialog();
                        }
                    }
                });
    }
}
