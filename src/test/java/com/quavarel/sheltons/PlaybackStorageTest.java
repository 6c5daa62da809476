/*
 * Checks that PlaybackStorage keeps the queue and current index apart from any one instance. A
 * fresh instance reads what another wrote, -1 stands for no saved index, and clear() through one
 * instance is seen by the others.
 */
package com.quavarel.sheltons;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsQueueAndIndexAcrossInstances() {
        // With nothing saved yet, the index reads as -1.
        assertEquals(-1, new PlaybackStorage(context).getAudioIndex());
        PlaybackStorage writer = new PlaybackStorage(context);
        writer.saveAudioList(new ArrayList<>(Arrays.asList(
                new Track("http://m/1.mp3", "One", "A", "X"), new Track("http://m/2.mp3", "Two", "B", "Y"))));
        writer.saveAudioIndex(0);

        // A separate instance sees both tracks and the index, so nothing depends on the writer
        // object's own fields.
        PlaybackStorage reader = new PlaybackStorage(context);
        assertEquals(2, reader.loadAudioList().size());
        assertEquals("http://m/2.mp3", reader.loadAudioList().get(1).getUrl());
        assertEquals(0, reader.getAudioIndex());

        reader.clear();
        // Clearing through the reader shows up through the writer, so neither instance keeps its
        // own copy of the index.
        assertEquals(-1, writer.getAudioIndex());
    }
}
