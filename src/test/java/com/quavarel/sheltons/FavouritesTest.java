/*
 * Tests the Favourites screen and the video pager it opens, with favourites added through the
 * player panel's favourite button. It checks search filtering and the empty text, and that tapping
 * a row plays it while next, pause, play and the favourite button act on the shown item. A long
 * press opens VideoPlay at that row, and its play, favourite toggle, share and up actions are
 * exercised, along with playback across a recreate. Playback is judged from the service's
 * MediaPlayer through its Robolectric shadow.
 */
package com.quavarel.sheltons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.favorites.FavoriteDatabase;
import com.example.favorites.FavoriteEntry;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.Host;

public class FavouritesTest extends AppTest {

    /** Adds the two newest Latest rows from the panel, then opens Favourites. */
    private void openTwoFavourites() {
        launch();
        waitForRows(R.id.lsv_latest, "The Long Road Home");
        // Opens the newest Latest row in the panel; next then moves the panel on one row, so the
        // two newest titles get favourited.
        tapRow(R.id.lsv_latest, 0);
        click(R.id.fav);
        click(R.id.next);
        click(R.id.fav);
        shadowOf(activity).clickMenuItem(R.id.menu_favorites);
        waitForRows(R.id.lsv_latest, "The Long Road Home");
    }

    private boolean playing(String url) {
        // True only when the current player is playing and its data source is the given URL, so a
        // previous track still playing does not count.
        return service.mediaPlayer != null && service.mediaPlayer.isPlaying()
                && DataSource.toDataSource(url).equals(((ShadowMediaPlayer) Shadow.extract(service.mediaPlayer)).getDataSource());
    }

    /** Long-presses the favourite in that row and starts the video pager it asks for. */
    private ActivityController<VideoPlay> videoPager(int row) {
        ListView list = activity.findViewById(R.id.lsv_latest);
        // Calls the long-click listener directly with the row's child view, so the row must be
        // laid out; position also serves as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        // The long press only requests the activity; the test builds it from the captured intent
        // so it can drive it.
        return Robolectric.buildActivity(VideoPlay.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    @Test
    public void favouritesListFiltersAndShowsEmptyText() {
        openTwoFavourites();
        // Rows follow insertion order, which is the order the titles were favourited.
        assertEquals(Arrays.asList("The Long Road Home", "Quiet Choir"), rows(R.id.lsv_latest));
        // textView1 is the empty-list message, hidden while rows exist.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textView1).getVisibility());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("QUIET", false);
        // setQuery with submit false only changes the text, so the list filters as the text
        // changes. The upper-case QUIET still matches Quiet Choir.
        Host.idleUntil(() -> rows(R.id.lsv_latest).size() == 1);
        assertEquals("Quiet Choir", rows(R.id.lsv_latest).get(0));

        // Deletes ids 12 and 11 straight from the database. Reopening the menu then shows the
        // empty text, so the screen reloads from storage each time it opens.
        new FavoriteDatabase(activity).removeFavorite(new FavoriteEntry("12"));
        new FavoriteDatabase(activity).removeFavorite(new FavoriteEntry("11"));
        shadowOf(activity).clickMenuItem(R.id.menu_favorites);
        Host.idleUntil(() -> activity.findViewById(R.id.textView1).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(R.id.lsv_latest).size());
    }

    @Test
    public void tapPlaysAtOnceAndNextPlayPauseFavouriteActOnTheShownOne() {
        openTwoFavourites();
        ListView list = activity.findViewById(R.id.lsv_latest);
        // A plain tap on a favourite starts playback at once, without the panel step used in
        // Latest.
        list.performItemClick(list.getChildAt(0), 0, 0);
        for (int id : new int[]{R.id.pause, R.id.next, R.id.prev}) {
            activity.findViewById(id).performClick(); // before the service connects: ignored
        }
        // The first favourite, id 12, plays first.
        Host.idleUntil(() -> playing("http://backend.example/media/12.mp3"));
        assertEquals("The Long Road Home", text(R.id.name));

        // Next moves within the two-item favourites queue, to id 11.
        click(R.id.next);
        Host.idleUntil(() -> playing("http://backend.example/media/11.mp3"));
        assertEquals("Quiet Choir", text(R.id.name));
        click(R.id.pause);
        click(R.id.play);
        Host.idleUntil(() -> playing("http://backend.example/media/11.mp3"));
        // One next in a two-track queue leaves index 1.
        assertEquals(1, service.getTrackIndex());

        // The favourite button here removes the item being shown, id 11, and leaves id 12 stored.
        click(R.id.fav);
        FavoriteDatabase favorites = new FavoriteDatabase(activity);
        assertTrue(favorites.findFavorites("11").isEmpty());
        assertEquals(1, favorites.findFavorites("12").size());

        // Destroying the activity must release its service binding; a leftover one would stay in
        // the shadow application's list.
        controller.destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void longPressOpensVideoPagerThatPlaysTogglesSharesAndGoesUp() {
        openTwoFavourites();
        // A long press on row 1 opens the pager at page 1 of the two favourites.
        VideoPlay video = videoPager(1).get();
        ViewPager pager = video.findViewById(R.id.video_slider);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, pager.getAdapter().getCount());

        // fab starts playback of the current page.
        video.findViewById(R.id.fab).performClick();
        video.findViewById(R.id.pause).performClick(); // before the service connects: ignored
        Host.idleUntil(() -> playing("http://backend.example/media/11.mp3"));
        assertEquals(View.VISIBLE, video.findViewById(R.id.player).getVisibility());
        assertEquals("Quiet Choir", ((TextView) video.findViewById(R.id.textPlayer)).getText().toString());

        FavoriteDatabase favorites = new FavoriteDatabase(video);
        // menu_fav toggles: the first click removes the already stored item, and the second stores
        // it again.
        shadowOf(video).clickMenuItem(R.id.menu_fav);
        assertTrue(favorites.findFavorites("11").isEmpty());
        shadowOf(video).clickMenuItem(R.id.menu_fav);
        assertEquals("Quiet Choir", favorites.findFavorites("11").get(0).getTitle());

        // Share sends plain text that contains the title and the media address.
        shadowOf(video).clickMenuItem(R.id.menu_share);
        Intent share = shadowOf(video).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Quiet Choir"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://backend.example/media/11.mp3"));

        // Up finishes the pager.
        shadowOf(video).clickMenuItem(android.R.id.home);
        assertTrue(video.isFinishing());
    }

    @Test
    public void videoPagerOpensOnTheExactIdAndKeepsItsPlayerAcrossRotation() {
        // Favourites the newest title and, through search, Morning Grace, which are not neighbours
        // in Latest, so the pager must open on the exact id.
        launch();
        waitForRows(R.id.lsv_latest, "The Long Road Home");
        tapRow(R.id.lsv_latest, 0);
        click(R.id.fav);
        submitSearch("Morning");
        waitForRows(R.id.lsv_latest, "Morning Grace");
        tapRow(R.id.lsv_latest, 0);
        click(R.id.fav);
        shadowOf(activity).clickMenuItem(R.id.menu_favorites);
        assertEquals(Arrays.asList("The Long Road Home", "Morning Grace"), waitForRows(R.id.lsv_latest, "The Long Road Home"));

        ActivityController<VideoPlay> pager = videoPager(1);
        assertEquals(1, ((ViewPager) pager.get().findViewById(R.id.video_slider)).getCurrentItem());
        pager.get().findViewById(R.id.fab).performClick();
        // The second favourite, id 1, plays.
        Host.idleUntil(() -> playing("http://backend.example/media/1.mp3"));

        // Kept so the test can show that a new MediaPlayer is made after recreation.
        MediaPlayer beforeRotation = service.mediaPlayer;
        // recreate destroys and rebuilds the activity as a rotation would, while the service keeps
        // running.
        VideoPlay video = pager.recreate().get();
        Host.idleUntil(() -> true);
        video.findViewById(R.id.fab).performClick();
        // Playing again from the rebuilt activity must reach the service, which replaces the
        // player for the new track.
        Host.idleUntil(() -> service.mediaPlayer != beforeRotation && service.mediaPlayer.isPlaying());
        video.findViewById(R.id.pause).performClick();
        // Pause from the rebuilt activity still reaches the service, leaving the player PAUSED.
        assertEquals(ShadowMediaPlayer.State.PAUSED, ((ShadowMediaPlayer) Shadow.extract(service.mediaPlayer)).getState());
        pager.destroy();
    }
}
