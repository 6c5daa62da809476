/*
 * Keeps the current play queue and its index in a private SharedPreferences file, so the fragment
 * and the playback service can pass them between each other. The queue is stored as one Gson JSON
 * string and read back as an ArrayList of Track; the index is a plain int. Each method fetches the
 * preferences from the context again, so calls can come in any order.
 */
package com.quavarel.sheltons;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class PlaybackStorage {

    private final String storageKey = " com.example.audioplayer.STORAGE";
    private Context context;
    private SharedPreferences preferences;

    public PlaybackStorage(Context context) {
        this.context = context;
    }

    /**
     * Gson returns null for a null string, so with nothing saved this gives null, not an empty
     * list.
     */
    public ArrayList<Track> loadAudioList() {
        preferences = context.getSharedPreferences(storageKey, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = preferences.getString("audioArrayList", null);
        Type type = new TypeToken<ArrayList<Track>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    public void saveAudioIndex(int index) {
        preferences = context.getSharedPreferences(storageKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("audioIndex", index);
        // apply writes to disk in the background, but the new value is visible at once to readers
        // of the same preferences.
        editor.apply();
    }

    public void saveAudioList(ArrayList<Track> list) {
        preferences = context.getSharedPreferences(storageKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString("audioArrayList", json);
        editor.apply();
    }

    public int getAudioIndex() {
        preferences = context.getSharedPreferences(storageKey, Context.MODE_PRIVATE);
        return preferences.getInt("audioIndex", -1);//return -1 if no data found
    }

    public void clear() {
        preferences = context.getSharedPreferences(storageKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        // commit writes synchronously, unlike the apply calls above, so the cleared state is on
        // disk when this returns.
        editor.commit();
    }
}
