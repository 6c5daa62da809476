/*
 * Shows the stored favourites in a list and plays them through a bound MediaPlayerService from a
 * sliding bottom panel. onCreateView and onResume load the favourites from FavoriteDatabase into
 * favoriteRecords and give them to a FavoriteAdapter. A tap calls openPlayerAt, which turns the
 * records into a Track queue, saves it with PlaybackStorage and starts or signals the service
 * through playAudio. favoriteRecords, audioItems and currentIndex share one indexing, so a track
 * index from the service picks the record shown in the panel. The favourite button, the search box
 * and the long press to VideoPlay read this same state.
 */
package com.quavarel.sheltons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.example.adapter.FavoriteAdapter;
import com.example.favorites.FavoriteDatabase;
import com.example.favorites.FavoriteEntry;
import com.example.listener.ImageDisplayListener;
import com.example.util.ConnectivityChecker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * A simple {@link Fragment} subclass.
 */
public class FavoriteFragment extends Fragment {

    /**
     * Parallel arrays with one slot per favourite in favoriteRecords order. onResume rebuilds them
     * and a long press sends them as extras; they are null until onResume first runs.
     */
    String[] titleArray;
    String[] artistArray;
    String[] songIdArray;
    String[] favoriteIdArray;
    String[] dateAddedArray;
    String[] titleArray2;
    String[] durationArray;
    String[] descriptionArray;
    String[] imageUrlArray;
    String[] audioUrlArray;

    String songId;
    /**
     * Lists from which onResume grows the arrays above; each is replaced by a new list on every
     * resume.
     */
    ArrayList<String> titles = null;
    ArrayList<String> artists = null;
    ArrayList<String> songIds = null;
    /**
     * Only onCreateView calls init on this shared holder, so once onStop has closed it, it stays
     * closed until the view is created again.
     */
    private FavoriteDatabase.ConnectionHolder connectionManager;
    FavoriteDatabase favoriteDatabase;
    ConnectivityChecker dbHelper;
    /**
     * Favourites as last loaded from the database. onResume replaces this list, so indices held by
     * the player refer to whichever list is current.
     */
    List<FavoriteEntry> favoriteRecords;
    String rawId;
    String title;
    String dateAdded;
    String duration;
    String artist;
    String favoriteId;
    ArrayList<String> favoriteIds = null;
    ArrayList<String> dateAddedList = null;
    ArrayList<String> titleList = null;
    ArrayList<String> durationList = null;

    FavoriteAdapter favoriteAdapter;
    String description;
    String imageUrl;
    String audioUrl;
    ArrayList<String> descriptionList = null;
    ArrayList<String> imageUrlList = null;
    ArrayList<String> audioUrlList = null;
    ListView listView;
    TextView emptyView;
    private int displayMode;
    /**
     * Playback queue built from favoriteRecords by buildAudioItems. It is saved for the service,
     * and its size sets the wrap point for next and prev.
     */
    private ArrayList<Track> audioItems;
    private DisplayImageOptions displayOptions;
    private ImageLoadingListener imageLoadListener = new ImageDisplayListener();
    /**
     * Index of the track shown in the panel, valid for both favoriteRecords and audioItems. A tap,
     * next or prev sets it, and the favourite and play buttons read it.
     */
    int currentIndex = 0;

    private SlidingUpPanelLayout slidingPanel;
    private ImageView favButton;
    private MediaPlayerService playerService;
    /**
     * True from onServiceConnected until onServiceDisconnected. playAudio uses it to choose
     * between starting and binding the service or broadcasting to it.
     */
    boolean isServiceBound = false;

    public FavoriteFragment() {
        // Required empty public constructor
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder service) {
            // The binder is cast to MediaPlayerService's LocalBinder to reach the running service
            // object and call its methods directly.
            playerService = ((MediaPlayerService.LocalBinder) service).getService();
            isServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset, so the next playAudio call starts and binds the service
            // again.
            isServiceBound = false;
        }
    };

    /**
     * Builds one Track per favourite in the same order, so queue position i is record i. The
     * record's date-added value is the Track's first argument, and its artist fills both of the
     * last two.
     */
    private void buildAudioItems() {
        audioItems = new ArrayList<>();
        for (int i = 0; i < favoriteRecords.size(); i++) {
            FavoriteEntry location = favoriteRecords.get(i);
            final String audioSource = String.valueOf(location.getDateAdded());
            final String audioTitle = location.getTitle();
            final String audioArtist = location.getArtist();
            final String audioAlbum = location.getArtist();
            audioItems.add(new Track(audioSource, audioTitle, audioArtist, audioAlbum));
        }
    }

    /**
     * Expands the player panel for the tapped row and starts that track. The queue is rebuilt
     * first because playAudio saves audioItems for the service. Each call sets new listeners on
     * the same panel views, replacing those from the previous tap, and the new listeners capture
     * this call's name and description views.
     */
    private void openPlayerAt(final int position) {
        buildAudioItems();
        AppBarLayout mAppBar = (AppBarLayout) getActivity().findViewById(R.id.appbar);
        mAppBar.setExpanded(false, true);
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

        final FavoriteEntry location = favoriteRecords.get(position);
        currentIndex = position;

        playAudio(position);
        final int songPos = position;
        updateFavoriteIcon(songPos);

        final ImageView next = (ImageView) getView().findViewById(R.id.next);
        final ImageView prev = (ImageView) getView().findViewById(R.id.prev);
        final ImageView play = (ImageView) getView().findViewById(R.id.play);
        final ImageView pause = (ImageView) getView().findViewById(R.id.pause);
        final ImageView pictureSlide = (ImageView) getView().findViewById(R.id.picture_slide);
        final TextView name = (TextView) getView().findViewById(R.id.name);
        final String trackName = location.getTitle();
        name.setText(Html.fromHtml(trackName));
        // Playback starts at once, so pause is shown and play is hidden.
        play.setVisibility(View.GONE);
        pause.setVisibility(View.VISIBLE);

        final String imageUrl = location.getImageUrl();
        // A null or empty image URL skips the load and leaves whatever image the panel showed
        // before.
        if (null != imageUrl && !imageUrl.equals("")) {
            ImageLoader.getInstance().displayImage(imageUrl, pictureSlide, displayOptions, imageLoadListener);
        }

        final HtmlTextView descSlide = (HtmlTextView) getView().findViewById(R.id.text_desc_slide);

        // A null description throws at replace and lands in the catch, so the panel drops
        // the previous description text.
        try {
            String textDesc = location.getDescription();
            // Each period becomes a non-breaking-space entity before the text is rendered as HTML;
            // for example "A.B" becomes "A&nbsp;B".
            String source = textDesc.replace(".", "&nbsp;");
            descSlide.setHtml(source);
        } catch (NullPointerException e) {
            descSlide.setHtml("");
        }

        favButton = (ImageView) getView().findViewById(R.id.fav);
        // The listeners below act on currentIndex, the track shown after next or prev. No
        // matching row adds the favorite. A row whose id equals
        // favoriteId removes it. A row with a different id does nothing.
        favButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The id is read again on each click because currentIndex moves with next and
                // prev.
                favoriteId = String.valueOf(favoriteRecords.get(currentIndex).getFavoriteId());
                List<FavoriteEntry> favoritedSongs = favoriteDatabase.findFavorites(favoriteId);

                if (favoritedSongs.size() == 0) {
                    addToFavorites(currentIndex);
                } else {
                    String favoritedSongsId = favoritedSongs.get(0).getId();
                    String selectedSongsId = favoriteId;
                    if (favoritedSongsId.equals(selectedSongsId)) {
                        removeFromFavorites(currentIndex);
                    }
                }
            }
        });

        // If the service is already on currentIndex, playback resumes. Otherwise, or when no
        // service is connected yet, the queue restarts at currentIndex.
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controls switch to pause before the service check, so they show pause even
                // when playback still has to be started.
                play.setVisibility(View.GONE);
                pause.setVisibility(View.VISIBLE);
                if (playerService != null) {
                    int index = playerService.getTrackIndex();
                    if (currentIndex == index) {
                        playerService.resumePlayback();
                    } else {
                        playAudio(currentIndex);
                    }
                } else {
                    playAudio(currentIndex);
                }

            }
        });

        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no connected service the click does nothing and the controls keep their
                // state.
                if (playerService == null) return;
                play.setVisibility(View.VISIBLE);
                pause.setVisibility(View.GONE);
                playerService.pausePlayback();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService == null) return;
                // The new index comes from the service's own track index, not from currentIndex,
                // and wraps: with three tracks index 2 becomes 0, and index 1 becomes 2.
                int index = playerService.getTrackIndex();
                if (index == (audioItems.size() - 1)) {
                    index = 0;
                } else {
                    ++index;
                }
                FavoriteEntry location = favoriteRecords.get(index);
                currentIndex = index;
                updateFavoriteIcon(index);

                name.setText(Html.fromHtml(location.getTitle()));
                try {
                    String textDesc = location.getDescription();
                    String source = textDesc.replace(".", "&nbsp;");
                    descSlide.setHtml(source);
                } catch (NullPointerException e) {
                    descSlide.setHtml("");
                }

                // The panel is already set from the index computed above when the service is told
                // to advance its own queue.
                playerService.playNext();
            }
        });

        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerService == null) return;
                // Wraps backwards: index 0 becomes the last queue entry, which is 2 for three
                // tracks; any other index drops by one.
                int index = playerService.getTrackIndex();
                if (index == 0) {
                    index = audioItems.size() - 1;
                } else {
                    --index;
                }
                FavoriteEntry location = favoriteRecords.get(index);
                currentIndex = index;
                updateFavoriteIcon(index);
                name.setText(Html.fromHtml(location.getTitle()));
                try {
                    String textDesc = location.getDescription();
                    String source = textDesc.replace(".", "&nbsp;");
                    descSlide.setHtml(source);
                } catch (NullPointerException e) {
                    descSlide.setHtml("");
                }

                playerService.playPrevious();
            }
        });
    }

    /**
     * Each call opens a new FavoriteDatabase and initialises the shared ConnectionHolder. That
     * holder is closed again in onDestroyView() and onStop().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
        setHasOptionsMenu(true);
        listView = (ListView) rootView.findViewById(R.id.lsv_latest);
        emptyView = (TextView) rootView.findViewById(R.id.textView1);
        favoriteDatabase = new FavoriteDatabase(getActivity());
        connectionManager = FavoriteDatabase.ConnectionHolder.INSTANCE;
        connectionManager.init(getActivity());
        dbHelper = new ConnectivityChecker(getActivity());

        favoriteRecords = favoriteDatabase.getAllFavorites();

        favoriteAdapter = new FavoriteAdapter(favoriteRecords, getActivity(), displayMode);
        listView.setAdapter(favoriteAdapter);

        slidingPanel = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);

        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i("Sliding", "onPanelSlide, offset " + slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.i("Sliding", "onPanelStateChanged " + newState);
            }
        });
        slidingPanel.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        // The panel stays hidden until a row tap expands it in openPlayerAt; a tap on the fade
        // area collapses it instead of hiding it.
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        // INVISIBLE rather than GONE, so the empty label keeps its layout space while favourites
        // exist.
        if (favoriteRecords.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }

        // Loading, a missing URI and a failure all show the same placeholder. Panel artwork is
        // cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.blank_logo)
                .showImageForEmptyUri(R.drawable.blank_logo)
                .showImageOnFail(R.drawable.blank_logo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    final int position, long id) {
                openPlayerAt(position);

            }

        });

        // A long press opens the video pager on this favourite, with the arrays onResume builds.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), VideoPlay.class);
                intent.putExtra("VIDEO_CID", songIdArray);
                intent.putExtra("VIDEO_ID", titleArray);
                intent.putExtra("VIDEO_NAME", titleArray2);
                intent.putExtra("VIDEO_URL", dateAddedArray);
                intent.putExtra("VIDEO_DURATION", durationArray);
                intent.putExtra("VIDEO_CATNAME", artistArray);
                intent.putExtra("VIDEO_CATID", favoriteIdArray);
                intent.putExtra("VIDEO_DESCRIPTION", descriptionArray);
                intent.putExtra("VIDEO_IMAGE_URL", imageUrlArray);
                intent.putExtra("SONG_PRODUCTION", audioUrlArray);
                // POSITION is the favourite's stored id parsed as an int, not the list position. A
                // non-numeric id makes parseInt throw NumberFormatException.
                intent.putExtra("POSITION", Integer.parseInt(favoriteRecords.get(position).getId()));
                startActivity(intent);
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);

        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        final MenuItem searchItem = menu.findItem(R.id.search);
        // On losing focus, the search action view collapses and the query text is cleared without
        // being submitted.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    searchItem.collapseActionView();
                    searchView.setQuery("", false);
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submit is consumed and does nothing else; filtering happens as the text changes.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The query is lowercased with the default locale before the adapter filters, so
                // "Blue" is passed on as "blue".
                newText = newText.toLowerCase(Locale.getDefault());

                if (favoriteAdapter != null) {
                    favoriteAdapter.filter(newText);
                }
                // Returning false leaves any default handling of the change to the SearchView.
                return false;
            }
        });
    }

    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Both branches save the queue and index before the service is contacted, so the service can
     * read them from PlaybackStorage. When not bound, the service is started as well as bound,
     * which keeps it running after an unbind. When bound, a PlayNewAudio broadcast is sent instead
     * of a new bind.
     */
    public void playAudio(int position) {
        //Check is service is active
        if (!isServiceBound) {

            PlaybackStorage plstorage = new PlaybackStorage(getContext());
            plstorage.saveAudioList(audioItems);
            plstorage.saveAudioIndex(position);
            Intent playerIntent = new Intent(getActivity(), MediaPlayerService.class);
            getActivity().startService(playerIntent);
            getActivity().bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        } else {

            PlaybackStorage plstorage = new PlaybackStorage(getContext());
            plstorage.saveAudioList(audioItems);
            plstorage.saveAudioIndex(position);

            Intent broadcastIntent = new Intent("com.quavarel.sheltons.PlayNewAudio");
            getActivity().sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Copies each field of the record at position into the fields above and stores a new entry
     * built from them, with favoriteId as both the first and the seventh constructor argument. The
     * icon switches to the filled state without querying the database again.
     */
    public void addToFavorites(int position) {
        FavoriteEntry record = favoriteRecords.get(position);
        songId = String.valueOf(record.getId());
        rawId = record.getId();
        title = record.getTitle();
        dateAdded = record.getDateAdded();
        duration = record.getDuration();
        artist = record.getArtist();
        favoriteId = String.valueOf(record.getFavoriteId());
        description = record.getDescription();
        imageUrl = record.getImageUrl();
        audioUrl = record.getAudioUrl();

        favoriteDatabase.addFavorite(new FavoriteEntry(favoriteId, rawId, title, dateAdded, duration, artist, favoriteId, description, imageUrl, audioUrl));

        showToast("Added to Favorite");
        favButton = (ImageView) getView().findViewById(R.id.fav);
        favButton.setBackgroundResource(R.drawable.fav_hover);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only if a connection was made.
        if (isServiceBound) {
            getActivity().unbindService(serviceConnection);
        }
    }

    // Closes the shared connection if it is still open
    @Override
    public void onDestroyView() {
        // onStop() performs the same close. Whichever runs first closes the connection, and the
        // isClosed check makes the other a no-op.
        if (!connectionManager.isClosed()) {
            connectionManager.close();
        }
        super.onDestroyView();
    }

    /**
     * The entry passed to removeFavorite is built from the favourite id alone; the icon is then
     * set to the empty state.
     */
    public void removeFromFavorites(int position) {
        FavoriteEntry record = favoriteRecords.get(position);
        favoriteId = String.valueOf(record.getFavoriteId());
        favoriteDatabase.removeFavorite(new FavoriteEntry(favoriteId));

        showToast("Removed From Favorite");
        favButton = (ImageView) getView().findViewById(R.id.fav);
        favButton.setBackgroundResource(R.drawable.fav);
    }

    /**
     * Sets the icon from the database, not from local state. With no matching row the icon is
     * empty. A first row whose id equals the favourite id makes it filled. A first row with any
     * other id leaves the background from the previous track.
     */
    public void updateFavoriteIcon(int position) {
        FavoriteEntry record = favoriteRecords.get(position);
        String favoriteId = String.valueOf(record.getFavoriteId());

        favButton = (ImageView) getView().findViewById(R.id.fav);

        List<FavoriteEntry> favoritedSongs = favoriteDatabase.findFavorites(favoriteId);
        if (favoritedSongs.size() == 0) {
            favButton.setBackgroundResource(R.drawable.fav);
        } else {
            String favoritedSongsId = favoritedSongs.get(0).getId();
            String selectedSongsId = favoriteId;
            if (favoritedSongsId.equals(selectedSongsId)) {
                favButton.setBackgroundResource(R.drawable.fav_hover);
            }
        }
    }

    // Reloads the favorites and rebuilds the per-field lists and arrays
    @Override
    public void onResume() {
        super.onResume();
        // The records are loaded again on every resume, so changes made elsewhere show up.
        // audioItems is not rebuilt until the next row tap.
        favoriteRecords = favoriteDatabase.getAllFavorites();

        favoriteAdapter = new FavoriteAdapter(favoriteRecords, getActivity(), displayMode);
        listView.setAdapter(favoriteAdapter);
        if (favoriteRecords.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }

        titles = new ArrayList<String>();
        artists = new ArrayList<String>();
        favoriteIds = new ArrayList<String>();
        songIds = new ArrayList<String>();
        dateAddedList = new ArrayList<String>();
        titleList = new ArrayList<String>();
        durationList = new ArrayList<String>();
        descriptionList = new ArrayList<String>();
        imageUrlList = new ArrayList<String>();
        audioUrlList = new ArrayList<String>();

        // Each array starts at length 0. Each toArray call below returns a new array once the list
        // grows past it, so after three records every array holds three entries in record order.
        titleArray = new String[titles.size()];
        artistArray = new String[artists.size()];
        songIdArray = new String[songIds.size()];
        favoriteIdArray = new String[favoriteIds.size()];
        dateAddedArray = new String[dateAddedList.size()];
        titleArray2 = new String[titleList.size()];
        durationArray = new String[durationList.size()];
        descriptionArray = new String[descriptionList.size()];
        imageUrlArray = new String[imageUrlList.size()];
        audioUrlArray = new String[audioUrlList.size()];

        for (int i = 0; i < favoriteRecords.size(); i++) {
            FavoriteEntry location = favoriteRecords.get(i);
            // titleArray gets the record's name, while titleArray2 below gets its title.
            titles.add(location.getName());
            titleArray = titles.toArray(titleArray);
            artists.add(location.getArtist());
            artistArray = artists.toArray(artistArray);
            songIds.add(String.valueOf(location.getId()));
            songIdArray = songIds.toArray(songIdArray);
            favoriteIds.add(String.valueOf(location.getFavoriteId()));
            favoriteIdArray = favoriteIds.toArray(favoriteIdArray);
            dateAddedList.add(String.valueOf(location.getDateAdded()));
            dateAddedArray = dateAddedList.toArray(dateAddedArray);
            titleList.add(String.valueOf(location.getTitle()));
            titleArray2 = titleList.toArray(titleArray2);
            durationList.add(String.valueOf(location.getDuration()));
            durationArray = durationList.toArray(durationArray);
            descriptionList.add(location.getDescription());
            descriptionArray = descriptionList.toArray(descriptionArray);
            imageUrlList.add(location.getImageUrl());
            imageUrlArray = imageUrlList.toArray(imageUrlArray);
            audioUrlList.add(location.getAudioUrl());
            audioUrlArray = audioUrlList.toArray(audioUrlArray);
        }
    }

    /**
     * Closing here means a return to the fragment through onStart and onResume, without a new
     * view, leaves the connection closed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (!connectionManager.isClosed()) {
            connectionManager.close();
        }
    }
}
