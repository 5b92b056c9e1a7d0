/*
 * Bridge whose setToken method, callable from JavaScript in a WebView, saves a token under
 * TOKEN_FIELD through the application context.
 */
package ir.zallenix.haminja.common;

import android.content.Context;
import android.webkit.JavascriptInterface;

import ir.zallenix.haminja.core.HaminjaApplication;

public class WebAppInterface {
    Context mContext;

    public WebAppInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void setToken(String token) {
        PreferencesHelper.putStringValue(HaminjaApplication.getContext(), PreferencesHelper.TOKEN_FIELD, token);
    }
}
