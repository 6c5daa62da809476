/*
 * Base for the app's end-to-end Robolectric tests. Before each test it copies the sample catalogue
 * into a temporary file, starts Backend on that copy and takes the MediaPlayerService that
 * Host.start returns. After each test it stops Backend. Subclasses call launch to build
 * MainActivity through its full lifecycle, then drive it with the helpers here. These read row
 * titles from each row's text view, tap rows and buttons, scroll lists page by page, and mostly
 * wait by passing a condition to Host.idleUntil.
 */
package com.quavarel.sheltons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Backend;
import stubs.Host;

/**
 * Runs the app as its launcher joins it, against the backend stand-in serving a copy of the
 * sample catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The sample catalogue's twelve titles, newest first. */
    protected static final List<String> ALL_NEWEST_FIRST = Arrays.asList("The Long Road Home", "Quiet Choir",
            "Seeds of Faith", "A Lamp in the Window", "Harvest Song", "The Narrow Gate", "Grandfather's Boat",
            "Evening Psalm", "Living Water", "The Lost Lamb", "River Hymn", "Morning Grace");
    /**
     * A fresh folder for every test, removed by the rule afterwards, so catalogue edits never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Path catalogue;
    protected MediaPlayerService service;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        catalogue = folder.newFile("catalogue.json").toPath();
        // Works on a copy so editCatalogue can change it without touching the shared sample file.
        // The relative path resolves against the working directory.
        Files.copy(Paths.get("stubs/backend/catalogue.json"), catalogue, StandardCopyOption.REPLACE_EXISTING);
        backend = Backend.start(catalogue);
        // Tests read this service's mediaPlayer field directly to judge playback.
        service = Host.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Rewrites the backend's catalogue copy; the stand-in reads it anew for every request. */
    protected void editCatalogue(UnaryOperator<String> edit) throws IOException {
        // Read and written as UTF-8. edit receives the whole JSON text, so one regex replace can
        // rewrite many entries at once, as CategoriesTest does.
        String json = new String(Files.readAllBytes(catalogue), StandardCharsets.UTF_8);
        Files.write(catalogue, edit.apply(json).getBytes(StandardCharsets.UTF_8));
    }

    protected MainActivity launch() {
        // setup drives the activity through create, start, resume and visible, so the first
        // fragment is attached on return.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** The titles (view id text) of the rows laid out in the list with that id. */
    protected List<String> rows(int listId) {
        // Only children currently laid out, not the adapter's full data; rows scrolled off screen
        // are missing.
        ViewGroup list = activity.findViewById(listId);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return titles;
    }

    protected List<String> waitForRows(final int listId, final String first) {
        // Waits for the expected first title, so rows left from the previous screen cannot satisfy
        // the wait.
        Host.idleUntil(() -> rows(listId).size() > 0 && rows(listId).get(0).equals(first));
        return rows(listId);
    }

    /** Scrolls the list down to its end, letting each page load, and returns the title at each position. */
    protected List<String> scrollToEnd(int listId) {
        RecyclerView list = activity.findViewById(listId);
        View progress = activity.findViewById(R.id.progress);
        // Keyed by adapter position in a sorted map, so rows seen again on a later step overwrite
        // rather than duplicate, and the result comes out in list order.
        Map<Integer, String> titles = new TreeMap<>();
        do {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                titles.put(list.getChildAdapterPosition(row), ((TextView) row.findViewById(R.id.text)).getText().toString());
            }
            // Moving half a screen per step makes each step overlap the one before.
            list.scrollBy(0, list.getHeight() / 2);
            // Waits until the progress view is GONE, which MainActivity sets in onLoadingFinished,
            // so a page requested by the scroll is bound before the next count.
            Host.idleUntil(() -> progress.getVisibility() == View.GONE);
        } while (titles.size() < list.getAdapter().getItemCount());
        return new ArrayList<>(titles.values());
    }

    /**
     * Scrolls back up from the list's end, so rows of earlier pages are bound again, and taps the
     * lowest row shown at each step: the panel must show that row.
     */
    protected void tapLowestRowsScrollingUp(int listId) {
        RecyclerView list = activity.findViewById(listId);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        do {
            // Moves a quarter screen up per step, so rows of earlier pages come back into view and
            // are bound again.
            list.scrollBy(0, -list.getHeight() / 4);
            int lowest = layout.findLastVisibleItemPosition();
            String title = ((TextView) layout.findViewByPosition(lowest).findViewById(R.id.text)).getText().toString();
            // Tapping opens the row in the panel; the assert then compares the row's title with
            // the panel's name view.
            tapRow(listId, lowest);
            assertEquals(title, text(R.id.name));
        } while (layout.findFirstVisibleItemPosition() > 0);
    }

    protected void submitSearch(String query) {
        // Submits through the toolbar's SearchView with submit set to true, so the query's submit
        // path runs, not just a text change.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery(query, true);
    }

    protected void tapRow(int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // The row must be bound; findViewHolderForAdapterPosition returns null for a position that
        // is off screen.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // An always-true condition, used by these helpers to let the work queued by the click run
        // before any assert.
        Host.idleUntil(() -> true);
    }

    /** Lets the sliding panel's animation run to its end, as frames drawn by a device would. */
    protected SlidingUpPanelLayout settledPanel() {
        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        // Runs at least one frame (frame == 0), then keeps going while the panel is DRAGGING, up
        // to 100 frames. Each frame advances the clock 16 ms and calls computeScroll, so at most
        // 1.6 s of animation.
        for (int frame = 0; frame < 100 && panel.getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING
                || frame == 0; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            panel.computeScroll();
        }
        return panel;
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        View view = activity.findViewById(id);
        view.performClick();
        Host.idleUntil(() -> true);
    }
}
