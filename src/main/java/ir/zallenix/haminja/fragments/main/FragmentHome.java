/*
 * Builds a home screen with two server-backed lists, stories and shops, filtered by the current
 * city when one is stored. onViewCreated creates both adapters with empty lists and copies the
 * current city from DbHelper into the hosting MainActivity. It then starts both requests, and each
 * swipe repeats them. Each request posts a JSON body through RestManager's Ion builder and, on
 * completion, replaces its adapter's data, prints any error and clears the refresh indicator in a
 * finally block. The story result gets a locally built entry for the app itself placed in front.
 */
package ir.zallenix.haminja.fragments.main;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.MainActivity;
import ir.zallenix.haminja.adapers.MainShopAdapter;
import ir.zallenix.haminja.adapers.StoryAdapter;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.DbHelper;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.org.Logo;
import ir.zallenix.haminja.models.org.OrganizationModel;

import java.util.ArrayList;
import java.util.List;

public class FragmentHome extends Fragment {
    private StoryAdapter storyAdapter;
    private MainShopAdapter mainShopAdapter;
    private SwipeRefreshLayout swipe;
    /**
     * Host activity, which must be a MainActivity; its currentCity field is the shared state both
     * requests read.
     */
    private MainActivity activity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Taken before any request starts, since both requests dereference activity.
        activity = (MainActivity)getActivity();
        super.onViewCreated(view, savedInstanceState);

        swipe = view.findViewById(R.id.main_swipe);


        RecyclerView storyView = view.findViewById(R.id.main_lstStory);

        storyAdapter = new StoryAdapter(new ArrayList<OrganizationModel>());

        storyView.setAdapter(storyAdapter);


        RecyclerView shopView = view.findViewById(R.id.main_lstShops);

        mainShopAdapter = new MainShopAdapter(new ArrayList<OrganizationModel>());

        shopView.setAdapter(mainShopAdapter);

        // Must be set before getStories and loadData, which add its id to their bodies; a null
        // city means no cityId is sent at all.
        activity.currentCity = DbHelper.currentCity(getContext());

        getStories();
        loadData();

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh() {
                // Both requests rerun on each swipe using activity.currentCity as it stands,
                // without reloading it from DbHelper.
                getStories();
                loadData();
            }
        });
    }

    /**
     * Sends a body like {"pageJSON":{"page":1,"count":100},"cityId":5}, asking only for the first
     * page of up to 100 shops; this screen requests no further pages.
     */
    private void loadData() {
        swipe.setRefreshing(true);
        JsonObject pageJson = new JsonObject();
        pageJson.addProperty("page", 1);
        pageJson.addProperty("count", 100);

        JsonObject req = new JsonObject();
        req.add("pageJSON", pageJson);

        if (activity.currentCity != null) {
            req.addProperty("cityId", activity.currentCity.getId());
        }

        new RestManager()
                .getIon(getContext(), "global/org/shop/get", req.toString())
                .as(new TypeToken<BaseModel<List<OrganizationModel>>>() {
                })
                .setCallback(new FutureCallback<BaseModel<List<OrganizationModel>>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<List<OrganizationModel>> response) {

                        try {
                            // Rethrowing routes transport or parsing errors into the catch below,
                            // so the shop list keeps its old data and only the stack trace is
                            // printed.
                            if (e != null)
                                throw e;

                            mainShopAdapter.setData(response.getData());
                            mainShopAdapter.notifyDataSetChanged();

                        } catch (Exception exceptione) {
                            exceptione.printStackTrace();
                        } finally {
                            // Runs on success and on failure, so this request always ends by
                            // clearing the indicator.
                            swipe.setRefreshing(false);
                        }

                    }
                });
    }

    /**
     * Posts only the optional cityId and fills the story adapter, following the same error and
     * indicator handling as loadData.
     */
    void getStories() {
        JsonObject req = new JsonObject();
        if (activity.currentCity != null) {
            req.addProperty("cityId", activity.currentCity.getId());
        }
        swipe.setRefreshing(true);
        new RestManager().getIon(getContext(), "post/shop/list", req.toString())
                .as(new TypeToken<BaseModel<List<OrganizationModel>>>() {})
                .setCallback(new FutureCallback<BaseModel<List<OrganizationModel>>>() {
                    @Override
                    public void onCompleted(Exception e, BaseModel<List<OrganizationModel>> listBaseModel) {

                        try {
                            if (e != null)
                                throw e;
                            else {
                                // The app itself is shown as the first story entry
                                OrganizationModel haminja = new OrganizationModel();
                                haminja.setName(getString(R.string.app_name));
                                Logo logo = new Logo();
                                // An android.resource URI built from this app's package name and a
                                // fixed numeric path, stored as the logo URL of the app's own
                                // entry.
                                String uri = Uri.parse("android.resource://" + getContext().getPackageName()
                                        + "/2131230938").toString();
                                logo.setUrl(uri);
                                haminja.setLogo(logo);
                                haminja.setId(Constants.HaminjaOrgId);


                                // The server list is set first and the app entry inserted at index
                                // 0 afterwards, so it appears ahead of every server entry.
                                storyAdapter.setData(listBaseModel.getData());
                                storyAdapter.getData().add(0, haminja);
                                storyAdapter.notifyDataSetChanged();

                            }

                        } catch (Exception exception) {
                            exception.printStackTrace();
                        } finally {
                            swipe.setRefreshing(false);
                        }

                    }
                });
    }
}
