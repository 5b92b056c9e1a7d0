/*
 * Hosts the order confirmation steps as pages of a pager the user cannot swipe, for the
 * organization whose items are in the basket. The shipping method, address and discount fields are
 * public and start null. Back moves to the previous step, and a payment result clears the basket
 * and returns to MainActivity.
 */
package ir.zallenix.haminja.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.adapers.ConfirmOrderAdapter;
import ir.zallenix.haminja.common.NonSwipeableViewPager;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.BasketHelper;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.models.AddressModel;
import ir.zallenix.haminja.models.order.ShippingMethodModel;
import ir.zallenix.haminja.models.org.OrganizationModel;

public class ConfirmOrderActivity extends BaseActivity {

    public OrganizationModel org ;
    public NonSwipeableViewPager stepper;
    public ShippingMethodModel shippingMethod=null;
    public AddressModel addressModel=null;
    public String discount=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order);

        TextView lblTitle= findViewById(R.id.order_confirm_title);

        // A missing basket organization or name throws into the catch, which hides the title
        // instead of failing.
        try{
            org=BasketHelper.getBasketOrganization();
            lblTitle.setText( org.getName() );
        }catch (Exception ex){
            lblTitle.setVisibility(View.GONE);
        }

        stepper= findViewById(R.id.order_confirm_pager);
        final ConfirmOrderAdapter adapter= new ConfirmOrderAdapter(getSupportFragmentManager());
        stepper.setAdapter(adapter);
        // Keeping every page alive means a step's state survives moving back and forth.
        stepper.setOffscreenPageLimit(adapter.getCount());
        stepper.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                // The action bar title follows the selected step's page title.
                getSupportActionBar().setTitle(adapter.getPageTitle(position));
            }
        });

    }

    @Override
    public void onBackPressed() {
        int position= stepper.getCurrentItem();
        if(position>0)
            stepper.setCurrentItem(position-1);
        else
         finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for the payment request, whatever its result code, clears the basket and
        // clears the task back to MainActivity.
        if(requestCode== Constants.PAYMENT_REQUEST){
            BasketHelper.clearBasket();
            Intent intent = new Intent(ConfirmOrderActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finishAffinity();
        }
    }

}
