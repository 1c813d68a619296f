/*
 * Keeps one shared in-memory list of Studio objects. The list is filled with studios that are
 * already built, or with studios that Studio.fromJSON parses and saves, and is read back by
 * position.
 */
package net.elbenia.sermonnet.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StudioList {

    private List<Studio> studios = new ArrayList<>();
    private static StudioList instance;

    public static StudioList getInstance() {
        if (instance == null) {
            instance = new StudioList();
        }

        return instance;
    }

    /**
     * Keeps the caller's list by reference, so later adds and clears change that list too.
     */
    public void setStudios(ArrayList<Studio> studios) {
        this.studios = studios;
    }

    public boolean addStudio(Studio studio) {
        studios.add(studio);

        return true;
    }

    /**
     * Returns false and logs when parsing throws JSONException. A studio added this way has
     * already been saved to the database by fromJSON.
     */
    public boolean addStudio(JSONObject element) {
        try {
            Studio studio = Studio.fromJSON(element);

            studios.add(studio);

            return true;
        } catch (JSONException e) {
            Log.e("Sermon", e.getMessage());

            return false;
        }
    }

    /**
     * position must be from 0 to getCount() - 1, or get throws IndexOutOfBoundsException.
     */
    public Studio getStudio(int position) {
        return studios.get(position);
    }

    public void clearList() {
        studios.clear();
    }

    public int getCount() {
        return studios.size();
    }

}
