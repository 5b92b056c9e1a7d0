/*
 * Shows the first-run introduction as five swipeable pages with a row of dot indicators and a
 * button that steps forward. On the last page the button records that the intro was seen. It then
 * opens MainActivity if a saved token exists, or the login web view if not, and clears the task.
 */
package ir.zallenix.haminja.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.dd.processbutton.iml.ActionProcessButton;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.adapers.IntroPagerAdapter;
import ir.zallenix.haminja.common.PreferencesHelper;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.models.IntroModel;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        final ViewPager viewpager= findViewById(R.id.intro_pager);
        List<IntroModel> dataSource=new ArrayList<>();
        dataSource.add( new IntroModel().setTitle("همینجا").setSubTitle("بانک جامع کسب و کار و فروشگاه آنلاین به وسعت ایران").setImageRes(R.drawable.intro_1) );
        dataSource.add( new IntroModel().setTitle("بانک اطلاعاتی کامل").setSubTitle("بانک اطلاعاتی بیش از 500 نوع کسب و کار و فروشگاه مختلف").setImageRes(R.drawable.intro_2) );
        dataSource.add( new IntroModel().setTitle("دسته بندی").setSubTitle("دسته بندی های متنوع و دقیق کسب و کارها و نمایش روی نقشه").setImageRes(R.drawable.intro_3) );
        dataSource.add( new IntroModel().setTitle("خرید آسان").setSubTitle("به آسانی در بازار آنلاین قدم بزنید و خرید کنید").setImageRes(R.drawable.intro_4) );
        dataSource.add( new IntroModel().setTitle("محصولات با کیفیت").setSubTitle("از بین محصولات با کیفیت سبد خرید خود را تکمیل کنید").setImageRes(R.drawable.intro_5) );
        viewpager.setAdapter( new IntroPagerAdapter(this,dataSource));

        final ActionProcessButton btnNext= findViewById(R.id.intro_enter);
        // Dots are added once, one per page, before the listener keeps them in step with the
        // pager.
        addIndicators(dataSource.size());
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called repeatedly while a page moves, with position as the first page on screen,
                // so the last-page text appears only once page index 4 is fully in view.
                if(position==dataSource.size()-1) btnNext.setText("ورود به برنامه");
                else btnNext.setText("بعدی");
                initIndicators(position);
            }
            @Override
            public void onPageSelected(int position) {

            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the last page (index 4 of 5) the button only advances the pager.
                if(viewpager.getCurrentItem() < dataSource.size()-1 ){
                    viewpager.setCurrentItem( viewpager.getCurrentItem()+1 );
                }else {
                    PreferencesHelper.putBooleanValue(IntroActivity.this,PreferencesHelper.SHOW_INTRO_FIELD,false);

                    // A stored token is copied into the application's static token and the user
                    // goes straight to MainActivity; with none, the web view opens in its LOGIN
                    // action.
                    String TOKEN= PreferencesHelper.getStringValue(IntroActivity.this,PreferencesHelper.TOKEN_FIELD,null);
                    if( TOKEN!=null ){
                        HaminjaApplication.token=TOKEN;
                        startActivity( new Intent(IntroActivity.this, MainActivity.class) );
                    }else {
                        Intent intent = new Intent(IntroActivity.this, WebViewActivity.class);
                        intent.putExtra(Constants.EXTRA_WebViewAction, WebViewActivity.WebViewActions.LOGIN.toString());
                        startActivity(intent);
                    }
                    // Clears this activity and any below it in the task, so back cannot return to
                    // the intro.
                    finishAffinity();
                }
            }
        });

    }

    private  void addIndicators(int size){
        LinearLayout indicators= findViewById(R.id.intro_indicators);

        for(int i=0;i<size;i++){
            View child= new View(this);
            // Only the first dot starts orange, matching the pager's first page.
            child.setBackgroundResource( i==0? R.drawable.circle_orange:R.drawable.circle_blue);
            // Each dot is a 10dp square turned into pixels for this screen, with a 10dp right
            // margin; e.g. at density 2.0 both are 20 pixels.
            int dim= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(dim,dim);
            layoutParams.setMargins(0,0,(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10, getResources().getDisplayMetrics()),0);
            child.setLayoutParams(layoutParams);

            indicators.addView( child );
        }
    }

    private void initIndicators(int position){
        LinearLayout indicator=findViewById(R.id.intro_indicators);
        // Every dot is repainted on each call, so exactly one, at the given position, is orange.
        for(int i=0;i<indicator.getChildCount();i++){
            View child=indicator.getChildAt(i);
            child.setBackgroundResource( i==position?R.drawable.circle_orange:R.drawable.circle_blue);
        }
    }
}
