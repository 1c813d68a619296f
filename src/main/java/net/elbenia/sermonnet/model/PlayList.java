/*
 * Keeps one shared in-memory list of PlayItem objects, reached through getInstance, that callers
 * fill with addPlaylist or setPlayItems and read by position with getPlaylist and getCount. The
 * static getPlayItems and removeStudioPlayItems work directly on the stored PlayItem table,
 * filtered by the studio_id and is_series columns, and never touch the in-memory list.
 */
package net.elbenia.sermonnet.model;

import android.util.Log;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayList {

    private ArrayList<PlayItem> playItems = new ArrayList<>();
    private static PlayList instance;

    /**
     * Created on the first call; every later call returns that same object, so all callers share
     * one list.
     */
    public static PlayList getInstance() {
        if (instance == null) {
            instance = new PlayList();
        }

        return instance;
    }

    /**
     * Returns false after logging when the PlayItem constructor throws JSONException, and the list
     * is then left unchanged.
     */
    public boolean addPlaylist(long studio_id, boolean series, JSONObject item) {
        try {
            PlayItem new_item = new PlayItem(studio_id, series, item);

            playItems.add(new_item);

            return true;
        } catch (JSONException e) {
            Log.e("Sermon", e.getMessage());

            return false;
        }
    }

    public PlayItem getPlaylist(int position) {
        return playItems.get(position);
    }

    /**
     * The argument is cast to ArrayList, so it must be one, and the list is held by reference:
     * later adds and clears change the caller's list too.
     */
    public void setPlayItems(List playItems) {
        this.playItems = (ArrayList<PlayItem>) playItems;
    }

    public static List getPlayItems(long studio_id, boolean series) {
        return new Select()
                .from(PlayItem.class)
                .where("studio_id = ?", studio_id)
                .where("is_series = ?", series)
                .execute();
    }

    public static void removeStudioPlayItems(long studio_id, boolean series) {
        new Delete()
                .from(PlayItem.class)
                .where("studio_id = ?", studio_id)
                .where("is_series = ?", series)
                .execute();
    }

    public void clearList() {
        playItems.clear();
    }

    public int getCount() {
        return playItems.size();
    }

}
