/*
 * Holds one favourite as ten strings that a constructor sets once and getters read. There are no
 * setters, so an entry never changes after it is built. The one-argument constructor fills only id
 * and leaves the rest null, which is enough for FavoriteDatabase.removeFavorite because it matches
 * on id alone.
 */
package com.example.favorites;

/**
 * One stored favourite. The callers fill the ten values by position; the id is the key that
 * FavoriteDatabase finds and removes by.
 */
public class FavoriteEntry {
    private String id;
    private String name;
    private String title;
    private String dateAdded;
    private String duration;
    private String artist;
    private String favoriteId;
    private String description;
    private String imageUrl;
    private String audioUrl;

    /**
     * Every other getter returns null for such an entry, so it suits removal by id only.
     */
    public FavoriteEntry(String id) {
        this.id = id;
    }

    /**
     * Argument order is the stored column order. Every argument is a String, so a swapped pair
     * still compiles and is stored swapped.
     */
    public FavoriteEntry(String id, String name, String title, String dateAdded, String duration,
                         String artist, String favoriteId, String description, String imageUrl,
                         String audioUrl) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.dateAdded = dateAdded;
        this.duration = duration;
        this.artist = artist;
        this.favoriteId = favoriteId;
        this.description = description;
        this.imageUrl = imageUrl;
        this.audioUrl = audioUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public String getDuration() {
        return duration;
    }

    public String getArtist() {
        return artist;
    }

    public String getFavoriteId() {
        return favoriteId;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}
