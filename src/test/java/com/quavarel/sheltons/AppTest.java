package com.quavarel.sheltons;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Backend;
import stubs.Host;

/**
 * Runs the app as its launcher joins it, against the backend stand-in serving a copy of the
 * sample catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Path catalogue;
    protected MediaPlayerService service;
    protected MainActivity activity;
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        catalogue = folder.newFile("catalogue.json").toPath();
        Files.copy(Paths.get("stubs/backend/catalogue.json"), catalogue, StandardCopyOption.REPLACE_EXISTING);
        backend = Backend.start(catalogue);
        service = Host.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** The titles (view id text) of the rows laid out in the list with that id. */
    protected List<String> rows(int listId) {
        ViewGroup list = activity.findViewById(listId);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return titles;
    }

    protected List<String> waitForRows(final int listId, final String first) {
        Host.idleUntil(() -> rows(listId).size() > 0 && rows(listId).get(0).equals(first));
        return rows(listId);
    }

    protected void tapRow(int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.idleUntil(() -> true);
    }

    /** Lets the sliding panel's animation run to its end, as frames drawn by a device would. */
    protected SlidingUpPanelLayout settledPanel() {
        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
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
