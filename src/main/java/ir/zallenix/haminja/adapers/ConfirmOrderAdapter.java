/*
 * Supplies the five checkout steps as pager pages, in the order basket, address, shipping,
 * invoice, payment. Each position maps to a newly built step fragment in getItem and to a fixed
 * title in getPageTitle, so both switches and the tab count must change together.
 */
package ir.zallenix.haminja.adapers;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ir.zallenix.haminja.fragments.OrderFragmentBasket;
import ir.zallenix.haminja.fragments.OrderFragmentInvoice;
import ir.zallenix.haminja.fragments.OrderFragmentPayment;
import ir.zallenix.haminja.fragments.OrderFragmentSelectAddress;
import ir.zallenix.haminja.fragments.OrderFragmentShipping;

public class ConfirmOrderAdapter extends FragmentStatePagerAdapter {
    /**
     * Must equal the number of cases handled in getItem and getPageTitle; the pager only asks for
     * positions 0 to mNumOfTabs - 1.
     */
    int mNumOfTabs = 5;

    //Constructor to the class
    public ConfirmOrderAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    //Overriding method getItem
    @Override
    public Fragment getItem(int position) {
        //Returning the current tabs
        switch (position) {
            case 0:
                return new OrderFragmentBasket();
            case 1:
                return new OrderFragmentSelectAddress();
            case 2:
                return new OrderFragmentShipping();
            case 3:
                return new OrderFragmentInvoice();
            case 4:
                return new OrderFragmentPayment();
        }
        // Reached only for positions outside 0–4, which the pager does not request while getCount
        // returns 5.
        return null;
    }

    //Overriden method getCount to get the number of tabs
    @Override
    public int getCount() {
        return mNumOfTabs;
    }

    /**
     * POSITION_NONE tells the pager that every page has changed, so after notifyDataSetChanged all
     * step fragments are removed and rebuilt through getItem instead of being kept.
     */
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public CharSequence getPageTitle(int position) {

        // Generate title based on item position
        switch (position) {
            case 0:
                return "تایید سبد خرید";
            case 1:
                return "انتخاب آدرس";
            case 2:
                return "انتخاب روش ارسال";
            case 3:
                return "تایید صورتحساب";
            case 4:
                return "انتخاب روش پرداخت";
        }
        // Any position outside 0–4 gets the first step's title.
        return "تایید سبد خرید";
    }

}
