/*
 * Shows a swipeable pager of videos whose details arrive as parallel string arrays in the
 * launching intent, and plays the selected item's audio through a bound MediaPlayerService.
 * onCreate reads the arrays, builds the pager and a Track list with the same indexes, and wires
 * the floating button so a tap calls playVideo, then startPlayback. startPlayback either starts
 * and binds the service or, once serviceConnection has set serviceBound, saves a new index and
 * sends a broadcast. The favorite menu icon follows the current page through FavoriteDatabase
 * lookups keyed by category id.
 */
package com.quavarel.sheltons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.example.favorites.FavoriteDatabase;
import com.example.favorites.FavoriteEntry;
import com.example.listener.ImageDisplayListener;
import com.example.util.ConnectionHelper;
import com.example.util.ConnectivityChecker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlTextView;

@SuppressWarnings("deprecation")
public class VideoPlay extends AppCompatActivity  {
    /**
     * Values of a single video copied out of the arrays, overwritten by addFavorite,
     * removeFavorite, the share action and page changes.
     */
    String cid, videoId, videoName, videoUrl, duration, catName, catId, description, imageUrl, production;
    /**
     * Parallel arrays from intent extras: the same index in each describes the same video, and
     * that index is also the pager page and the position in tracks.
     */
    String videoIds[], catNames[], catIds[], videoUrls[], videoNames[], cids[], durations[], descriptions[], imageUrls[], productions[];
    int position, lastIndex;
    ViewPager viewPager;
    Toolbar toolbar;
    private DisplayImageOptions options;
    /**
     * Set true in onServiceConnected and false in onServiceDisconnected; startPlayback uses it to
     * choose between starting the service and broadcasting to it.
     */
    boolean serviceBound = false;
    /**
     * Null until onServiceConnected runs, so play and pause handlers can fire before it is set.
     */
    private MediaPlayerService player;
    public FavoriteDatabase db;
    private AdView mAdView;
    private Menu optionsMenu;
    ConnectionHelper helper = new ConnectionHelper();
    private ImageLoadingListener animateFirstListener = new ImageDisplayListener();
    /**
     * Receives the local binder from MediaPlayerService; the cast only holds because the service
     * is bound in this same process.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            player = binder.getService();
            serviceBound = true;
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    ArrayList<Track> tracks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoplay);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final LinearLayout player = (LinearLayout) findViewById(R.id.player);
        player.setVisibility(View.GONE);
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        db = new FavoriteDatabase(this);
        setTitle("");
        Intent intent = getIntent();
        position = intent.getIntExtra("POSITION", 0);
        videoIds = intent.getStringArrayExtra("VIDEO_ID");
        catNames = intent.getStringArrayExtra("VIDEO_CATNAME");
        catIds = intent.getStringArrayExtra("VIDEO_CATID");
        videoUrls = intent.getStringArrayExtra("VIDEO_URL");
        videoNames = intent.getStringArrayExtra("VIDEO_NAME");
        cids = intent.getStringArrayExtra("VIDEO_CID");
        durations = intent.getStringArrayExtra("VIDEO_DURATION");
        descriptions = intent.getStringArrayExtra("VIDEO_DESCRIPTION");
        imageUrls = intent.getStringArrayExtra("VIDEO_IMAGE_URL");
        productions = intent.getStringArrayExtra("SONG_PRODUCTION");
        // Highest valid index into cids.
        lastIndex = cids.length - 1;
        viewPager = (ViewPager) findViewById(R.id.video_slider);
        // Every image state (loading, empty URI, failure) uses blank_logo, results are cached in
        // memory and on disk, and images are drawn as circles with a white 5.0 border.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.blank_logo)
                .showImageForEmptyUri(R.drawable.blank_logo)
                .showImageOnFail(R.drawable.blank_logo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new CircleBitmapDisplayer(Color.WHITE, 5.0F))
                .build();
        VideoPagerAdapter adapter = new VideoPagerAdapter();
        viewPager.setAdapter(adapter);

        // Select the first page whose cid equals the requested position
        boolean found = false;
        int index = 0;
        for (int i = 0; i < cids.length; i++) {
            if (cids[i].equals(String.valueOf(position))) {
                found = true;
                index = i;
                break;
            }
        }
        if (found) {
            viewPager.setCurrentItem(index);
        }
        // Must run before any playVideo call, since startPlayback saves tracks to PlaybackStorage.
        buildVideoList();
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Without a connection the play button is hidden, so no playback can start from this
        // screen.
        if (ConnectivityChecker.isConnected(VideoPlay.this)) {
            // Runs a search in the background with the starting page's category id as the query
            // term.
            searchUpdates(catIds[index], 1);
            // The index is copied into a final local so the listener can capture it;
            // onPageSelected later replaces this listener.
            final int finalInt = index;
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showToast("Please Wait");
                    playVideo(finalInt);
                }
            });
        } else {
            fab.setVisibility(View.GONE);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int pos) {
                // Reads the pager's current item rather than the pos argument, and rebinds the
                // play button to that page.
                final int currentItem = viewPager.getCurrentItem();
                cid = cids[currentItem];
                catId = catIds[currentItem];
                FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showToast("Please Wait");
                        playVideo(currentItem);
                    }
                });
                List<FavoriteEntry> favoriteEntries;
                // optionsMenu is assigned in onCreateOptionsMenu, so this relies on the menu
                // existing before the first page change. If entries exist but the first id differs
                // from catId, the icon is left as it was.
                favoriteEntries = db.findFavorites(catId);
                if (favoriteEntries.size() == 0) {
                    optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.fav));
                } else if (favoriteEntries.get(0).getFavoriteId().equals(catId)) {
                    optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.fav_hover));
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void searchUpdates(final String name, final int position) {
        // Query arguments are "update", the category id, "desc", 1 and 1; the network call runs in
        // doInBackground and the list is handed to handleRepos on the main thread.
        new AsyncTask<Integer, Void, List<GitHubClient.Repo>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(List<GitHubClient.Repo> repos) {
                handleRepos(repos);
            }

            @Override
            protected List<GitHubClient.Repo> doInBackground(Integer... position) {
                return fetchRepos(position);
            }


            private List<GitHubClient.Repo> fetchRepos(Integer... position) {
                GitHubClient.GitHub service = GitHubClient.createService();
                GitHubClient.SearchResponse repoSearch = service.searchRepos(
                        "update", name, "desc", 1, 1);
                return repoSearch.results;
            }

            private void handleRepos(List<GitHubClient.Repo> repos) {
                // The search result is not used
            }
        }.execute(position);
    }

    /**
     * On the first call the full track list and the index are saved, then the service is started
     * and bound; startService keeps it running apart from the binding.
     */
    private void startPlayback(int index) {
        if (!serviceBound) {
            PlaybackStorage storage = new PlaybackStorage(getApplicationContext());
            storage.saveAudioList(tracks);
            storage.saveAudioIndex(index);
            Intent playerIntent = new Intent(this, MediaPlayerService.class);
            startService(playerIntent);
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // While bound, the saved list is not rewritten; only the index changes and a broadcast
            // with the PlayNewAudio action goes out instead of a new start.
            PlaybackStorage storage = new PlaybackStorage(getApplicationContext());
            storage.saveAudioIndex(index);

            //Service is active
            //Send a broadcast to the service
            Intent broadcastIntent = new Intent("com.quavarel.sheltons.PlayNewAudio");
            sendBroadcast(broadcastIntent);
        }
    }

    private void buildVideoList() {
        // One Track per entry of catIds, so videoUrls, videoNames and catNames must be at least
        // that long; name and artist both come from videoNames and the album id from catNames.
        tracks = new ArrayList<Track>();
        for (int i = 0; i < catIds.length; i++) {
            String url = videoUrls[i];
            String name = videoNames[i];
            String artist = videoNames[i];
            String albumId = catNames[i];
            Track track = new Track(url, name, artist, albumId);
            tracks.add(track);
        }
    }

    public void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    /**
     * Reveals the mini player, starts playback for index, fills the thumbnail and both text lines
     * from the same index, and shows pause while hiding play.
     */
    public void playVideo(final int index) {
        String url = videoUrls[index];
        ((LinearLayout) findViewById(R.id.player)).setVisibility(View.VISIBLE);
        ImageView play = (ImageView) findViewById(R.id.play);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        startPlayback(index);
        ImageView imageView = (ImageView) findViewById(R.id.picture);
        ImageLoader.getInstance().displayImage(imageUrls[index], imageView, options, animateFirstListener);
        TextView text = (TextView) findViewById(R.id.textPlayer);
        TextView text2 = (TextView) findViewById(R.id.text_writer);
        text.setText(videoNames[index]);
        text2.setText(catNames[index]);
        play.setVisibility(View.GONE);
        pause.setVisibility(View.VISIBLE);
        final ImageView finalPlay1 = play;
        final ImageView finalPause = pause;
        // Tapping play swaps the buttons back and resumes the bound service.
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalPlay1.setVisibility(View.GONE);
                finalPause.setVisibility(View.VISIBLE);
                player.resumePlayback();
            }
        });
        final ImageView finalPlay = play;
        final ImageView finalPause1 = pause;
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before onServiceConnected has run there is no service to pause, so the tap does
                // nothing and the buttons stay as they are.
                if (player == null) return;
                finalPlay.setVisibility(View.VISIBLE);
                finalPause1.setVisibility(View.GONE);
                player.pausePlayback();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.video_menu, menu);
        // Saved before updateFavoriteIcon, which reads item 0 of this menu.
        optionsMenu = menu;
        updateFavoriteIcon();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only unbinds and stops the service when a binding exists; player is the instance
        // delivered through serviceConnection.
        if (serviceBound) {
            unbindService(serviceConnection);
            player.stopSelf();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_fav:
                // The current page gives the index; an empty lookup adds a favorite and a match on
                // the first entry's id removes it, so each tap toggles.
                position = viewPager.getCurrentItem();
                catId = catIds[position];
                List<FavoriteEntry> favoriteEntries;
                favoriteEntries = db.findFavorites(catId);
                if (favoriteEntries.size() == 0) {
                    addFavorite(position);
                } else if (favoriteEntries.get(0).getFavoriteId().equals(catId)) {
                    removeFavorite(position);
                }


                return true;
            case R.id.menu_share:
                // Sends a plain-text ACTION_SEND intent made from fixed wording, the video name
                // and its URL.
                position = viewPager.getCurrentItem();
                videoName = videoNames[position];
                videoUrl = videoUrls[position];
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT,
                        "Hi I am Just Watched This Video" + videoName
                                + " Watch Here " + videoUrl);
                share.setType("text/plain");
                startActivity(share);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies every array value at index i into the fields, stores them as a FavoriteEntry with
     * catId as its first argument, and switches menu item 0 to fav_hover.
     */
    public void addFavorite(int i) {
        cid = cids[i];
        videoId = videoIds[i];
        videoName = videoNames[i];
        videoUrl = videoUrls[i];
        duration = durations[i];
        catName = catNames[i];
        catId = catIds[i];
        description = descriptions[i];
        imageUrl = imageUrls[i];
        production = productions[i];
        FavoriteEntry entry = new FavoriteEntry(catId, videoId, videoName, videoUrl, duration, catName, catId, description, imageUrl, production);
        db.addFavorite(entry);
        Toast.makeText(getApplicationContext(), "Added to Favorite",
                Toast.LENGTH_SHORT).show();
        optionsMenu.getItem(0)
                .setIcon(getResources().getDrawable(R.drawable.fav_hover));
    }

    /**
     * The entry is built from the category id alone, and the icon returns to fav.
     */
    public void removeFavorite(int i) {
        catId = catIds[i];
        FavoriteEntry entry = new FavoriteEntry(catId);
        db.removeFavorite(entry);
        Toast.makeText(getApplicationContext(), "Removed from Favorite",
                Toast.LENGTH_SHORT).show();
        optionsMenu.getItem(0)
                .setIcon(getResources().getDrawable(R.drawable.fav));
    }

    /**
     * Pages are inflated on demand and removed when the pager drops them; each page shows the name
     * and description at its position.
     */
    private class VideoPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        public VideoPagerAdapter() {
            inflater = getLayoutInflater();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View page = inflater.inflate(R.layout.newpager_item, view, false);
            assert page != null;
            HtmlTextView textView2 = (HtmlTextView) page.findViewById(R.id.text_desc);
            TextView textView = (TextView) page.findViewById(R.id.text);
            textView.setText(videoNames[position]);
            try {
                // Every period becomes a non-breaking space entity before rendering, e.g. "Live.
                // Loud." turns into "Live&nbsp; Loud&nbsp;". A null description throws here and is
                // caught, leaving the description view empty.
                final String txt = descriptions[position].replace(".", "&nbsp;");
                textView2.setHtml(txt);
            } catch (java.lang.NullPointerException ne) {
            }
            // Returning the inflated view itself as the page key is what lets isViewFromObject
            // compare the two with equals.
            view.addView(page, 0);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object view2) {
            return view.equals(view2);
        }

        @Override
        public int getCount() {
            // Page count comes from videoIds, while pages index the other arrays, so all arrays
            // must be at least this long.
            return videoIds.length;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Carries the bound flag across recreation. The service binding itself is not restored
        // by the bundle, so a bound flag binds again and onServiceConnected sets it.
        if (savedInstanceState.getBoolean("ServiceState")) {
            bindService(new Intent(this, MediaPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("ServiceState", serviceBound);
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * Looks up favorites for the current page's category id: none shows fav, a matching first
     * entry shows fav_hover, otherwise the icon is unchanged.
     */
    public void updateFavoriteIcon() {
        List<FavoriteEntry> favoriteEntries;
        int currentPage = viewPager.getCurrentItem();
        String currentCatId = catIds[currentPage];
        favoriteEntries = db.findFavorites(currentCatId);
        if (favoriteEntries.size() == 0) {
            optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.fav));
        } else if (favoriteEntries.get(0).getFavoriteId().equals(currentCatId)) {
            optionsMenu.getItem(0).setIcon(getResources().getDrawable(R.drawable.fav_hover));
        }
    }

}
