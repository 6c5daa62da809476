/*
 * Immutable queue entry holding a stream address plus title, artist and album. MediaPlayerService
 * reads only the address, which it passes to MediaPlayer.setDataSource.
 */
package com.quavarel.sheltons;

/**
 * One entry of the playback queue, stored as JSON by PlaybackStorage.
 */
public class Track {
    private String url;
    private String title;
    private String artist;
    private String album;

    public Track(String url, String title, String artist, String album) {
        this.url = url;
        this.title = title;
        this.artist = artist;
        this.album = album;
    }

    public String getUrl() {
        return url;
    }
}
