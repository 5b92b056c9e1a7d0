/*
 * Sets up process-wide state when the application starts. It restores the saved tokens into static
 * fields, installs a default font, initialises the NoSql store with autoSave, routes Ion through
 * the platform trust managers, adds a 401 handler and configures osmdroid. The static fields are
 * read from anywhere in the process; for example, RestManager builds its Authorization headers
 * from token and marketToken at call time. The static context is assigned first because the 401
 * handler and setMarketToken reach the system through getContext.
 */
package ir.zallenix.haminja.core;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.github.florent37.androidnosql.AndroidNoSql;
import com.github.florent37.androidnosql.NoSql;
import com.koushikdutta.async.http.AsyncHttpClientMiddleware;
import com.koushikdutta.async.http.AsyncSSLSocketMiddleware;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.ion.Ion;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.WebViewActivity;
import ir.zallenix.haminja.common.PreferencesHelper;
import ir.zallenix.haminja.models.order.BasketModel;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.tileprovider.util.StorageUtils;

public class HaminjaApplication extends Application {

    public static String marketToken;
    public static String token;
    public static Locale appLocale = new Locale("fa", "IR");
    /**
     * Shared mutable basket. getUserBasket returns this same list, so a change made by any caller
     * is seen by all.
     */
    public static List<BasketModel> userBasket = new ArrayList<>();
    @SuppressLint("StaticFieldLeak")
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        // Both tokens are null when nothing was saved yet. setMarketToken writes the same
        // preference, so a market token set there is restored here on the next start.
        token = PreferencesHelper.getStringValue(this, PreferencesHelper.TOKEN_FIELD, null);
        marketToken = PreferencesHelper.getStringValue(this, PreferencesHelper.MARKET_TOKEN_FIELD, null);

        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/sahel.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Must run before any NoSql.getInstance call, such as those in DbHelper. autoSave is then
        // switched on for the shared instance.
        AndroidNoSql.initWithDefault(context);
        NoSql noSql = NoSql.getInstance();
        noSql.autoSave = true;

        // Runs before the middleware is added, so the default Ion instance already carries the TLS
        // setup for its requests.
        fixSSl();
        Ion ion = Ion.getDefault(this);
        // On 401 cancel all requests and open the login page
        ion.getHttpClient().getMiddleware().add(new SimpleMiddleware() {
            @Override
            public void onHeadersReceived(AsyncHttpClientMiddleware.OnHeadersReceivedDataOnRequestSentData data) {
                super.onHeadersReceived(data);

                if (data.response.code() == 401) {
                    // Cancels every request on the default Ion instance, not only the one that got
                    // the 401.
                    Ion.getDefault(HaminjaApplication.context).cancelAll();
                    // Several 401 responses can arrive together. This check keeps a second login
                    // screen from opening when WebViewActivity is already the root of a task.
                    if (isActivityRunning(WebViewActivity.class))
                        return;
                    Intent intent = new Intent(getContext(), WebViewActivity.class);
                    intent.putExtra(Constants.EXTRA_WebViewAction, WebViewActivity.WebViewActions.LOGIN.toString());
                    // NEW_TASK is required because this starts an activity from the Application
                    // context rather than from an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });

        // Map setup failures are swallowed so that they do not stop application startup.
        try {
            IConfigurationProvider configurationProvider = Configuration.getInstance();
            configurationProvider.setUserAgentValue("ir.zallenix.haminja");
            configurationProvider.setOsmdroidBasePath(StorageUtils.getStorage());
            configurationProvider.setOsmdroidTileCache(StorageUtils.getStorage());

            // Removes all thread-policy checks for the main thread, so disk and network calls made
            // there are not penalised.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            Context ctx = getApplicationContext();
            // Reads osmdroid's settings from the app's default shared preferences.
            Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        } catch (Exception ignore) {


        }
    }

    public static Context getContext() {
        return context;
    }

    public static List<BasketModel> getUserBasket() {
        return userBasket;
    }

    /**
     * Compares the class's canonical name, ignoring case, with each task's base activity. An
     * activity therefore counts only when it is the root of a task. Any exception gives false.
     */
    public static Boolean isActivityRunning(Class activityClass) {
        try {
            ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                    return true;
            }

            return false;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Builds a TLS context from the platform default trust managers. It then installs that
     * context, those managers and the default hostname verifier in Ion's SSL middleware. On any
     * exception the remaining steps are skipped silently.
     */
    private void fixSSl() {
        try {
            // Platform default trust managers, so server certificates are validated
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, null);

            AsyncSSLSocketMiddleware sslSocketMiddleware = Ion.getDefault(this).getHttpClient().getSSLSocketMiddleware();
            sslSocketMiddleware.setTrustManagers(trustManagers);
            sslSocketMiddleware.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            sslSocketMiddleware.setSSLContext(sc);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
        } catch (Exception ignored) {
        }
    }

    public static void setMarketToken(String token) {
        // Updates the field first, then preferences, so that onCreate restores the token on the
        // next start.
        marketToken = token;
        PreferencesHelper.putStringValue(HaminjaApplication.getContext(), PreferencesHelper.MARKET_TOKEN_FIELD, token);
    }


}
