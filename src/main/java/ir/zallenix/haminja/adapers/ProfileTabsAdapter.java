package ir.zallenix.haminja.adapers;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ir.zallenix.haminja.fragments.FragmentProfileInfo;
import ir.zallenix.haminja.fragments.FragmentProfilePosts;
import ir.zallenix.haminja.models.org.OrganizationModel;

/**
 * The two organization profile tabs: info and posts. They have no titles; OrgProfileActivity sets
 * their icons.
 */
public class ProfileTabsAdapter extends FragmentStatePagerAdapter {

    private OrganizationModel org;

    public ProfileTabsAdapter(FragmentManager fm, OrganizationModel org) {
        super(fm);
        this.org = org;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0)
            return new FragmentProfileInfo(org);
        return new FragmentProfilePosts(org);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
