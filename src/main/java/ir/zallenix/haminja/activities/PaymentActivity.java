/*
 * Hosts a bank payment page in a WebView and turns the gateway's redirect back into an in-app
 * dialog. onCreate loads the gateway with the token from the intent. A WebViewClient parses each
 * starting page's query string with getUrlParameters. Once a message parameter appears, it stops
 * loading, hides the WebView and shows a dialog that cannot be cancelled. The dialog's one button
 * leads to one of three outcomes: loadData fetches an organization and opens its info page,
 * gotoOrders clears the basket and opens order history, or the activity simply finishes.
 */
package ir.zallenix.haminja.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.rey.material.widget.SnackBar;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.org.OrganizationModel;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_payment);


        WebView webView = findViewById(R.id.web_webView);

        String token = getIntent().getStringExtra("token");
        // Without a token there is no gateway session to open, so the activity shows an error
        // snack bar and closes before any WebView setup.
        if (token == null) {
            SnackBar.make(this).text("خطا در اتصال به درگاه پرداخت").show();
            finish();
            return;
        }
        // The token goes straight into the Token query parameter, and the settings below are
        // applied after the load call is issued.
        webView.loadUrl("https://pec.shaparak.ir/NewIPG/?Token=" + token);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Before KitKat the WebView needs an explicit database path for setDatabaseEnabled to take
        // effect; later versions ignore this setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setDatabasePath("/data/data/" + webView.getContext().getPackageName() + "/databases/");
        }
        // setMediaPlaybackRequiresUserGesture only exists from API 17, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                showProgressDialog();
                // the gateway redirects back with the payment result in the query string
                Map<String, List<String>> paramMap = getUrlParameters(url);
                // Pages with no query string return here, so the progress dialog stays up until
                // onPageFinished, and super.onPageStarted is not reached.
                if(paramMap.isEmpty())
                    return;
                // Only the first value of each parameter is used. A key written with no '=', such
                // as "?message", yields an empty string rather than null, so it still opens the
                // dialog.
                String msg = paramMap.get("message") != null ? paramMap.get("message").get(0) : null;
                String openPageOrgId = paramMap.get("orgId") != null ? paramMap.get("orgId").get(0) : null;
                String order = paramMap.get("orderId") != null ? paramMap.get("orderId").get(0) : null;

                // Redirects that carry orgId or orderId but no message are ignored, so message
                // alone marks the result page.
                if(msg == null){
                    return;
                }

                // The redirect target is never shown; the dialog takes its place.
                view.stopLoading();
                view.setVisibility(View.GONE);
                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this);
                builder.setTitle("پیغام سیستم");
                builder.setMessage(msg);
                builder.setCancelable(false);
                // orgId wins over orderId when both are present. Because the dialog cannot be
                // cancelled, the user can leave it only through the single button set in whichever
                // branch runs.
                if(openPageOrgId != null){
                    final String orgId = openPageOrgId;
                    builder.setPositiveButton("نمایش کارت ویزیت", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadData(orgId);
                        }
                    });
                }else if(order != null){
                    builder.setPositiveButton("نمایش سفارشات", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gotoOrders();
                        }
                    });
                }else{
                    builder.setNegativeButton("باشه", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }

                // Any exception from show is swallowed, leaving the hidden WebView and no dialog.
                try {
                    builder.show();
                }catch (Exception ex){}

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Pairs with the showProgressDialog call at the start of onPageStarted.
                dismissProgressDialog();
                super.onPageFinished(view, url);
            }
        });
    }

    /**
     * Posts the id as a one-element orgIds array to operation/info and opens the first
     * organization returned. For mOrgId "42" the body is {"orgIds":[42]}, so mOrgId must parse as
     * an int.
     */
    public void loadData(String mOrgId) {
        showProgressDialog();

        JsonObject object = new JsonObject();
        JsonArray array = new JsonArray();
        array.add(Integer.parseInt(mOrgId));
        object.add("orgIds", array);

        RestManager rm = new RestManager();
        rm.getIon(this, "operation/info", object.toString()).as(new TypeToken<BaseModel<List<OrganizationModel>>>() {
        }).setCallback(new FutureCallback<BaseModel<List<OrganizationModel>>>() {
            @Override
            public void onCompleted(Exception e, BaseModel<List<OrganizationModel>> response) {
                try {
                    // Rethrowing sends network and parse errors into the catch below, so the
                    // finally still dismisses the progress dialog.
                    if (e != null)
                        throw e;

                    if (response.getData() != null) {
                        // An empty list shows a not-found toast and keeps this activity open; a
                        // null data field does neither.
                        if (response.getData().size() > 0) {
                            Constants.showOrgInfoPage(PaymentActivity.this, null, response.getData().get(0));
                            finish();
                        } else {
                            Toast.makeText(PaymentActivity.this, "اطلاعات مورد نظر یافت نشد", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    dismissProgressDialog();
                }
            }
        });
    }

    /**
     * Empties the app-wide basket, then opens order history. finishAffinity then closes this
     * activity along with those beneath it that share its affinity.
     */
    void gotoOrders(){
        HaminjaApplication.getUserBasket().clear();
        Intent intent = new Intent(PaymentActivity.this,OrdersHistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finishAffinity();
    }

    /**
     * Splits at '?', then '&', then '=', URL-decoding each key and value as UTF-8 and keeping
     * repeated keys in order. For "x?a=1&a=2&b" it returns a=[1,2] and b=[""]. Text after a second
     * '?' or '=' is dropped, since only index 1 is read. A null url or decoding error is
     * swallowed, and whatever entries were gathered so far are returned.
     */
    public static Map<String,List<String>> getUrlParameters(String url){
        Map<String,List<String>> mParametersMap = new HashMap<>();
        try {
            String[] strParts = url.split("\\?");
            if(strParts.length > 1) {
                String[] strParams = strParts[1].split("&");
                for (String strParamSet : strParams) {
                    String[] strKeyValue = strParamSet.split("=");
                    String strKey = URLDecoder.decode(strKeyValue[0], "UTF-8");
                    String strValue = "";
                    if(strKeyValue.length > 1){
                        strValue = URLDecoder.decode(strKeyValue[1], "UTF-8");
                    }
                    List<String> mValues = mParametersMap.get(strKey);
                    if(mValues == null){
                        mValues = new ArrayList<String>();
                        mParametersMap.put(strKey, mValues);
                    }
                    mValues.add(strValue);
                }
            }
        }
        catch(Throwable t){}
        return mParametersMap;
    }
}
