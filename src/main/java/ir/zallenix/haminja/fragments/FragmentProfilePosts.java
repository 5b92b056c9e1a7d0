/*
 * Shows an organization's posts in a grid, loaded by a background task started every time the view
 * is created. The organization comes from the fragment's arguments; a tap on a post opens
 * AllPostsActivity with that post and the organization. When the list comes back empty, the grid's
 * empty view explains why depending on the viewer: the owner of an organization whose privacy is 3
 * also gets an upgrade button, other owners get a hint, everyone else a plain message. The grid,
 * text and button fields are shared between onViewCreated and the nested task.
 */
package ir.zallenix.haminja.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.AllPostsActivity;
import ir.zallenix.haminja.activities.UpgradePlansActivity;
import ir.zallenix.haminja.adapers.GridPostAdapter;
import ir.zallenix.haminja.common.MyAsyncTask;
import ir.zallenix.haminja.core.DbHelper;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.PostModel;
import ir.zallenix.haminja.models.UserProfileModel;
import ir.zallenix.haminja.models.org.OrganizationModel;

import java.util.ArrayList;
import java.util.List;

public class FragmentProfilePosts extends Fragment {

    //region Variables

    private OrganizationModel org;
    /**
     * Set in onViewCreated and written later by GetPosts on the UI thread.
     */
    private GridView grid;
    private TextView text;
    private View btnUpgrade;
    //endregion

    public FragmentProfilePosts() {
    }

    public FragmentProfilePosts(OrganizationModel org) {
        // Kept in the arguments, which the framework hands back to a fragment it recreates.
        Bundle args = new Bundle();
        args.putSerializable("org", org);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_fragment_posts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        org = (OrganizationModel) getArguments().getSerializable("org");
        grid = view.findViewById(R.id.post_gridView);
        // The empty view stays visible until an adapter with items is set, which only happens when
        // posts were returned.
        grid.setEmptyView(view.findViewById(R.id.post_emptyView));
        text = view.findViewById(R.id.post_emptyView_text);
        btnUpgrade = view.findViewById(R.id.post_admin_upgrade);
        // Hidden on every view creation; only the upgrade branch below shows it.
        btnUpgrade.setVisibility(View.GONE);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PostModel item = (PostModel) grid.getItemAtPosition(position);
                Intent i = new Intent(getContext(), AllPostsActivity.class);
                i.putExtra("post", item);
                // The organization travels under its class name as key, the post under "post".
                i.putExtra(OrganizationModel.class.getName(), org);
                startActivity(i);
            }
        });
        new GetPosts(getActivity()).execute();
    }

    /**
     * Runs the posts request off the UI thread through MyAsyncTask and fills the grid or the
     * empty-view text when it returns.
     */
    private class GetPosts extends MyAsyncTask {

        GetPosts(FragmentActivity activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute() {
            // Shown in the empty view while the request is running.
            text.setText("درحال دریافت اطلاعات...");
        }

        @SuppressWarnings("unchecked")
        @Override
        protected List<PostModel> doInBackground(Object... strings) {
            // Uses the application context, so the request does not hold the activity; org.getId()
            // and 1000 are passed through to RestManager.
            return RestManager.getOrgPosts(HaminjaApplication.getContext(), org.getId(), 1000);
        }

        @Override
        protected void onPostExecute(final Object result) {
            // When canContinue() reports false the result is dropped and the views are left as
            // they are.
            if (!canContinue())
                return;
            // Only an ArrayList result is handled; null or any other type leaves the loading text
            // on screen.
            if (result instanceof ArrayList) {
                List<PostModel> posts = (List<PostModel>) result;
                if (posts.size() > 0) {
                    GridPostAdapter adapter = new GridPostAdapter(HaminjaApplication.getContext(), R.layout.post_grid_item, posts);
                    grid.setAdapter(adapter);
                } else {
                    // canUpgrade is tested before isAdmin because it implies isAdmin; in the other
                    // order the upgrade branch could never be reached.
                    if (canUpgrade()) {
                        text.setText("مدیر گرامی برای ارتقا کارت ویزیت و اضافه شدن قابلیت ارسال پست روی دکمه زیر کلیک کنید.");
                        btnUpgrade.setVisibility(View.VISIBLE);
                        btnUpgrade.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), UpgradePlansActivity.class);
                                // The upgrade screen gets the organization's id under "orgId".
                                intent.putExtra("orgId", org.getId());
                                startActivity(intent);
                            }
                        });
                    } else if (isAdmin()) {
                        text.setText("برای ارسال اولین پست روی دکمه پایین صفحه کلیک کنید.");
                    } else {
                        text.setText("داده ای جهت نمایش وجود ندارد.");
                    }
                }
            }
        }
    }


    /**
     * Ownership is decided by comparing the organization's owner id with the locally stored
     * profile's id; no stored profile means not an owner.
     */
    private boolean isAdmin() {
        UserProfileModel user = DbHelper.getProfile();
        if (user == null)
            return false;
        int userId = user.getId();
        return org.getOwnerId() == userId;
    }

    /**
     * True only for the owner and only when the privacy value is exactly 3.
     */
    private boolean canUpgrade() {
        return isAdmin() &&
                org.getPrivacy() == 3;
    }
}
