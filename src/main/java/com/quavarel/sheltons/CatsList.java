/*
 * Shows one category's items from the backend as a paged list that loads more on scroll, with a
 * sliding-up detail panel offering favorites and audio playback. loadPage fetches each page on an
 * AsyncTask and hands it to the adapter, which stores pages by number and flattens them into the
 * shared repos list. The detail panel, the favorite actions and buildTracks all index that list by
 * adapter position. Opening a row first tries to show an interstitial ad and shows the detail only
 * after it closes. Playback passes the track list and index to MediaPlayerService through
 * PlaybackStorage, then either starts and binds the service or, once bound, broadcasts to it.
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
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.favorites.FavoriteDatabase;
import com.example.favorites.FavoriteEntry;
import com.example.listener.ImageDisplayListener;
import com.example.util.ConnectivityChecker;
import com.example.util.SelectedCategory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * CatsList Fragment List View
 */
public class CatsList extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Implemented by the host activity, which onAttach picks up, to be told when a page load or an
     * item opening begins and ends; every call site checks for null first.
     */
    interface OnLoadingListener {
        void onLoadingStarted();
        void onLoadingFinished();
    }
    /**
     * Playlist that buildTracks rebuilds from repos each time a detail opens, so its indices line
     * up with repos and currentIndex.
     */
    ArrayList<Track> tracks;
    // The SwipeRefreshLayout
    SwipeRefreshLayout swipeRefresh;

    // The RecyclerView
    RecyclerView recyclerView;

    // A custom adapter for the RecyclerView
    CatsList.LatestAdapter adapter;
    OnLoadingListener loadingListener;
    private MediaPlayerService playerService;
    /**
     * Set only by serviceConnection's callbacks, so it stays false until binding completes, which
     * happens asynchronously after playTrack; onDestroy unbinds only when it is true.
     */
    boolean isBound = false;
    /**
     * Flattened copy of all loaded pages, rebuilt by the adapter's getRepo on every bind; the
     * detail, favorite and track code index into it by adapter position.
     */
    private List<GitHubClient.Repo> repos;
    private ImageView favButton;
    private String query = "";
    /**
     * Default page size; onCreateView replaces visibleCount with a screen-based value before the
     * first load.
     */
    final int pageSize = 25;
    /**
     * The last page number a load finished for; the scroll listener requests page + 1.
     */
    int page = 1;
    int visibleCount = pageSize;
    /**
     * Blocks scroll-triggered loads while a request is in flight.
     */
    boolean loading = false;
    private boolean showErrors;
    private InterstitialAd interstitialAd;
    /**
     * Config for sliding up panel layout
     */
    private SlidingUpPanelLayout slidingPanel;
    /**
     * Shared by the rows and the panel picture: blank_logo is shown while loading, for empty URIs
     * and on failure, and images are cached in memory and on disk.
     */
    private DisplayImageOptions imageOptions;
    /**
     * Position of the item shown in the detail panel; the next and prev buttons move it with
     * wrap-around, and the play button compares it to the service's track index.
     */
    private int currentIndex;
    ArrayList<String> urlList;
    ArrayList<String> imageList;
    ArrayList<String> descriptionList;
    ArrayList<String> titleList;
    ArrayList<String> subtitleList;
    ArrayList<String> categoryList;
    ArrayList<String> ownerList;
    ArrayList<String> nameList;
    ArrayList<String> scoreList;
    ArrayList<String> dateList;
    String[] titleArray;
    String[] subtitleArray;
    String[] categoryArray;
    String[] ownerArray;
    String[] nameArray;
    String[] scoreArray;
    String[] dateArray;
    String[] urlArray;
    String[] imageArray;
    String[] descriptionArray;
    String currentStars;
    String currentOwner;
    String currentName;
    String currentForks;
    String currentLanguage;
    String currentUrl;
    String currentId;
    String currentDescription;
    String currentImageUrl;
    String currentDate;

    /**
     * Queried by id to decide whether the favorite icon is filled and whether a tap adds or
     * removes the item.
     */
    public FavoriteDatabase favorites;
    private ImageLoadingListener imageListener = new ImageDisplayListener();
    /**
     * Requests a fresh interstitial; it is called when the view is created, after each open and
     * after an ad closes, so an ad may be ready for the next tap.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }
    /**
     * Fetch a page of repository results
     * @param q query to search
     * @param language category to filter on
     * @param pageNum to fetch
     * @param pageSize the maximum number of results
     *
     */
    private void loadPage(final String q, final String language, final int pageNum, final int pageSize) {
        // The network work runs in doInBackground; onPreExecute and onPostExecute run on the UI
        // thread and bracket the load with the loading listener's start and finish calls.
        new AsyncTask<Integer, Void, List<GitHubClient.Repo>>() {
            @Override
            protected List<GitHubClient.Repo> doInBackground(Integer... params) {
                String query = q;

                // Set here on the worker thread and cleared in showResults on the UI thread; the
                // scroll listener reads it so that pages are not requested twice.
                loading = true;
                List<GitHubClient.Repo> rv = null;
                // With no connection rv stays null, so onPostExecute still runs and ends the
                // loading state without adding a page.
                if (ConnectivityChecker.isConnected(getActivity())) {
                    // Arguments pass by position: language goes to the type query, q to q, and
                    // params[0] (pageNum) to page. With the fragment's calls this gives type=cat,
                    // q=the selected category id, order=desc and per_page=visibleCount.
                    rv = GitHubClient.createService().searchRepos(language, query, "desc", params[0], pageSize).results;
                }
                else{
                    // Toasts can only be shown from the UI thread
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Offline Mode");
                        }
                    });
                }
                return rv;
            }

            @Override
            protected void onPostExecute(List<GitHubClient.Repo> repos) {
                showResults(repos);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (loadingListener != null) {
                    loadingListener.onLoadingStarted();
                }
            }

            // Runs on the UI thread after every load, successful or not, so the loading flag and
            // the listener are always released.
            private void showResults(List<GitHubClient.Repo> repos) {
                loading = false;
                // A null result adds nothing; the error toast appears only when showErrors is
                // true.
                if (repos != null) {
                    adapter.addPage(repos, pageNum);
                } else if (showErrors) {
                    showToast("No data found from web!!!");
                }
                if (loadingListener != null) {
                    loadingListener.onLoadingFinished();
                }
                // page takes pageNum even when repos is null, so the next scroll asks for the page
                // after this one; after a refresh it goes back to 1.
                page = pageNum;
            }
        }.execute(pageNum);
    }

    /**
     * Compute the number of visible items in this list, plus three.
     */
    private int computeVisibleCount(Context context) {
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int itemHeight = context.getResources().getDimensionPixelSize(R.dimen.repo_item_height);
        // Integer division of the screen height by the row height, plus three rows of slack.
        // Example: a 1920 px screen with 240 px rows gives 8 + 3 = 11 items per request.
        return screenHeight / itemHeight + 3;
    }

    // Build the playlist from the loaded repos
    public void buildTracks(){
        // A new list on each call, so tracks mirrors the current repos in the same order.
        tracks = new ArrayList<>();

        for (int count=0; count<repos.size(); count++) {
            final GitHubClient.Repo repo = repos.get(count);
            // Each track takes the repo's forks value as its source, its name as the title, and
            // its category as both subtitle and category.
            final String source = String.valueOf(repo.forks);
            final String title = repo.name;
            final String subtitle = repo.category;
            final String category = repo.category;
            tracks.add(new Track(source, title, subtitle, category));
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_latest, container, false);
        FragmentActivity activity = getActivity();
        setHasOptionsMenu(true);


        // Lookup the swipe container
        swipeRefresh = (SwipeRefreshLayout) contentView.findViewById(R.id.swipe_container);
        // The spinner is turned off right after the reload starts, not when it finishes.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                CatsList.this.onRefresh();
                swipeRefresh.setRefreshing(false);
            }
        });
        // Find the RecyclerView
        recyclerView = (RecyclerView)contentView.findViewById(R.id.lsv_latest);
        // Configure the RecyclerView
        LinearLayoutManager llm = new LinearLayoutManager(activity); //causes recycler view to have a single item per row
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(llm);
        // The adapter is created here and kept in the adapter field; loadPage results reach it
        // through addPage.
        recyclerView.setAdapter(adapter = new CatsList.LatestAdapter());
        // Reaching the last row on a downward scroll loads the category's next page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Fires only on a downward scroll, when no load is running and the last visible
                // row is the final item. Example: with 11 items loaded, seeing position 10 while
                // scrolling down requests page + 1.
                if (dy > 0 && !loading && llm.findLastVisibleItemPosition() == llm.getItemCount() - 1) {
                    loadPage(String.valueOf(SelectedCategory.categoryId), "cat", page + 1, visibleCount);
                }
            }
        });
// is used by universal image loader API
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.blank_logo)
                .showImageForEmptyUri(R.drawable.blank_logo)
                .showImageOnFail(R.drawable.blank_logo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true).build();
        //Config for sliding up panel layout
        slidingPanel = (SlidingUpPanelLayout) contentView.findViewById(R.id.sliding_layout);
        // Panel movements and state changes are only logged.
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
        // Tapping the faded area behind an open panel collapses the panel rather than hiding it.
        slidingPanel.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        // The panel starts hidden; showDetail first expands it when a row is opened.
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        favorites = new FavoriteDatabase(getContext());

        showErrors = false;
        // Must run before the first loadPage so the initial request uses the screen-based size
        // rather than pageSize.
        visibleCount = computeVisibleCount(contentView.getContext());
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_intertestial_id));
        loadAd();
        // The first load uses page, which is 1 on a new fragment instance.
        loadPage(String.valueOf(SelectedCategory.categoryId),"cat", page, visibleCount);
        return contentView;
    }

    @Override
    public void onRefresh() {
        showErrors = false;
        // Reloads page 1 only. addPage stores it under key 1 of a LinkedHashMap, which replaces
        // the old first page in its original position while any later pages stay loaded.
        loadPage(String.valueOf(SelectedCategory.categoryId),"cat",1,visibleCount);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only activities that implement OnLoadingListener get load notifications; otherwise
        // loadingListener stays null and every call to it is skipped.
        if (activity instanceof OnLoadingListener) {
            loadingListener = (OnLoadingListener) activity;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * In both branches the whole track list and the chosen index are written to PlaybackStorage
     * first. Then either MediaPlayerService is started and bound, or, when it is already bound,
     * the PlayNewAudio broadcast is sent to it.
     */
    public void playTrack(int position) {
        if (!isBound) {
            PlaybackStorage storage = new PlaybackStorage(getContext());
            storage.saveAudioList(tracks);
            storage.saveAudioIndex(position);
            Intent playerIntent = new Intent(getActivity(), MediaPlayerService.class);
            // start and bind
            getActivity().startService(playerIntent);
            // startService keeps the service running on its own; the binding, completed later in
            // serviceConnection, supplies playerService for resume and pause.
            getActivity().bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Store list and index
            PlaybackStorage storage = new PlaybackStorage(getContext());
            storage.saveAudioList(tracks);
            storage.saveAudioIndex(position);
            // Service is active
            // Notify the service by broadcast
            Intent broadcastIntent = new Intent("com.quavarel.sheltons.PlayNewAudio");
            getActivity().sendBroadcast(broadcastIntent);
        }
    }
    /**
     * On connection this fills playerService and sets isBound; on disconnection it clears isBound
     * but leaves playerService as it was.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //we bound to this service, we now have an instance of our LocalBinder class
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            playerService = binder.getService();
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBound = false;
        }
    };

    /**
     * Copies the item at this position in repos into the current* fields, stores it as a
     * FavoriteEntry, then shows the panel's favorite icon as filled.
     */
    public void addFavorite(int position){
        final GitHubClient.Repo repo = repos.get(position);
        currentStars = String.valueOf(repo.stars);
        currentOwner = repo.owner;
        currentName = repo.name;
        currentForks = repo.forks;
        currentLanguage = repo.language;
        currentUrl = repo.category;
        currentId = String.valueOf(repo.id);
        currentDescription = repo.description;
        currentImageUrl = repo.imageUrl;
        currentDate = repo.date;
        // The repo id fills both the first and the seventh argument, and the repo category fills
        // the sixth.
        favorites.addFavorite(new FavoriteEntry(
                currentId,
                currentOwner,
                currentName,
                currentForks,
                currentLanguage,
                currentUrl,
                currentId,
                currentDescription,
                currentImageUrl,
                currentDate

        ));
        showToast("Added to Favorite");
        // The icon is looked up in the fragment's view each time; it belongs to the sliding panel,
        // not to a row.
        favButton = (ImageView) getView().findViewById(R.id.fav);
        favButton.setBackgroundResource(R.drawable.fav_hover);
    }

    /**
     * Removal needs only the id, so the FavoriteEntry is built from the id alone.
     */
    public void removeFavorite(int position){
        final GitHubClient.Repo repo = repos.get(position);
        currentId = String.valueOf(repo.id);
        favorites.removeFavorite(new FavoriteEntry(currentId));
        showToast("Removed From Favorite");
        favButton = (ImageView) getView().findViewById(R.id.fav);
        favButton.setBackgroundResource(R.drawable.fav);

    }

    /**
     * Sets the panel icon from the database: no match shows the empty icon, and a first match with
     * the same id shows the filled one. Any other result leaves the icon unchanged.
     */
    public void updateFavIcon(int position){
        final GitHubClient.Repo repo = repos.get(position);
        String currentId = String.valueOf(repo.id);
        favButton = (ImageView) getView().findViewById(R.id.fav);
        List<FavoriteEntry> favList = favorites.findFavorites(currentId);
        if(favList.size() == 0) {
            favButton.setBackgroundResource(R.drawable.fav);
        }else if(favList.get(0).getId().equals(currentId)){
            favButton.setBackgroundResource(R.drawable.fav_hover);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view must be focusable and focused for the key listener below to receive the Back
        // key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener( new View.OnKeyListener(){
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // Only the release of Back is handled; every other key event returns false and is
                // left to default handling.
                if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    // An open panel, whether expanded or anchored, is collapsed first; only
                    // otherwise does Back replace this fragment with CatsFragment in
                    // fragment_container.
                    if (slidingPanel != null && (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    } else {
                        CatsFragment newFragment = new CatsFragment();
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, newFragment);
                        transaction.commit();
                    }
                    // Returning true consumes the Back release in both cases.
                    return true;
                }
                return false;
            }
        } );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds before asking the service to stop itself, and does so only if a binding
        // completed.
        if (isBound) {
            getActivity().unbindService(serviceConnection);
            playerService.stopSelf();
        }
    }

    /**
     * ViewHolder for a single repo row
     */
    private class CatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final Context context;

        CardView cardView;
        ImageView picture;
        TextView name;
        TextView category;
        TextView production;


        /**
         * Looks up the row's views once and makes the whole row clickable through this holder.
         */
        public CatViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            cardView = (CardView)itemView.findViewById(R.id.card_view);
            picture = (ImageView) itemView.findViewById(R.id.picture);
            name = (TextView) itemView.findViewById(R.id.text);
            category = (TextView) itemView.findViewById(R.id.text_category);
            production = (TextView) itemView.findViewById(R.id.text_production);
            itemView.setOnClickListener(this);
        }

        /**
         * Bind the details of a {@link GitHubClient.Repo} to this view.
         */
        public void bind(final GitHubClient.Repo repo) {
            name.setText(repo.name);
            category.setText(repo.category);
            production.setText(repo.date);
            final String url_image = repo.imageUrl;
            // A row with no image URL keeps whatever picture its recycled view last showed.
            if (url_image != null && !url_image.equals("")) {
                ImageLoader.getInstance().displayImage(url_image, picture, imageOptions, imageListener);
            }
        }

        @Override
        public void onClick(final View v) {
            openItem();
        }

        /**
         * Marks loading as started. Then it either shows a ready interstitial and waits for it to
         * close before showing the detail, or ends loading and shows the detail at once.
         */
        public void openItem() {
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

            // Set on every open, replacing the previous listener; when the ad closes it requests
            // the next ad, ends loading and shows the detail for this holder.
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
            // Requests another ad right after this open.
            loadAd();
        }

        private void showDetail() {
            // Rebuilt first so that tracks matches the repos list used by the play, next and prev
            // handlers below.
            buildTracks();
            ((AppBarLayout) getActivity().findViewById(R.id.appbar)).setExpanded(false, true);
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            // The holder's adapter position selects the repo from the same repos list that getRepo
            // rebuilt during binding.
            currentIndex = getAdapterPosition();
            final GitHubClient.Repo repo = repos.get(currentIndex);
            updateFavIcon(currentIndex);
            // Buttons
            final ImageView playButton = (ImageView) getView().findViewById(R.id.play);
            final ImageView pauseButton = (ImageView) getView().findViewById(R.id.pause);
            final ImageView nextButton = (ImageView) getView().findViewById(R.id.next);
            final ImageView prevButton = (ImageView) getView().findViewById(R.id.prev);
            final ImageView pictureSlide = (ImageView) getView().findViewById(R.id.picture_slide);
            final TextView nameText = (TextView) getView().findViewById(R.id.name);
            nameText.setText(repo.name);
            // Each opening resets the controls to the not-playing state: play shown, pause hidden.
            if (playButton.getVisibility() == View.GONE) {
                playButton.setVisibility(View.VISIBLE);
            }
            pauseButton.setVisibility(View.GONE);

            final String url_image = repo.imageUrl;
            if (url_image != null && !url_image.equals("")) {
                ImageLoader.getInstance().displayImage(url_image, pictureSlide, imageOptions, imageListener);
            }
            final HtmlTextView descSlide = (HtmlTextView) getView().findViewById(R.id.text_desc_slide);
            try {
                // Every period becomes a non-breaking space before HTML rendering, for example
                // "Calm. Soft." becomes "Calm&nbsp; Soft&nbsp;"; a null description throws, and
                // the catch renders empty text.
                final String description = repo.description.replace(".", "&nbsp;");
                descSlide.setHtml(description);
            } catch (NullPointerException e) {
                descSlide.setHtml("");

            }

            favButton = (ImageView) getView().findViewById(R.id.fav);
            // Reads the id from currentIndex at tap time, so after next or prev the toggle acts on
            // the item now shown.
            favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    currentId = String.valueOf(repos.get(currentIndex).id);
                    List<FavoriteEntry> favList = favorites.findFavorites(currentId);
                    if(favList.size() == 0) {
                        addFavorite(currentIndex);
                    }else if(favList.get(0).getId().equals(currentId)){
                        removeFavorite(currentIndex);
                    }

                }
            });

            // If the bound service is already on currentIndex, playback resumes. Otherwise, or
            // while no service is bound yet, playTrack stores the list and index and then starts
            // or notifies the service.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                    if (playerService != null) {
                        final int currentIndexTemp = playerService.getTrackIndex();
                        if (currentIndex == currentIndexTemp) {
                            playerService.resumePlayback();
                        }
                        else{
                            playTrack(currentIndex);
                        }
                    } else {
                        playTrack(currentIndex);
                    }
                }
            });

            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored until binding has supplied playerService.
                    if (playerService == null) return;
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                    playerService.pausePlayback();
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves forward with wrap-around over tracks.size(); with 11 tracks, index 10
                    // goes to 0. The panel is refreshed for the new item, but playback is not
                    // started.
                    if(currentIndex == tracks.size()-1) {
                        currentIndex = 0;
                    } else {
                        currentIndex++;
                    }
                    final GitHubClient.Repo repo = repos.get(currentIndex);
                    updateFavIcon(currentIndex);
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                    nameText.setText(repo.name);
                    try {
                        final String description = repo.description.replace(".", "&nbsp;");
                        descSlide.setHtml(description);
                    } catch (NullPointerException e) {
                        descSlide.setHtml("");

                    }

                }
            });

            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Backward counterpart of next: index 0 wraps to tracks.size() - 1.
                    if(currentIndex == 0) {
                        currentIndex = tracks.size()-1;
                    } else {
                        currentIndex--;
                    }
                    final GitHubClient.Repo repo = repos.get(currentIndex);
                    updateFavIcon(currentIndex);
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                    nameText.setText(repo.name);
                    try {
                        final String description = repo.description.replace(".", "&nbsp;");
                        descSlide.setHtml(description);
                    } catch (NullPointerException e) {
                        descSlide.setHtml("");

                    }
                }
            });

        }
    }

    /**
     * Adapter to display repositories
     */
    private class LatestAdapter extends RecyclerView.Adapter {

        /**
         * Map of loaded pages
         */
        LinkedHashMap<Integer, List<GitHubClient.Repo>> pages = new LinkedHashMap<>();

        /**
         * Starts the fragment's row-field lists empty; each array is sized from its just-created
         * list, so every array has length zero.
         */
        public LatestAdapter() {
            titleList = new ArrayList<>();
            subtitleList = new ArrayList<>();
            categoryList = new ArrayList<>();
            ownerList = new ArrayList<>();
            nameList = new ArrayList<>();
            scoreList = new ArrayList<>();
            dateList = new ArrayList<>();
            urlList = new ArrayList<>();
            imageList = new ArrayList<>();
            descriptionList = new ArrayList<>();

            titleArray = new String[titleList.size()];
            subtitleArray = new String[subtitleList.size()];
            categoryArray = new String[categoryList.size()];
            ownerArray = new String[ownerList.size()];
            nameArray = new String[nameList.size()];
            scoreArray = new String[scoreList.size()];
            dateArray = new String[dateList.size()];
            urlArray = new String[urlList.size()];
            imageArray = new String[imageList.size()];
            descriptionArray = new String[descriptionList.size()];
        }

        /**
         * Get the item at a position
         * @param position the position of the item
         * @return the item at this position
         */
        private GitHubClient.Repo getRepo(int position) {
            // repos is replaced on every call and refilled from the loaded pages in map order,
            // stopping once getItemCount items are gathered. Example: pages 1 and 2 with 11 items
            // each give 22 entries, and position 15 is the fifth item of page 2.
            repos = new ArrayList<GitHubClient.Repo>();
            final int count = repos.size();
            if (count > position) {
                return repos.get(position);
            } else {
                int currentSize = 0;
                for(List<GitHubClient.Repo> reposInPage: pages.values()) {
                    repos.addAll(reposInPage);
                    currentSize += reposInPage.size();
                    if (currentSize >= getItemCount()) break;
                }
                // With no pages loaded the result is null, which bindHolder skips.
                return repos.size() > 0 ? repos.get(position) : null;
            }
        }

        @Override
        public int getItemCount() {
            // Sum of all page sizes; for example, pages of 11 and 11 items give 22.
            int rv = 0;
            for(List<GitHubClient.Repo> reposInPage: pages.values()) {
                rv += reposInPage.size();
            }
            return rv;
        }

        @Override
        public CatsList.CatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((CatViewHolder) holder, position);
        }

        /**
         * A null repo leaves the holder's views as they were.
         */
        public void bindHolder(CatViewHolder holder, int position) {
            final GitHubClient.Repo repo = getRepo(position);
            if (repo != null) {
                holder.bind(repo);
            }
        }

        /**
         * Add a fetched page of repository results to our data model
         * @param repos the results to append to our data model
         * @param page the page of the results
         */
        public void addPage(List<GitHubClient.Repo> repos, int page) {
            // Null results are ignored; otherwise the page is stored under its number, replacing
            // any earlier entry, and the whole list redraws.
            if (repos != null) {
                pages.put(page, repos);
                notifyDataSetChanged(); //forces recycler view items to update
            }
        }

        /**
         * Creates a {@link CatsList.CatViewHolder} to display a repository result.
         *
         * @param parent The parent view.
         * @param viewType the view type
         * @return the view holder
         */
        public CatsList.CatViewHolder createHolder(ViewGroup parent, int viewType) {
            // Inflated without attaching, because RecyclerView adds the row itself.
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.lsv_thelatest, parent, false);
            return new CatsList.CatViewHolder(root);
        }
    }

}
