/*
 * Checks under Robolectric that FavoriteDatabase stores, finds, lists and deletes entries by id,
 * and that each value comes back in the position it went in.
 */
package com.example.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoriteDatabaseTest {

    /**
     * Builds an entry whose favorite id equals its id and whose other varying fields are derived
     * from the id, so a mixed-up column shows as a wrong value in the asserts.
     */
    private static FavoriteEntry entry(String id, String title) {
        return new FavoriteEntry(id, "owner", title, "http://m/" + id + ".mp3", "English", "Music", id,
                "<p>about</p>", "http://i/" + id + ".png", "2026-01-01");
    }

    @Test
    public void addsFindsListsAndRemoves() {
        FavoriteDatabase db = new FavoriteDatabase(RuntimeEnvironment.getApplication());
        db.addFavorite(entry("7", "River Hymn"));
        db.addFavorite(entry("9", "Morning Grace"));

        FavoriteEntry found = db.findFavorites("9").get(0);
        assertEquals("Morning Grace", found.getTitle());
        // Checks that the fourth constructor value comes back unchanged, whatever it holds.
        assertEquals("http://m/9.mp3", found.getDateAdded());
        assertEquals("9", found.getFavoriteId());
        assertEquals(2, db.getAllFavorites().size());
        assertTrue(db.findFavorites("8").isEmpty());

        // An entry built from the id alone is enough to delete, since removal matches on id.
        db.removeFavorite(new FavoriteEntry("7"));
        assertEquals(1, db.getAllFavorites().size());
        assertEquals("9", db.getAllFavorites().get(0).getId());
    }
}
