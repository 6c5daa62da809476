/*
 * Fades the view in over 500 ms when an image load completes, but only the first time that URI
 * completes in the process. Later loads of the same URI show without animation.
 */
package com.example.listener;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fades a picture in the first time its URL is shown.
 */
public class ImageDisplayListener extends SimpleImageLoadingListener {
    /**
     * Static and synchronized, so all instances share it and loads finishing on different threads
     * can add to it. Nothing here removes entries, so it only grows.
     */
    private static final Set<String> shownUris = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // add returns false when the URI is already present, so the check and the record happen in
        // one step. A null bitmap leaves the URI unrecorded, so a later successful load still
        // fades in.
        if (loadedImage != null && shownUris.add(imageUri)) {
            FadeInBitmapDisplayer.animate((ImageView) view, 500);
        }
    }
}
