/*
 * Shows an About screen whose toolbar has an Up button that acts as Back, with the page body read
 * from the bundled index.html asset and shown in a WebView.
 */
package com.quavarel.sheltons;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

public class AboutActivity extends AppCompatActivity {

    Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("About Us");
        setSupportActionBar(toolbar);

        // Taps on this Up arrow arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

		WebView webView = (WebView) findViewById(R.id.webView1);
		try {

			final InputStream inputStream = getAssets().open("index.html");

			// The buffer is sized from available() and filled with a single read before the bytes
			// become the HTML string.
			byte[] bufferArray = new byte[inputStream.available()];
			inputStream.read(bufferArray);
			inputStream.close();
			String html = new String(bufferArray);
			webView.loadData(html, "text/html", "UTF-8");
		} catch (IOException e) {

			// If the asset cannot be opened or read, the trace is printed and the WebView stays
			// empty.
			e.printStackTrace();

		}

	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up behaves like Back, returning to whichever screen is underneath.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
