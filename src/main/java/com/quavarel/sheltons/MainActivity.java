/*
 * Hosts the app's screens as fragments in fragment_container, swaps them from the options menu,
 * and shows the progress view while a fragment reports loading. The image loader is set up here
 * once per process, before any adapter calls ImageLoader.getInstance().displayImage. Fragments
 * reach the loading callbacks through the listener interfaces this activity implements. They must
 * pair each onLoadingStarted with an onLoadingFinished, or the indicator stays visible.
 */
package com.quavarel.sheltons;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The launcher: the toolbar, the screen in fragment_container (Latest first), a loading
 * indicator for the fragments, and a menu to the other screens.
 */
public class MainActivity extends AppCompatActivity implements TheLatest.OnLoadingListener,
        CatsList.OnLoadingListener, CatsFragment.OnLoadingListener {

    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Guarded because the loader is a process-wide singleton and this activity can be created
        // again, for example after rotation; init runs only the first time.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        progress = findViewById(R.id.progress);
        // Runs only on a fresh start. After recreation the fragment manager restores the previous
        // fragment, and adding Latest again would replace it.
        if (savedInstanceState == null) {
            show(new TheLatest());
        }
    }

    private void show(Fragment fragment) {
        // Not added to the back stack, so the previous screen is discarded rather than kept for
        // Back.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_latest:
                show(new TheLatest());
                return true;
            case R.id.menu_categories:
                show(new CatsFragment());
                return true;
            case R.id.menu_favorites:
                show(new FavoriteFragment());
                return true;
            // About opens its own activity rather than a fragment, so it stacks above this one.
            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoadingStarted() {
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingFinished() {
        // Uses GONE rather than INVISIBLE; AppTest.scrollToEnd waits for exactly that state
        // between pages.
        progress.setVisibility(View.GONE);
    }
}
