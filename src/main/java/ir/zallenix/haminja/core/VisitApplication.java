/*
 * Sets up process-wide state when the app starts: it stores the app context and the saved token in
 * static fields, sets the default font, starts the NoSql store with auto-save, and configures the
 * map library. It also adds a global HTTP middleware to Ion, so any 401 response from any request
 * cancels all pending Ion requests and sends the user to the login web view. isActivityRunning
 * backs that middleware by checking the running tasks, so a second login screen is not opened when
 * several requests fail together.
 */
package ir.zallenix.haminja.core;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import com.github.florent37.androidnosql.AndroidNoSql;
import com.github.florent37.androidnosql.NoSql;
import com.koushikdutta.async.http.AsyncHttpClientMiddleware;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.ion.Ion;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.activities.WebViewActivity;
import ir.zallenix.haminja.common.PreferencesHelper;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.tileprovider.util.StorageUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class VisitApplication extends Application {
    public static String token;
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        // Null when no token has been saved, for example before the first login.
        token = PreferencesHelper.getStringValue(context, PreferencesHelper.TOKEN_FIELD, null);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/sahel.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());


        AndroidNoSql.initWithDefault(context);
        NoSql.getInstance().autoSave = true;

        Ion.getDefault(this).getHttpClient().getMiddleware().add(new SimpleMiddleware() {
            @Override
            public void onHeadersReceived(AsyncHttpClientMiddleware.OnHeadersReceivedDataOnRequestSentData data) {
                // The response code is read from headers alone, so a 401 is handled before any
                // body is read.
                super.onHeadersReceived(data);
                if (data.response.code() == 401) {
                    Ion.getDefault(VisitApplication.context).cancelAll();

                    // Several requests can get a 401 at the same time; this check stops each of
                    // them from opening its own login screen.
                    if (isActivityRunning(WebViewActivity.class))
                        return;

                    Intent intent = new Intent(getContext(), WebViewActivity.class);
                    intent.putExtra(Constants.EXTRA_WebViewAction, WebViewActivity.WebViewActions.LOGIN.toString());
                    // NEW_TASK is needed because the start comes from the application context;
                    // CLEAR_TASK clears the existing task so the login screen ends up as its only
                    // activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
        try {
            //OpenStreetMaps configuration
            IConfigurationProvider configuration = Configuration.getInstance();
            configuration.setUserAgentValue("ir.zallenix.haminja");
            configuration.setOsmdroidBasePath(StorageUtils.getStorage());
            configuration.setOsmdroidTileCache(StorageUtils.getStorage());
            // Lets this thread do any operation, such as disk access, without StrictMode flagging
            // it.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            Context ctx = getApplicationContext();
            // Loads the map settings from the default shared preferences after the paths above are
            // set.
            Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        } catch (Exception e) {
        }
    }

    public static Context getContext() {
        return context;
    }

    protected Boolean isActivityRunning(Class activityClass) {
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);

        // Matches only the root activity of each task, compared by class name without regard to
        // case, so an activity higher in a task's stack is not found.
        for (ActivityManager.RunningTaskInfo task : activityManager.getRunningTasks(Integer.MAX_VALUE))
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.baseActivity.getClassName()))
                return true;

        return false;
    }
}
