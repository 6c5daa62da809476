/*
 * Tests the Categories screen end to end. The menu must list the catalogue's three categories, and
 * going offline must show a toast and an error dialog. Opening a category must list only its
 * items, and Back must return to the list. Scrolling a category must load later pages, a pause
 * tapped too early must be ignored, and the favourite button must add and remove the shown row.
 * Each test reaches the screen through openCategories, which waits for Latest to load before
 * clicking the menu.
 */
package com.quavarel.sheltons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.favorites.FavoriteDatabase;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

public class CategoriesTest extends AppTest {

    private void openCategories() {
        launch();
        waitForRows(R.id.lsv_latest, "The Long Road Home");
        shadowOf(activity).clickMenuItem(R.id.menu_categories);
        waitForRows(R.id.lsv_allphotos, "Sermons");
    }

    private void openCategory(int position) {
        ListView list = activity.findViewById(R.id.lsv_allphotos);
        // The child at that index must be laid out, and position also serves as the row id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void categoriesMenuListsTheCatalogueCategories() {
        openCategories();
        assertEquals(Arrays.asList("Sermons", "Music", "Stories"), rows(R.id.lsv_allphotos));
    }

    @Test
    public void offlineCategoriesShowToastAndDialog() {
        launch();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, ConnectivityChecker.isNetworkAvailable returns false.
        shadowOf(manager).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.menu_categories);
        Host.idleUntil(() -> ShadowToast.showedToast("No Network Connection!!!"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Internet Connection Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void categoryShowsOnlyItsItemsAndBackReturnsToCategories() {
        openCategories();
        openCategory(1);
        // The second category is expected to hold exactly these four titles, newest first.
        assertEquals(Arrays.asList("Quiet Choir", "Harvest Song", "Evening Psalm", "River Hymn"),
                waitForRows(R.id.lsv_latest, "Quiet Choir"));

        // Back is sent to the sliding panel layout as a key-up event, not through the activity.
        activity.findViewById(R.id.sliding_layout)
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Sermons", waitForRows(R.id.lsv_allphotos, "Sermons").get(0));
    }

    @Test
    public void scrollingACategoryToTheEndLoadsItsNextPages() throws Exception {
        // Moves every item whose cid is 1 or 3 into category 2, so the opened category holds all
        // twelve titles and spans several pages.
        editCatalogue(json -> json.replaceAll("\"cid\": [13],", "\"cid\": 2,"));
        openCategories();
        openCategory(1);
        // With every item in this category, its first row is the newest title.
        waitForRows(R.id.lsv_latest, "The Long Road Home");
        assertEquals(ALL_NEWEST_FIRST, scrollToEnd(R.id.lsv_latest));
        // Then walks back up, tapping rows, to check that rebinding earlier pages keeps the panel
        // showing the tapped row.
        tapLowestRowsScrollingUp(R.id.lsv_latest);
    }

    @Test
    public void pauseTappedBeforeTheServiceConnectsIsIgnored() {
        openCategories();
        openCategory(1);
        waitForRows(R.id.lsv_latest, "Quiet Choir");
        tapRow(R.id.lsv_latest, 0);
        // Play and then pause are clicked right after the tap, before the service connection
        // exists, so the pause should have no effect.
        activity.findViewById(R.id.play).performClick();
        activity.findViewById(R.id.pause).performClick();
        // Playback still starts, and the pause button stays visible because the ignored pause did
        // not swap it for play.
        Host.idleUntil(() -> service.mediaPlayer != null && service.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void favouriteButtonTogglesTheShownCategoryRow() {
        openCategories();
        openCategory(2);
        waitForRows(R.id.lsv_latest, "The Long Road Home");
        // Row 1 of the third category is expected to be the item with id 9.
        tapRow(R.id.lsv_latest, 1);
        // click idles after tapping, so the database write is done before the asserts read it.
        click(R.id.fav);
        FavoriteDatabase favorites = new FavoriteDatabase(activity);
        assertEquals("A Lamp in the Window", favorites.findFavorites("9").get(0).getTitle());
        ImageView fav = activity.findViewById(R.id.fav);
        // The favourite icon's background shows the stored state: fav_hover when favourited, fav
        // otherwise.
        assertEquals(R.drawable.fav_hover, shadowOf(fav.getBackground()).getCreatedFromResId());

        // A second tap removes the favourite and leaves the table empty.
        click(R.id.fav);
        assertTrue(favorites.getAllFavorites().isEmpty());
        assertEquals(R.drawable.fav, shadowOf(fav.getBackground()).getCreatedFromResId());
    }
}
