/*
 * Robolectric tests of DbHelper's local store of recent businesses, bookmarks, the user profile
 * and the current city. Each business model is built with only an id and a name. Results are
 * compared as lists of ids, so order and duplicates are checked but other fields are not.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.*;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import ir.zallenix.haminja.core.DbHelper;
import ir.zallenix.haminja.models.StateCityModel;
import ir.zallenix.haminja.models.UserProfileModel;
import ir.zallenix.haminja.models.org.OrganizationModel;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    /**
     * Returns a fresh instance on each call, so a match in the store cannot rest on object
     * identity.
     */
    static OrganizationModel org(int id) {
        return new OrganizationModel().setId(id).setName("org " + id);
    }

    static List<Integer> ids(List<OrganizationModel> list) {
        return list.stream().map(OrganizationModel::getId).collect(Collectors.toList());
    }

    /** Recents keep one entry per business in visiting order, refuse more than 50 and can be cleared. */
    @Test
    public void recentsAreCapped() {
        // Putting id 7 twice succeeds both times yet leaves a single entry.
        assertTrue(DbHelper.putRecent(org(7)));
        assertTrue(DbHelper.putRecent(org(7)));
        assertEquals(1, DbHelper.getRecent().size());
        // Ids 101 to 149 fill the list to 50 and the 51st put returns false; the order is first
        // visited first, so id 7 sits at index 0 and 149 at index 49.
        for (int i = 1; i < 50; i++)
            assertTrue(DbHelper.putRecent(org(100 + i)));
        assertFalse(DbHelper.putRecent(org(500)));
        List<Integer> ids = ids(DbHelper.getRecent());
        assertEquals(50, ids.size());
        assertEquals(Integer.valueOf(7), ids.get(0));
        assertEquals(Integer.valueOf(149), ids.get(49));
        assertTrue(DbHelper.clearAllRecent());
        assertTrue(DbHelper.getRecent().isEmpty());
        // After clearing, the put refused above succeeds.
        assertTrue(DbHelper.putRecent(org(500)));
    }

    /** Bookmarks are kept and removed by business id, removing one leaves the others, and they can be cleared. */
    @Test
    public void bookmarks() {
        // Bookmarks 1, 12 and 13; removing 1 leaves 12 then 13, in insertion order.
        for (int id : new int[]{1, 12, 13})
            DbHelper.putBookmark(org(id));
        assertTrue(DbHelper.isInBookmarks(org(12)));
        DbHelper.removeBookmarks(org(1));
        assertFalse(DbHelper.isInBookmarks(org(1)));
        assertEquals(List.of(12, 13), ids(DbHelper.getBookmark()));
        assertTrue(DbHelper.clearAllBookmarks());
        assertFalse(DbHelper.isInBookmarks(org(12)));
        assertTrue(DbHelper.getBookmark().isEmpty());
    }

    /** clearAll empties bookmarks, recents and the profile but keeps the chosen city. */
    @Test
    public void clearAllKeepsCity() {
        DbHelper.putBookmark(org(1));
        DbHelper.putRecent(org(2));
        DbHelper.putProfile(new Gson().fromJson("{\"id\":5,\"name\":\"علی\"}", UserProfileModel.class));
        DbHelper.setCurrentCity(RuntimeEnvironment.getApplication(), new Gson().fromJson("{\"id\":128}", StateCityModel.class));
        assertEquals("علی", DbHelper.getProfile().getName());
        // clearAll returns true and empties the lists and the profile, while the city set earlier
        // still reads back as 128.
        assertTrue(DbHelper.clearAll());
        assertTrue(DbHelper.getBookmark().isEmpty());
        assertTrue(DbHelper.getRecent().isEmpty());
        assertNull(DbHelper.getProfile());
        assertEquals(128, DbHelper.currentCity(RuntimeEnvironment.getApplication()).getId());
    }
}
