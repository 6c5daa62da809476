/*
 * Plays one track at a time, chosen by position from the queue that PlaybackStorage saves. Both a
 * start command and the PlayNewAudio broadcast reload the saved queue and index and start that
 * track. Bound clients then steer the same player through LocalBinder with pause, resume, next and
 * previous. Each track change releases the old MediaPlayer and prepares a fresh one
 * asynchronously, starting it in onPrepared. So for a short time after each change mediaPlayer is
 * non-null but not yet playing.
 */
package com.quavarel.sheltons;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the queue that PlaybackStorage holds, from its stored index. The PlayNewAudio broadcast
 * makes it reload the queue and index and play that track.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Binding within the same process: clients call the service's methods directly on the returned
     * instance.
     */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Package-private. It is replaced by a new instance for every track and set to null after
     * release.
     */
    MediaPlayer mediaPlayer;
    private ArrayList<Track> tracks;
    /**
     * -1 means no track chosen; playStored treats a stored -1 the same way.
     */
    private int trackIndex = -1;
    private int resumePosition;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * service.
     */
    private final BroadcastReceiver playNewAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playStored();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(playNewAudio, new IntentFilter("com.quavarel.sheltons.PlayNewAudio"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        playStored();
        // Not sticky: if the system kills the service, it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    private void playStored() {
        PlaybackStorage storage = new PlaybackStorage(getApplicationContext());
        tracks = storage.loadAudioList();
        trackIndex = storage.getAudioIndex();
        // Plays only when a queue was stored and the index lies in range. Otherwise the current
        // player keeps going, while tracks and trackIndex already hold the newly loaded values.
        if (tracks != null && trackIndex != -1 && trackIndex < tracks.size()) {
            play();
        }
    }

    private void play() {
        // Releasing first means only one MediaPlayer holds resources at a time.
        release();
        resumePosition = 0;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        try {
            mediaPlayer.setDataSource(tracks.get(trackIndex).getUrl());
            // Asynchronous prepare keeps stream setup off the calling thread; onPrepared starts
            // playback once it is ready.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // After a failure the new player stays unstarted, so isPlaying reports false.
            Log.e("MediaPlayerService", "cannot play " + tracks.get(trackIndex).getUrl(), e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // The position is saved so resume can seek back to it. Calling pause while nothing is
            // playing does nothing.
            resumePosition = mediaPlayer.getCurrentPosition();
        }
    }

    public void resumePlayback() {
        // resumePosition is reset to 0 on every track change, so resuming a fresh track starts
        // from its beginning.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(resumePosition);
            mediaPlayer.start();
        }
    }

    public void playNext() {
        // Wraps around: with 3 tracks, index 2 moves to 0. A queue must already be loaded.
        trackIndex = trackIndex == tracks.size() - 1 ? 0 : trackIndex + 1;
        play();
    }

    public void playPrevious() {
        // Wraps the other way: with 3 tracks, index 0 moves to 2.
        trackIndex = trackIndex == 0 ? tracks.size() - 1 : trackIndex - 1;
        play();
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        unregisterReceiver(playNewAudio);
        super.onDestroy();
    }
}
