/*
 * Persists recently viewed and bookmarked organizations and the user profile as Gson JSON strings
 * in the NoSql store, and keeps the current city as JSON in preferences through PreferencesHelper.
 * Organizations are stored as one child per id under a node path. The list readers walk a node's
 * keys and parse each value, and removal and lookup use the same id string. Every method catches
 * all exceptions and reports failure as false, null or an empty list instead of throwing. NoSql
 * must already be initialised, which the application class does at startup.
 */
package ir.zallenix.haminja.core;

import android.content.Context;

import com.github.florent37.androidnosql.NoSql;
import com.google.gson.Gson;

import ir.zallenix.haminja.common.PreferencesHelper;
import ir.zallenix.haminja.models.StateCityModel;
import ir.zallenix.haminja.models.UserProfileModel;
import ir.zallenix.haminja.models.org.OrganizationModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DbHelper {

    /**
     * These are node paths used as key prefixes. An organization entry lives at the path plus its
     * id plus a trailing slash, e.g. /bookmarks/42/.
     */
    public static String RECENT_TABLE = "/recents/";
    public static String BOOKMARK_TABLE = "/bookmarks/";
    public static String PROFILE_TABLE = "/profile/";
    public static String TEMP_ORG_TABLE = "/tempOrg/";

    public static boolean putRecent(OrganizationModel model) {
        try {
            NoSql noSql = NoSql.getInstance();
            // Caps recents at 50: once 50 keys exist, the call returns false without storing, even
            // when the id is already present.
            if(noSql.node(RECENT_TABLE).keys().size()>49)
                return false;
            // Below the cap, putting an id that is already stored overwrites that entry, so
            // recents hold one entry per id.
            noSql.put(RECENT_TABLE + model.getId() + "/", new Gson().toJson(model));
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    public static boolean putProfile(UserProfileModel model) {
        try {
            // The profile is a single value stored at the node path itself, not under a per-id
            // child.
            NoSql.getInstance().put(PROFILE_TABLE, new Gson().toJson(model));
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    public static UserProfileModel getProfile() {
        try {
            // Any failure while reading or parsing yields null, so callers cannot tell a missing
            // profile from an unreadable one.
            String js = NoSql.getInstance().get(PROFILE_TABLE).string();
            return new Gson().fromJson(js, UserProfileModel.class);
        } catch (Exception ignore) {
            return null;
        }
    }

    public static List<OrganizationModel> getRecent() {
        try {
            NoSql noSql = NoSql.getInstance();
            List<OrganizationModel> list = new ArrayList<>();
            // The returned list follows the key set's iteration order, not the order in which
            // entries were stored.
            Set<String> keys = noSql.node(RECENT_TABLE).keys();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                NoSql.Value value = noSql.node(RECENT_TABLE).value(key);
                // One unparsable entry throws and discards the whole partial list in favour of the
                // empty list below.
                list.add(new Gson().fromJson(value.string(), OrganizationModel.class));
            }
            return list;
        } catch (Exception ignored) {
        }
        return new ArrayList<>();
    }

    public static boolean clearAllRecent() {
        try {
            NoSql noSql = NoSql.getInstance();
            noSql.node(RECENT_TABLE).removeAll();
            // Saves explicitly after removeAll so that the cleared node is written out.
            noSql.save();
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    public static boolean putBookmark(OrganizationModel model) {
        try {
            NoSql noSql = NoSql.getInstance();
            // Unlike putRecent there is no cap here, and a repeated id overwrites its entry.
            noSql.put(BOOKMARK_TABLE + model.getId() + "/", new Gson().toJson(model));
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    public static List<OrganizationModel> getBookmark() {
        try {
            NoSql noSql = NoSql.getInstance();
            List<OrganizationModel> list = new ArrayList<>();
            Set<String> keys = noSql.node(BOOKMARK_TABLE).keys();
            Iterator<String> iterator = keys.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                NoSql.Value value = noSql.node(BOOKMARK_TABLE).value(key);
                list.add(new Gson().fromJson(value.string(), OrganizationModel.class));
            }
            return list;
        } catch (Exception ignored) {
        }
        return new ArrayList<>();
    }

    public static boolean removeBookmarks(OrganizationModel model) {
        try {
            NoSql noSql = NoSql.getInstance();
            // String.valueOf(id) matches the key segment that putBookmark wrote, e.g. id 42
            // removes /bookmarks/42/.
            noSql.node(BOOKMARK_TABLE).remove(String.valueOf(model.getId()));
            noSql.save();
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    public static boolean isInBookmarks(OrganizationModel model) {
        try {
            // An error returns false, the same result as an id that is not bookmarked.
            return NoSql.getInstance().node(BOOKMARK_TABLE).has(String.valueOf(model.getId()));
        } catch (Exception ignore) {
            return false;
        }
    }

    public static boolean clearAllBookmarks() {
        try {
            NoSql noSql = NoSql.getInstance();
            noSql.node(BOOKMARK_TABLE).removeAll();
            noSql.save();
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    public static boolean clearAll() {
        try {
            NoSql noSql = NoSql.getInstance();
            noSql.node(BOOKMARK_TABLE).removeAll();
            noSql.node(RECENT_TABLE).removeAll();
            // Clears bookmarks, recents and profile with one save. The temp org node and the
            // current city in preferences are left untouched.
            noSql.node(PROFILE_TABLE).removeAll();
            noSql.save();
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    public static StateCityModel currentCity(Context context) {
        try {
            // The current city is kept in preferences rather than NoSql. Returns null when it is
            // unset or when parsing fails.
            String record = PreferencesHelper.getStringValue(context, PreferencesHelper.CURRENT_CITY, null);
            if (record != null)
                return new Gson().fromJson(record, StateCityModel.class);
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    public static void setCurrentCity(Context context, StateCityModel model) {
        try {
            // A null model writes a null value to clear the saved city.
            if (model == null)
                PreferencesHelper.putStringValue(context, PreferencesHelper.CURRENT_CITY, null);
            else {
                Gson gson = new Gson();
                String json = gson.toJson(model);
                PreferencesHelper.putStringValue(context, PreferencesHelper.CURRENT_CITY, json);
            }
        } catch (Exception ignore) {
            // Failures are only printed, and the caller gets no signal.
            ignore.printStackTrace();
        }
    }
}
