/*
 * Shows a paged list of repositories in a RecyclerView and a sliding detail panel that plays,
 * pages through and favorites the selected entry. loadPage fetches one page off the main thread
 * through GitHubClient and hands it to RepoAdapter. The adapter keys pages by number and flattens
 * them into the shared repos list whenever a row is bound, and showDetail, the favorite methods
 * and the player buttons all index that list by selectedIndex. Swipe-to-refresh reloads page 1,
 * scrolling to the last row loads currentPage + 1, and a submitted search swaps in a new adapter
 * and switches the request type from latest to search. Tapping a row shows a loaded interstitial
 * ad first and opens the panel when the ad closes, while playSong saves the track list to
 * PlaybackStorage and either starts and binds MediaPlayerService or, once bound, signals it by
 * broadcast.
 */
package com.quavarel.sheltons;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quavarel.sheltons.GitHubClient.Repo;
import com.example.favorites.FavoriteDatabase;
import com.example.favorites.FavoriteEntry;
import com.example.listener.ImageDisplayListener;
import com.example.util.ConnectivityChecker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Implements OnRefreshListener itself; the swipe listener set in onCreateView delegates to this
 * same onRefresh.
 */
public class TheLatest extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    SwipeRefreshLayout swipeRefresh;
    RecyclerView repoList;
    /**
     * Replaced by a new instance on each search; onPostExecute reads this field when results
     * arrive, so a page goes to whichever adapter is current at that moment.
     */
    RepoAdapter repoAdapter;
    /**
     * The host activity, set in onAttach only when it implements OnLoadingListener; otherwise
     * null, hence the null check before every call.
     */
    OnLoadingListener loadingListener;
    /**
     * Set in onServiceConnected; onServiceDisconnected leaves it as it is and only clears
     * serviceBound.
     */
    private MediaPlayerService mediaService;
    /**
     * One Track per entry of repos, in the same order, so a repo index doubles as the track index
     * saved for the player; rebuilt each time the panel opens.
     */
    private ArrayList<Track> songs;
    /**
     * Flat list of every loaded repo in page order; RepoAdapter.getRepo replaces it with a fresh
     * copy on every bind, and the panel, favorites and playback index into it.
     */
    private List<Repo> repos = new ArrayList<>();
    private InterstitialAd interstitialAd;
    private DisplayImageOptions displayOptions;
    private SlidingUpPanelLayout slidingPanel;
    /**
     * True after a search submit and false after a refresh; picks the query and request type for
     * the next page loaded on scroll.
     */
    private boolean searching;
    private String query;
    /**
     * Position of the entry shown in the panel; next and prev wrap it around songs.size().
     */
    private int selectedIndex;
    private ImageView favButton;
    public FavoriteDatabase favorites;
    /**
     * True from onServiceConnected until onServiceDisconnected; decides whether playSong starts
     * the service or broadcasts to it.
     */
    boolean serviceBound = false;
    /**
     * Empty keyword sent with every latest request; only searches send text.
     */
    private String keyword = "";

    final int perPage = 25;
    /**
     * Page size for requests; the 25 is replaced by computeVisibleCount before the first load in
     * onCreateView.
     */
    int visibleCount = 25;
    /**
     * Set in doInBackground and cleared in onPostExecute; the scroll listener starts no load while
     * it is set.
     */
    boolean loading;

    /**
     * Recreated empty by every RepoAdapter constructor and emptied by clearLists before a search.
     */
    ArrayList<String> nameList, imageList, descList, titleList, languageList, categoryList, ownerList, urlList, dateList, starList;
    String[] nameArray, descArray, titleArray, languageArray, categoryArray, ownerArray, urlArray, imageArray, dateArray, starArray;
    /**
     * Scratch fields that addFavorite fills from the chosen repo before building a FavoriteEntry.
     */
    String title, mediaUrl, production, itemId, imageUrl, language, categoryName, description;
    String owner, repoIdText;

    /**
     * Implemented by the host activity to show progress; called when a page load starts and ends,
     * and around an interstitial ad.
     */
    interface OnLoadingListener {
        void onLoadingStarted();
        void onLoadingFinished();
    }

    /**
     * Empties all ten parallel lists; called on search submit before the adapter is replaced.
     */
    private void clearLists() {
        nameList.clear();
        descList.clear();
        ownerList.clear();
        titleList.clear();
        languageList.clear();
        categoryList.clear();
        urlList.clear();
        imageList.clear();
        dateList.clear();
        starList.clear();
    }

    /**
     * Maps each repo to a Track, passing String.valueOf of its forks value first and its category
     * twice. Runs each time the panel opens, so the track count matches the rows loaded at that
     * moment.
     */
    private void buildSongs() {
        songs = new ArrayList<>();
        for (int i = 0; i < repos.size(); i++) {
            Repo repo = repos.get(i);
            String url = String.valueOf(repo.forks);
            songs.add(new Track(url, repo.name, repo.category, repo.category));
        }
    }

    /**
     * Requests a fresh interstitial; called in onCreateView and again after each open and each ad
     * close, so isLoaded() can be true on the next tap.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Last page whose load completed; set in onPostExecute even when the result was null, and the
     * scroll listener asks for the page after it.
     */
    int currentPage = 1;

    /**
     * Each call runs a new AsyncTask: onPreExecute signals the listener, doInBackground queries
     * GitHubClient with type latest or search sorted desc, and onPostExecute files the page in the
     * adapter under its number. The keyword and perPage parameters shadow the fields of the same
     * names.
     */
    private void loadPage(final String keyword, final String type, final int page, final int perPage) {
        new AsyncTask<Integer, Void, List<Repo>>() {

            // Runs off the main thread; params[0] is the page passed to execute. Offline it posts
            // a toast and returns null, so onPostExecute then shows its own no-data toast as well.
            @Override
            protected List<Repo> doInBackground(Integer... params) {
                final String kw = keyword;
                List<Repo> repos = null;
                loading = true;
                if (ConnectivityChecker.isConnected(getActivity())) {
                    repos = GitHubClient
                            .createService()
                            .searchRepos(type, kw, "desc", params[0], perPage).results;

                } else {
                    // Toasts must be shown from the UI thread
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Offline Mode");
                        }
                    });
                }

                return repos;
            }

            // Runs on the main thread before doInBackground, so the progress callback fires before
            // any network work.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (loadingListener != null) {
                    loadingListener.onLoadingStarted();
                }
            }

            // Back on the main thread, a null list adds nothing, yet currentPage still moves to
            // page, so the next scroll asks for page + 1 even after a failed load.
            @Override
            protected void onPostExecute(List<Repo> repos) {
                loading = false;
                if (repos != null) {
                    repoAdapter.addPage(repos, page);
                } else {
                    showToast("No data found from web!!!");
                }
                if (loadingListener != null) {
                    loadingListener.onLoadingFinished();
                }
                currentPage = page;
            }

        }.execute(page);
    }

    /**
     * Rows that fit the screen height plus three, used as the page size so a full first page is
     * taller than the screen. A 1920-pixel-high display with 240-pixel rows gives 1920 / 240 = 8,
     * plus 3 = 11.
     */
    private int computeVisibleCount(Context c) {
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        int rowCount = (metrics.heightPixels / c.getResources().getDimensionPixelSize(R.dimen.repo_item_height));
        rowCount += 3;
        return rowCount;
    }

    /**
     * Builds the list, panel and ad, then starts the first load; visibleCount is computed before
     * loadPage because it becomes the page size.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_latest, container, false);
        FragmentActivity activity = getActivity();

        setHasOptionsMenu(true);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // This listener reloads page 1 and clears the refreshing state.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                TheLatest.this.onRefresh();
                // Runs as soon as loadPage returns, so the spinner hides before the page arrives;
                // the loading listener reports the real progress.
                swipeRefresh.setRefreshing(false);
            }
        });

        repoList = (RecyclerView) view.findViewById(R.id.lsv_latest);
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        repoList.setHasFixedSize(true);
        repoList.setLayoutManager(llm);
        repoList.setAdapter(repoAdapter = new RepoAdapter());
        // Reaching the last row on a downward scroll loads the next page of the list shown.
        repoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires only on a downward scroll with no load running and the last row visible;
                // with 22 rows loaded that means position 21. The next page uses visibleCount as
                // its size, like the first.
                if (dy > 0 && !loading && llm.findLastVisibleItemPosition() == llm.getItemCount() - 1) {
                    loadPage(searching ? query : keyword, searching ? "search" : "latest", currentPage + 1, visibleCount);
                }
            }
        });

        // Shared by bind and showDetail: blank_logo covers loading, empty and failed images, and
        // results are cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.blank_logo)
                .showImageForEmptyUri(R.drawable.blank_logo)
                .showImageOnFail(R.drawable.blank_logo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        slidingPanel = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
        // The slide listener only logs the offset and state changes.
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

        // Tapping the faded area collapses the panel rather than hiding it.
        slidingPanel.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        // Starts hidden; showDetail expands it on the first row tap.
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        favorites = new FavoriteDatabase(getContext());
        searching = false;
        visibleCount = computeVisibleCount(view.getContext());
        // The ad unit id has to be set before the first loadAd call below.
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(getResources()
                .getString(R.string.admob_intertestial_id));
        loadAd();
        loadPage(keyword, "latest", currentPage, visibleCount);
        return view;
    }

    /**
     * Leaves search mode and reloads page 1 of latest. The adapter keeps its other pages, and
     * LinkedHashMap.put on an existing key keeps that page's slot, so page 1 stays first.
     */
    @Override
    public void onRefresh() {
        searching = false;
        loadPage(keyword, "latest", 1, visibleCount);
    }

    /**
     * Casts the context to Activity, and keeps it as loadingListener only when it implements
     * OnLoadingListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Activity activity = (Activity) context;
        if (context instanceof OnLoadingListener) {
            loadingListener = (OnLoadingListener) activity;
        }
    }

    /**
     * Adds the search action; only a submitted query acts, while text changes return false and do
     * nothing.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_search, menu);

        final SearchView searchView = (SearchView) menu.findItem(R.id.search)
                .getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                searching = true;
                TheLatest.this.query = query;
                clearLists();
                repoAdapter.clearPages();
                repoAdapter.notifyDataSetChanged();
                loadPage(query, "search", 1, visibleCount);
                repoList.setAdapter(repoAdapter = new RepoAdapter());
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    /**
     * Long toast on the host activity; callers on a background thread post it through
     * runOnUiThread.
     */
    public void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Both branches save the list and index before notifying the service, so the service reads the
     * track from PlaybackStorage. The service is started as well as bound, so it keeps running
     * after the unbind in onDestroy until stopSelf.
     */
    public void playSong(int i) {
        // serviceBound turns true only in onServiceConnected, which arrives after bindService
        // returns, so calls made before then take this branch again.
        if (!serviceBound) {
            PlaybackStorage storage = new PlaybackStorage(getContext());
            storage.saveAudioList(songs);
            storage.saveAudioIndex(i);

            Intent playerIntent = new Intent(getActivity(), MediaPlayerService.class);
            getActivity().startService(playerIntent);
            getActivity().bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            PlaybackStorage storage = new PlaybackStorage(getContext());
            storage.saveAudioList(songs);
            storage.saveAudioIndex(i);

            // Sent with only an action string and no extras.
            Intent broadcastIntent = new Intent("com.quavarel.sheltons.PlayNewAudio");
            getActivity().sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Copies the repo's fields into the scratch fields and stores them as a FavoriteEntry whose
     * first and seventh arguments are both the id text, then shows the filled icon. The icon
     * lookup uses getView(), so the fragment's view must exist.
     */
    public void addFavorite(int i) {
        Repo repo = repos.get(i);
        itemId = String.valueOf(repo.id);
        owner = repo.owner;
        title = repo.name;
        mediaUrl = repo.forks;
        language = repo.language;
        categoryName = repo.category;
        repoIdText = String.valueOf(repo.id);
        description = repo.description;
        imageUrl = repo.imageUrl;
        production = repo.date;
        favorites.addFavorite(new FavoriteEntry(repoIdText, owner, title, mediaUrl, language, categoryName, repoIdText, description, imageUrl, production));
        showToast("Added to Favorite");
        favButton = (ImageView) getView().findViewById(R.id.fav);
        favButton.setBackgroundResource(R.drawable.fav_hover);
    }

    /**
     * Deletes through an entry built from the id alone, then shows the empty icon.
     */
    public void removeFavorite(int i) {
        repoIdText = String.valueOf(repos.get(i).id);
        favorites.removeFavorite(new FavoriteEntry(repoIdText));
        showToast("Removed From Favorite");
        favButton = (ImageView) getView().findViewById(R.id.fav);
        favButton.setBackgroundResource(R.drawable.fav);
    }

    /**
     * No match shows the empty icon, and a first match with the same id shows the filled one; any
     * other first match leaves the icon as it was.
     */
    public void updateFavIcon(int i) {
        final String repoId = String.valueOf(repos.get(i).id);
        favButton = (ImageView) getView().findViewById(R.id.fav);
        List<FavoriteEntry> entries = favorites.findFavorites(repoId);
        if (entries.size() == 0) {

            favButton.setBackgroundResource(R.drawable.fav);
        } else if (entries.get(0)
                .getId()
                .equals(repoId)) {

            favButton.setBackgroundResource(R.drawable.fav_hover);
        }
    }

    /**
     * Row view holder; a tap on the row runs openRepo, which leads to showDetail for this holder's
     * current adapter position.
     */
    private class RepoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final Context context;
        CardView cardView;
        ImageView picture;
        TextView titleText;
        TextView categoryText;
        TextView productionText;

        public RepoViewHolder(final View itemView) {
            super(itemView);
            context = itemView.getContext();
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            picture = (ImageView) itemView.findViewById(R.id.picture);
            titleText = (TextView) itemView.findViewById(R.id.text);
            categoryText = (TextView) itemView.findViewById(R.id.text_category);
            productionText = (TextView) itemView.findViewById(R.id.text_production);

            itemView.setOnClickListener(this);
        }

        /**
         * Fills the panel for the tapped row and rewires its buttons, replacing the listeners set
         * by any earlier call. songs is rebuilt first so next and prev wrap on the current row
         * count.
         */
        private void showDetail() {
            buildSongs();

            // The host activity must contain R.id.appbar, or
            // this cast or lookup fails.
            AppBarLayout appBar = (AppBarLayout) getActivity()
                    .findViewById(R.id.appbar);
            appBar.setExpanded(false, true);
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            // The index serves both as the repos position and as the track index, since buildSongs
            // kept the same order.
            selectedIndex = getAdapterPosition();
            final Repo repo = repos.get(selectedIndex);
            updateFavIcon(selectedIndex);
            final ImageView playButton = (ImageView) getView().findViewById(R.id.play);
            final ImageView pauseButton = (ImageView) getView().findViewById(R.id.pause);
            final ImageView nextButton = (ImageView) getView().findViewById(R.id.next);
            final ImageView prevButton = (ImageView) getView().findViewById(R.id.prev);
            final ImageView slideImage = (ImageView) getView().findViewById(R.id.picture_slide);
            final TextView nameText = (TextView) getView().findViewById(R.id.name);
            nameText.setText(repo.name);

            // Each opening shows play and hides pause, whatever the service is doing.
            if (playButton.getVisibility() == View.GONE) {
                playButton.setVisibility(View.VISIBLE);
            }

            pauseButton.setVisibility(View.GONE);

            String imageUrl = repo.imageUrl;

            // A null or empty URL skips the loader and leaves the current image in place.
            if (imageUrl != null && !imageUrl.equals("")) {
                ImageLoader.getInstance()
                        .displayImage(imageUrl, slideImage, displayOptions, imageListener);
            }

            final HtmlTextView descText = (HtmlTextView) getView().findViewById(R.id.text_desc_slide);

            try {
                // Full stops become non-breaking spaces before the text is rendered as HTML. A
                // null description throws here, and the catch below empties the
                // text.
                String descriptionText = repo.description.replace(".", "&nbsp;");
                descText.setHtml(descriptionText);

            } catch (NullPointerException npe) {
                descText.setHtml("");
            }

            favButton = (ImageView) getView().findViewById(R.id.fav);
            // Looks up the favorite for the shown entry at click time, so it follows next and
            // prev; the decision matches updateFavIcon.
            favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    repoIdText = String.valueOf(repos.get(selectedIndex).id);
                    List<FavoriteEntry> entries = favorites.findFavorites(repoIdText);
                    if (entries.size() == 0) {
                        addFavorite(selectedIndex);
                    } else if (entries.get(0)
                            .getId()
                            .equals(repoIdText)) {
                        removeFavorite(selectedIndex);
                    }
                }
            });

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                    // Resumes only when the service is already on this index, for example after
                    // pausing the same entry; a different index, or no service yet, goes through
                    // playSong with the new index.
                    if (mediaService != null) {
                        int index = mediaService.getTrackIndex();
                        if (selectedIndex == index) {
                            mediaService.resumePlayback();
                        } else {
                            playSong(selectedIndex);
                        }
                    } else {
                        playSong(selectedIndex);
                    }
                }
            });

            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a connected service there is nothing to pause, and the buttons stay
                    // as they are.
                    if (mediaService == null) return;
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                    mediaService.pausePlayback();
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Advances with wraparound: with 11 tracks, index 10 goes to 0. The panel
                    // refreshes but nothing plays; play is shown so the next play tap picks up the
                    // new index.
                    if (selectedIndex == songs.size() - 1) {
                        selectedIndex = 0;
                    } else {
                        ++selectedIndex;
                    }

                    Repo repo = repos.get(selectedIndex);
                    updateFavIcon(selectedIndex);
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                    nameText.setText(repo.name);

                    try {
                        String descriptionText = repo.description.replace(".", "&nbsp;");
                        descText.setHtml(descriptionText);

                    } catch (NullPointerException npe) {
                        descText.setHtml("");
                    }
                }
            });

            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps back with wraparound: index 0 goes to songs.size() - 1, which is 10
                    // with 11 tracks.
                    if (selectedIndex == 0) {
                        selectedIndex = songs.size() - 1;
                    } else {
                        --selectedIndex;
                    }

                    Repo repo = repos.get(selectedIndex);
                    updateFavIcon(selectedIndex);
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                    nameText.setText(repo.name);

                    try {
                        String descriptionText = repo.description.replace(".", "&nbsp;");
                        descText.setHtml(descriptionText);

                    } catch (NullPointerException npe) {
                        descText.setHtml("");
                    }
                }
            });
        }

        /**
         * Fills one row's text and starts its image load.
         */
        public void bind(Repo repo) {
            titleText.setText(repo.name);
            categoryText.setText(repo.category);
            productionText.setText(repo.date);
            String imageUrl = repo.imageUrl;

            if (imageUrl != null && !imageUrl.equals("")) {
                ImageLoader.getInstance()
                        .displayImage(imageUrl, picture, displayOptions, imageListener);
            }
        }

        @Override
        public void onClick(View view) {
            openRepo();
        }

        /**
         * When interstitialAd.isLoaded() is true, show() is called and showDetail waits for the onAdClosed callback
         * below; otherwise the loading state ends and the detail opens at once.
         */
        public void openRepo() {
            if (loadingListener != null) {
                loadingListener.onLoadingStarted();
            }
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                if (loadingListener != null) {
                    loadingListener.onLoadingFinished();
                }
                showDetail();
            }

            // setAdListener replaces any earlier listener, so closing the ad opens the detail for
            // the holder that set it last. It is set after show(), but onAdClosed fires only once
            // the user dismisses the ad.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadAd();
                    if (loadingListener != null) {
                        loadingListener.onLoadingFinished();
                    }
                    showDetail();
                }
            });
            // Requests another ad on every open, whether or not one was shown.
            loadAd();
        }
    }

    /**
     * Keeps loaded pages keyed by page number in LinkedHashMap insertion order; row positions
     * count across the pages in that order.
     */
    private class RepoAdapter extends RecyclerView.Adapter {

        LinkedHashMap<Integer, List<Repo>> pagesByNumber
                = new LinkedHashMap<>();

        /**
         * Also resets the fragment's parallel lists and arrays; each array takes the size of its
         * just-created list, so all ten have length 0.
         */
        public RepoAdapter() {

            nameList = new ArrayList<>();
            descList = new ArrayList<>();
            titleList = new ArrayList<>();
            ownerList = new ArrayList<>();
            categoryList = new ArrayList<>();
            languageList = new ArrayList<>();
            urlList = new ArrayList<>();
            imageList = new ArrayList<>();
            dateList = new ArrayList<>();
            starList = new ArrayList<>();

            nameArray = new String[nameList.size()];
            descArray = new String[descList.size()];
            ownerArray = new String[ownerList.size()];
            titleArray = new String[titleList.size()];
            languageArray = new String[languageList.size()];
            categoryArray = new String[categoryList.size()];
            urlArray = new String[urlList.size()];
            imageArray = new String[imageList.size()];
            dateArray = new String[dateList.size()];
            starArray = new String[starList.size()];
        }

        // Rebuilds the flat repo list from all loaded pages, since the panel reads any position
        private Repo getRepo(int position) {
            // The fresh list is empty, so the copying branch always runs and copies every loaded
            // row; with pages of 11 and 11 it copies 22 and returns repos.get(position).
            repos = new ArrayList<>();

            if (repos.size() <= position) {
                int idx = 0;
                for (List<Repo> list : pagesByNumber.values()) {
                    repos.addAll(list);
                    idx += list.size();
                    if (idx >= getItemCount()) {
                        break;
                    }
                }
            } else {
                return repos.get(position);
            }

            // Null only when no page holds any rows; bindViewHolder then skips the row.
            return (repos.size() > 0 ? repos.get(position) : null);
        }

        @Override
        public int getItemCount() {
            // Total rows across pages, recounted on each call; pages of 11 and 11 give 22.
            int count = 0;
            for (List<Repo> page : pagesByNumber.values()) {
                count += page.size();
            }
            return count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((RepoViewHolder) holder, position);
        }

        public void bindViewHolder(RepoViewHolder holder, int position) {
            Repo repo = getRepo(position);
            if (repo != null) {
                holder.bind(repo);
            }
        }

        /**
         * Ignores null. put on a page number already present replaces that page's list in place,
         * as a refresh of page 1 does, and notifyDataSetChanged rebinds every row.
         */
        public void addPage(List<Repo> list, int pageNumber) {
            if (list != null) {
                pagesByNumber.put(pageNumber, list);
                notifyDataSetChanged();
            }
        }

        /**
         * Inflates lsv_thelatest without attaching it, leaving attachment to the RecyclerView.
         */
        public RepoViewHolder createHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lsv_thelatest, parent, false);
            RepoViewHolder pvh = new RepoViewHolder(v);
            return pvh;
        }

        /**
         * Empties the flat repos list from the front one element at a time and reports positions 0
         * to size as removed.
         */
        public void clearPages() {
            int size = repos.size();
            if (size > 0) {
                final int posFrom = 0;
                final int length = size;
                for (int i = 0; i < length; i++) {
                    repos.remove(posFrom);
                    pagesByNumber.remove(posFrom);
                }
                notifyItemRangeRemoved(posFrom, length);
            }
        }
    }

    /**
     * The binding is local: the binder is cast to MediaPlayerService.LocalBinder to reach the
     * service object directly.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            mediaService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared, so the next playSong starts and binds again.
            serviceBound = false;
        }
    };

    @Override
    public void onResume() {
        // The view takes focus so its key listener receives the back key. Back on release
        // collapses an expanded or anchored panel and consumes the event; any other key, action or
        // panel state returns false for normal handling.
        super.onResume();
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean processed = false;

                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (slidingPanel != null &&
                            (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                                    || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        processed = true;
                    }
                }

                return processed;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mediaService is set in the same onServiceConnected call that sets serviceBound, so it is
        // non-null inside this branch.
        if (serviceBound) {
            getActivity().unbindService(serviceConnection);
            mediaService.stopSelf();
        }
    }

    /**
     * Created at field initialization, before onCreateView, so every bind and showDetail passes
     * the same listener.
     */
    private ImageLoadingListener imageListener = new ImageDisplayListener();
}
