package ir.zallenix.haminja.activities;

import android.content.Intent;
import android.os.Bundle;

import ir.zallenix.haminja.common.PreferencesHelper;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.HaminjaApplication;

/**
 * Launcher without a layout: the intro until IntroActivity stores SHOW_INTRO_FIELD as false, then
 * MainActivity with a stored token, else the login web view.
 */
public class SplashActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String TOKEN = PreferencesHelper.getStringValue(this, PreferencesHelper.TOKEN_FIELD, null);
        if (PreferencesHelper.getBooleanValue(this, PreferencesHelper.SHOW_INTRO_FIELD, true)) {
            startActivity(new Intent(this, IntroActivity.class));
        } else if (TOKEN != null) {
            HaminjaApplication.token = TOKEN;
            startActivity(new Intent(this, MainActivity.class));
        } else {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra(Constants.EXTRA_WebViewAction, WebViewActivity.WebViewActions.LOGIN.toString());
            startActivity(intent);
        }
        finish();
    }
}
