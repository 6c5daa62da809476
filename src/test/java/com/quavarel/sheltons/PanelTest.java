/*
 * Exercises the sliding detail panel opened from a latest row and the MediaPlayerService behind
 * it, using Robolectric's ShadowMediaPlayer to see the player's state and data source. The tests
 * cover the panel's contents and stepping with prev and next, and back collapsing the panel. They
 * also cover play and pause going through the bound service, and the service's own wrap-around and
 * empty-queue handling driven by PlaybackStorage. The last test covers the favourite button
 * writing to FavoriteDatabase and swapping its icon.
 */
package com.quavarel.sheltons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.example.favorites.FavoriteDatabase;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.Host;

public class PanelTest extends AppTest {

    /**
     * Every panel test starts from the first row of the latest list, The Long Road Home.
     */
    private void openFirstLatestRow() {
        launch();
        waitForRows(R.id.lsv_latest, "The Long Road Home");
        tapRow(R.id.lsv_latest, 0);
    }

    private ShadowMediaPlayer player() {
        // The shadow records the state and data source of the service's player; call it only after
        // mediaPlayer is non-null.
        return Shadow.extract(service.mediaPlayer);
    }

    private int favIcon() {
        // The fav button's background is told apart by the drawable resource it was created from,
        // fav or fav_hover.
        return shadowOf(((ImageView) activity.findViewById(R.id.fav)).getBackground()).getCreatedFromResId();
    }

    @Test
    public void rowOpensPanelNextWrapsAndBackCollapses() {
        openFirstLatestRow();
        SlidingUpPanelLayout panel = settledPanel();
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        assertEquals("The Long Road Home", text(R.id.name));
        assertTrue(text(R.id.text_desc_slide).contains("A recording from the stories collection"));

        // Going back from row 0 and then forward must return to the same title, so prev and next
        // move the shown item in opposite directions even from the first entry.
        click(R.id.prev);
        assertEquals("Grandfather's Boat", text(R.id.name));
        click(R.id.next);
        assertEquals("The Long Road Home", text(R.id.name));

        // Back goes to the panel itself as ACTION_UP and must collapse it.
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, settledPanel().getPanelState());
    }

    @Test
    public void playStartsTheServicePauseAndNextPlayThroughIt() {
        openFirstLatestRow();
        activity.findViewById(R.id.play).performClick();
        activity.findViewById(R.id.pause).performClick(); // before the service connects: ignored
        // Host.idleUntil delivers the queued startService and runs the looper until the player
        // exists and plays.
        Host.idleUntil(() -> service.mediaPlayer != null && service.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Row 0 plays media 12. After next, Quiet Choir, which the favourite test finds under id
        // 11, plays media 11, so the URL follows the shown item's id.
        assertEquals(DataSource.toDataSource("http://backend.example/media/12.mp3"), player().getDataSource());

        click(R.id.pause);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());

        // Next while paused moves the service to track index 1, and play then starts that track.
        click(R.id.next);
        click(R.id.play);
        Host.idleUntil(() -> service.getTrackIndex() == 1 && service.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource("http://backend.example/media/11.mp3"), player().getDataSource());
    }

    @Test
    public void serviceWrapsNextAndPreviousAndPlaysNothingWithoutIndex() {
        PlaybackStorage storage = new PlaybackStorage(RuntimeEnvironment.getApplication());
        // After clear there is no stored queue, so the service has nothing to play.
        storage.clear();
        // A null Intent with nothing stored must leave mediaPlayer null and the index at -1.
        service.onStartCommand(null, 0, 1);
        assertNull(service.mediaPlayer);
        assertEquals(-1, service.getTrackIndex());

        storage.saveAudioList(new ArrayList<>(Arrays.asList(
                new Track("http://m/a.mp3", "A", "", ""), new Track("http://m/b.mp3", "B", "", ""))));
        storage.saveAudioIndex(1);
        // At index 1 of a two-track queue, next goes past the end and wraps to 0, and previous
        // goes below 0 and wraps back to 1.
        service.onStartCommand(null, 0, 1);
        service.playNext();
        assertEquals(0, service.getTrackIndex());
        service.playPrevious();
        assertEquals(1, service.getTrackIndex());
        Host.idleUntil(() -> service.mediaPlayer.isPlaying());
        // The last move decides the track: index 1 is b.mp3.
        assertEquals(DataSource.toDataSource("http://m/b.mp3"), player().getDataSource());
    }

    @Test
    public void favouriteButtonTogglesTheShownLatestRow() {
        openFirstLatestRow();
        // Next shows Quiet Choir, id 11, so the favourite is stored under that id.
        click(R.id.next);
        click(R.id.fav);
        FavoriteDatabase favorites = new FavoriteDatabase(activity);
        assertEquals("Quiet Choir", favorites.findFavorites("11").get(0).getTitle());
        assertEquals(R.drawable.fav_hover, favIcon());

        // A second click removes the only favourite and restores the plain icon.
        click(R.id.fav);
        assertTrue(favorites.getAllFavorites().isEmpty());
        assertEquals(R.drawable.fav, favIcon());
    }
}
