/*
 * Drives the app's latest list under Robolectric against the local Backend and checks what the
 * screen shows. The tests cover the order and columns of the first rows, paging to the end for
 * both the feed and a search, and pull-to-refresh after the catalogue file changes. They also
 * cover search narrowing the rows, the About screen opening and closing, and the empty result with
 * no network. Each test calls launch() first and waits for rows or for the progress view to hide
 * before asserting, because loading finishes in the background.
 */
package com.quavarel.sheltons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

public class LatestTest extends AppTest {

    @Test
    public void launchShowsLatestRowsNewestFirst() {
        launch();
        // The Backend sorts matches by their date string, newest first unless order=asc, so the
        // top two rows are the two latest-dated items; subList(0, 2) keeps the check independent
        // of how many more rows are already bound.
        assertEquals(Arrays.asList("The Long Road Home", "Quiet Choir"),
                waitForRows(R.id.lsv_latest, "The Long Road Home").subList(0, 2));
        View firstRow = ((ViewGroup) activity.findViewById(R.id.lsv_latest)).getChildAt(0);
        // A row shows the category name and the raw date string, here Stories and 2026-06-25 for
        // the newest item.
        assertEquals("Stories", ((TextView) firstRow.findViewById(R.id.text_category)).getText().toString());
        assertEquals("2026-06-25", ((TextView) firstRow.findViewById(R.id.text_production)).getText().toString());
        // Once the first page is shown, the progress view must be gone.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Each of the four toolbar actions must be in the inflated menu; findItem gives null for
        // an id that is not there.
        for (int id : new int[]{R.id.menu_latest, R.id.menu_categories, R.id.menu_favorites, R.id.menu_about}) {
            assertTrue(menu.findItem(id) != null);
        }
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPagesOfLatestAndSearch() {
        launch();
        waitForRows(R.id.lsv_latest, "The Long Road Home");
        // The titles gathered by scrolling equal the whole catalogue in order only if every later
        // page was fetched and appended with no gap or repeat.
        assertEquals(ALL_NEWEST_FIRST, scrollToEnd(R.id.lsv_latest));
        tapLowestRowsScrollingUp(R.id.lsv_latest);

        submitSearch("a");
        // The number of search results is not known beforehand, so the hidden progress view marks
        // the end of loading.
        Host.idleUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        List<String> withA = new ArrayList<>(ALL_NEWEST_FIRST);
        // The Backend matches a search as a case-insensitive substring of the name; Quiet Choir
        // and River Hymn hold no a, so every other title remains, still newest first and paged the
        // same way.
        withA.removeAll(Arrays.asList("Quiet Choir", "River Hymn"));
        assertEquals(withA, scrollToEnd(R.id.lsv_latest));
    }

    @Test
    public void pullReloadsPageOneAfterTheCatalogueChanged() throws Exception {
        launch();
        waitForRows(R.id.lsv_latest, "The Long Road Home");
        // The Backend reads the catalogue file on every request, so this edit reaches the next
        // fetch; the renamed item also gets a later date so it stays first in date-descending
        // order.
        editCatalogue(json -> json.replace("\"The Long Road Home\"", "\"Harbour Lights\"")
                .replace("2026-06-25", "2026-07-01"));

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // The layout has no getter for its listener, so the private field is read to call the
        // app's own handler; getDeclaredField throws NoSuchFieldException if the support library
        // renames it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is turned on first so that the last assertion shows the app's handler
        // switched the spinner off after reloading.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals("Harbour Lights", waitForRows(R.id.lsv_latest, "Harbour Lights").get(0));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void submittedSearchShowsOnlyMatchingRows() {
        launch();
        waitForRows(R.id.lsv_latest, "The Long Road Home");
        submitSearch("the l");
        // Matching ignores case: the l is found only in The Long Road Home and The Lost Lamb, so
        // exactly two rows means the earlier rows were replaced, not added to.
        Host.idleUntil(() -> rows(R.id.lsv_latest).size() == 2);
        assertEquals(Arrays.asList("The Long Road Home", "The Lost Lamb"), rows(R.id.lsv_latest));
    }

    @Test
    public void aboutShowsThePageAndUpFinishesIt() {
        launch();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_about));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Robolectric records the started Intent but does not start the activity, so the Intent is
        // used here to build and set up AboutActivity.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        assertEquals("About Us", ((Toolbar) about.findViewById(R.id.toolbar)).getTitle());
        // The About page reaches the WebView as a data string, and the shadow keeps the last one
        // loaded.
        assertTrue(shadowOf((WebView) about.findViewById(R.id.webView1))
                .getLastLoadData().data.contains("<h2>About Us</h2>"));
        // android.R.id.home is the toolbar's up button; handling it must finish the activity.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void offlineShowsOfflineModeAndNoData() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app must treat the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        launch();
        // ShadowToast records every toast shown, so after this wait both messages can be checked
        // in either order.
        Host.idleUntil(() -> ShadowToast.showedToast("No data found from web!!!"));
        assertTrue(ShadowToast.showedToast("Offline Mode"));
        assertEquals(0, rows(R.id.lsv_latest).size());
        // A search while offline must also leave the list empty once the progress view hides.
        submitSearch("a");
        Host.idleUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(0, rows(R.id.lsv_latest).size());
    }
}
