/*
 * Keeps one shared in-memory list of episodes, filled from JSON, from prebuilt episodes or from
 * the episode table for a playlist.
 */
package net.elbenia.sermonnet.model;

import android.util.Log;

import com.activeandroid.query.Select;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeList {
	
	private static EpisodeList episodeList;
	private ArrayList<Episode> episodes = new ArrayList<>();
	
	/**
	 * Created lazily on the first call; every caller then shares the same list.
	 */
	public static EpisodeList getInstance() {
		if (episodeList == null) {
			episodeList = new EpisodeList();
		}
		
		return episodeList;
	}
	
	public ArrayList<Episode> getEpisodeList() {
		return episodes;
	}
	
	/**
	 * Stores the given list itself, so later changes through either reference affect both.
	 */
	public void setEpisodeList(ArrayList<Episode> episodes) {
		this.episodes = episodes;
	}
	
	public boolean addEpisode (long id, long playlistId, String title, String artwork, String speaker, int posted, String description,
			String pdf, Long liveStartTime, boolean onAir, Video live, Audio audio, Video video, ArrayList<Scripture> scriptures) {
		
		episodes.add(new Episode(id, playlistId, title, artwork, speaker, posted, description, pdf, liveStartTime, onAir, live, audio, video, scriptures));
		
		return true;
	}
	
	public boolean addEpisode(Episode episode) {
	    episodes.add(episode);
	    return true;
    }
	
	public boolean addEpisode(JSONObject json) {
		try {
			// An episode is skipped only when all five flags are present and false; for example,
			// hasPdf true or a missing onAir key keeps it.
			if (json.has("hasLive") && !json.getBoolean("hasLive")
					&& json.has("hasAudio") && !json.getBoolean("hasAudio")
					&& json.has("hasVideo") && !json.getBoolean("hasVideo")
					&& json.has("hasPdf") && !json.getBoolean("hasPdf")
					&& json.has("onAir") && !json.getBoolean("onAir"))
				return false;
			// Episode's JSON constructor also saves the row, so an accepted episode is stored as
			// well as listed.
			episodes.add(new Episode(json));
			return true;
		} catch (JSONException e) {
			Log.e("Sermon", e.getMessage());
			return false;
		}
	}
	
	public Episode getEpisode(int position) {
		return episodes.get(position);
	}

	public void clearList() {
		episodes.clear();
	}
	
	public int getCount() {
		return episodes.size();
	}

	public void loadFromDB(long playlistId) {
		// Replaces the list object rather than clearing it, so a list handed out earlier keeps the
		// old contents.
		episodes = (ArrayList) new Select().from(Episode.class).where("play_list_id = ?", playlistId).execute();
	}
}
