/*
 * Feeds a five-step add-business pager in this order: plan choice, basic info, further info,
 * agreement and verification code, each with its own tab title.
 */
package ir.zallenix.haminja.adapers;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ir.zallenix.haminja.fragments.FragmentAddBusinessAgreement;
import ir.zallenix.haminja.fragments.FragmentAddBusinessInfo;
import ir.zallenix.haminja.fragments.FragmentAddBusinessInfo2;
import ir.zallenix.haminja.fragments.FragmentAddBusinessPlans;
import ir.zallenix.haminja.fragments.FragmentAddBusinessVerify;

public class AddBusinessAdapter extends FragmentStatePagerAdapter {
    /**
     * Must match the cases in getItem and getPageTitle, which cover positions 0 to 4.
     */
    int mNumOfTabs = 5;

    public AddBusinessAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FragmentAddBusinessPlans();
            case 1:
                return new FragmentAddBusinessInfo();
            case 2:
                return new FragmentAddBusinessInfo2();
            case 3:
                return new FragmentAddBusinessAgreement();
            case 4:
                return new FragmentAddBusinessVerify();
        }
        return null;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "انتخاب پلن";
            case 1:
                return "اطلاعات پایه";
            case 2:
                return "اطلاعات تکمیلی";
            case 3:
                return "تایید توافق نامه";
            case 4:
                return "کد تایید";
        }
        // Positions outside 0 to 4 get a general title meaning "create business card".
        return "ایجاد کارت ویزیت";
    }
}
