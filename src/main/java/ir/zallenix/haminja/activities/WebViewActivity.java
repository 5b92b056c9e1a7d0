/*
 * Hosts the web sign-in, sign-out and organization pages in an AdvancedWebView, picking the page
 * from the action string in the intent. During sign-in, onPageStarted checks each URL for a
 * "token" query parameter. When it finds one, it hides the page, stops loading, stores the token
 * in the JavaScript bridge and HaminjaApplication.token, and starts GetMarketToken. That task
 * fetches the market token in the background and, on success, opens MainActivity and closes this
 * screen. In ENTER mode each finished page has its footer and back button removed, and Back walks
 * the web history.
 */
package ir.zallenix.haminja.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.common.AdvancedWebView;
import ir.zallenix.haminja.common.MyAsyncTask;
import ir.zallenix.haminja.common.PreferencesHelper;
import ir.zallenix.haminja.common.WebAppInterface;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.core.RestManager;

public class WebViewActivity extends BaseActivity {
    /**
     * Actions arrive as strings in the EXTRA_WebViewAction extra and are matched against toString,
     * so each value's string must equal what the caller sent.
     */
    public enum WebViewActions {
        LOGIN("LOGIN"), LOGOUT("LOGOUT"), ENTER("ENTER");

        private String stringValue;

        private WebViewActions(String toString) {
            stringValue = toString;
        }

        public String toString() {
            return stringValue;
        }
    }

    private AdvancedWebView mWebView;
    private String action;
    private boolean onEnter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_webview);
        mWebView = findViewById(R.id.login_webView);
        // Exposed to page scripts under the name "Android"; it is final so the page client below
        // can hand it the token.
        final WebAppInterface jsInterface = new WebAppInterface(this);
        mWebView.addJavascriptInterface(jsInterface, "Android");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A URL containing this host text ends the activity before the progress bar or
                // token handling runs.
                if (url.contains("sc.sample-company.example")) {
                    finish();
                    return;
                }

                findViewById(R.id.login_webView_progressBar).setVisibility(View.VISIBLE);
                // Any URL with "token" anywhere in it is parsed; if the text is not a query
                // parameter name, getQueryParameter yields null.
                if (url.contains("token")) {
                    Uri uri = Uri.parse(url);
                    String token = uri.getQueryParameter("token");
                    jsInterface.setToken(token);
                    mWebView.setVisibility(View.INVISIBLE);
                    // Hiding and stopping the page keeps the redirect target from showing while
                    // the market token is fetched.
                    mWebView.stopLoading();
                    HaminjaApplication.token = token;
                    // Only one market-token task runs at a time, even if several token URLs pass
                    // through. A failed task lets the next token URL start another.
                    if (getMarketToken == null) {
                        getMarketToken = new GetMarketToken(WebViewActivity.this);
                        getMarketToken.execute();
                    }
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                findViewById(R.id.login_webView_progressBar).setVisibility(View.GONE);
                if (onEnter) {
                    // The script runs after every finished page in ENTER mode and skips any id
                    // that is not on the page.
                    view.loadUrl("javascript:{" +
                            "var ids = ['appFooter','backButton'];" +
                            "for(var i =0;i<ids.length;i++){" +
                            "var elem = document.getElementById(ids[i]);" +
                            "if(elem)" +
                            "elem.parentNode.removeChild(elem);" +
                            "}" +
                            "}");
                }
            }
        });
        action = getIntent().getStringExtra(Constants.EXTRA_WebViewAction);

        if (action == null) {
            finish();
            return;
        }
        // Computed before the branches because the page client and onBackPressed also read it.
        onEnter = action.equals(WebViewActions.ENTER.toString());

        // An action string matching none of the three branches leaves the web view with no page
        // loaded.
        if (action.equals(WebViewActions.LOGIN.toString())) {
            mWebView.loadUrl("https://api.sample-company.example/v1/auth/action/redirect");

        } else if (action.equals(WebViewActions.LOGOUT.toString())) {
            // Clearing comes before loading, so the sign-in redirect starts without the old
            // cookies, storage or tokens.
            logoutActions();
            mWebView.loadUrl("https://api.sample-company.example/v1/auth/action/redirect");

        } else if (onEnter) {
            // Without an orgId there is no page to open, so the activity closes.
            int orgId = getIntent().getIntExtra("orgId", -1);
            if (orgId == -1) {
                finish();
                return;
            }
            mWebView.loadUrl("https://app.sample-company.example/#/org/" + orgId + "/info");
        }
    }

    /**
     * Clears cache, history, cookies, web storage and both stored tokens.
     */
    private void logoutActions() {
        mWebView.clearCache(true);
        mWebView.clearFormData();
        mWebView.clearHistory();
        mWebView.clearView();
        mWebView.clearSslPreferences();
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookie();
        PreferencesHelper.putStringValue(this, PreferencesHelper.TOKEN_FIELD, null);
        PreferencesHelper.putStringValue(this, PreferencesHelper.MARKET_TOKEN_FIELD, null);
    }


    @Override
    public void onBackPressed() {
        // In ENTER mode Back steps through web history and closes only this screen at its start;
        // in other modes finishAffinity closes this activity and those below it in the task with
        // the same affinity.
        if (onEnter) {
            if (mWebView.canGoBack())
                mWebView.goBack();
            else finish();
        } else finishAffinity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on to the web view as well.
        mWebView.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null until the first token URL is seen. Once set, it stops a second task from starting until
     * the task fails.
     */
    private GetMarketToken getMarketToken;

    /**
     * Runs RestManager.getMarketToken off the main thread, with a progress dialog shown from
     * onPreExecute until onPostExecute.
     */
    private class GetMarketToken extends MyAsyncTask {

        GetMarketToken(FragmentActivity context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            WebViewActivity.this.showProgressDialog();
        }

        @Override
        protected JsonObject doInBackground(Object... objects) {
            return RestManager.getMarketToken(WebViewActivity.this);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Nothing happens unless canContinue from MyAsyncTask allows it; a result that is not
            // a JsonObject, null included, takes the failure path.
            if (canContinue()) {
                if (result instanceof JsonObject) {
                    JsonObject obj = (JsonObject) result;
                    // The market token is stored before MainActivity starts, and the dialog is
                    // dismissed before this activity finishes.
                    HaminjaApplication.setMarketToken(obj.get("marketToken").getAsString());
                    WebViewActivity.this.startActivity(new Intent(WebViewActivity.this, MainActivity.class));
                    WebViewActivity.this.dismissProgressDialog();
                    WebViewActivity.this.finish();
                } else {
                    // Without the market token the sign-in page is shown again for another try.
                    getMarketToken = null;
                    mWebView.setVisibility(View.VISIBLE);
                    WebViewActivity.this.dismissProgressDialog();
                    Toast.makeText(WebViewActivity.this, "خطا در ورود", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
