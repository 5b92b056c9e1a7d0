/*
 * Stores and reads string and boolean values in one private shared-preferences file named after
 * the app package. Every public method first calls init, which rebinds the static pref and editor
 * to the passed context, so callers need no separate setup call.
 */
package ir.zallenix.haminja.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {
    private static SharedPreferences pref;
    private static SharedPreferences.Editor editor;
    private static Context context;
    public static String MARKET_TOKEN_FIELD = "market_token";
    public static String TOKEN_FIELD = "token";
    public static String SHOW_INTRO_FIELD = "showIntro";
    public static String CURRENT_CITY = "currentCity";

    /**
     * Runs on every access and overwrites the shared static fields, so pref and editor always
     * belong to the most recent caller's context.
     */
    private static void init(Context ctx) {
        context = ctx;
        pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
    }

    public static void putStringValue(Context ctx, String name, String value) {
        PreferencesHelper.init(ctx);
        editor.putString(name, value);
        editor.apply();
        editor.commit();
    }

    public static String getStringValue(Context ctx, String name, String defaultValue) {
        PreferencesHelper.init(ctx);
        return pref.getString(name, defaultValue);
    }
    public static void putBooleanValue(Context ctx, String name, boolean value) {
        PreferencesHelper.init(ctx);
        editor.putBoolean(name, value);
        editor.apply();
        editor.commit();
    }

    public static boolean getBooleanValue(Context ctx, String name, boolean defaultValue) {
        PreferencesHelper.init(ctx);
        return pref.getBoolean(name, defaultValue);
    }
}
