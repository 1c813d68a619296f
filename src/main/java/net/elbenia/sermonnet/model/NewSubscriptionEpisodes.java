/*
 * Records, per studio, the ids of new episodes and a count in the new_subscription_episodes table.
 * updateStudioEpisodesInBase rewrites a studio's record from a fetched list. getNewEpisodes
 * gathers records for subscribed studios in their position order, getAllTotals sums their counts,
 * and getEpisodes resolves stored ids back into Episode rows.
 */
package net.elbenia.sermonnet.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "new_subscription_episodes")
public class NewSubscriptionEpisodes extends Model {

    @Column(name = "total")
    private int total;

    @Column(name = "episodes_ids")
    private List<Long> episodesIds;

    @Column(name = "studio_id")
    private long studioId;

    public NewSubscriptionEpisodes() {
        super();
    }

    /**
     * Saves immediately, so each construction adds a row.
     */
    public NewSubscriptionEpisodes(long studioId, List<Long> idsOfEpisodes, int total) {
        super();
        this.studioId = studioId;
        episodesIds = idsOfEpisodes;
        this.total = total;
        save();
    }

    public long getStudioId() {
        return studioId;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getStudioName() {
        // Returns null when no Studio row has this id.
        Studio studio = new Select().from(Studio.class).where("studio_id = ?", getStudioId()).executeSingle();
        if (studio != null)
            return studio.getOrganization();
        else return null;
    }

    public List<Episode> getEpisodes() {
        List<Episode> episodes = new ArrayList<>();
        if (episodesIds != null) {
            for (int i = 0; i < episodesIds.size(); i++) {
                // Matches on episode id only, so when one episode is stored under several
                // playlists, a single one of those rows is returned.
                Episode episode = new Select().from(Episode.class).where("episode_id = ?", episodesIds.get(i)).executeSingle();
                episodes.add(episode);
            }
        }
        return episodes;
    }

    public static void updateStudioEpisodesInBase(List<Episode> episodes, long studioId, int total) {
        // A non-empty list deletes this studio's records and saves one new record with the list's
        // ids and the given total, for example three ids and total 7. An empty list instead sets
        // total to 0 on every stored record, whatever its studio, and keeps their ids.
        if (episodes.size() > 0) {
            new Delete().from(NewSubscriptionEpisodes.class).where("studio_id = ?", studioId).execute();
            List<Long> ids = new ArrayList<>();
            for (int i = 0; i < episodes.size(); i++) {
                ids.add(episodes.get(i).getEpisodeId());
            }
            new NewSubscriptionEpisodes(studioId, ids, total);
        } else {
            List<NewSubscriptionEpisodes> episodesList = new Select().from(NewSubscriptionEpisodes.class).execute();
            for (int i = 0; i < episodesList.size(); i++) {
                episodesList.get(i).setTotal(0);
                episodesList.get(i).save();
            }
        }
    }

    public static List<NewSubscriptionEpisodes> getNewEpisodes() {
        List<NewSubscriptionEpisodes> newSubscriptionEpisodes = new ArrayList<>();
        // Only studios in SubscribeStudio count, and results follow their position order; records
        // of other studios are left out.
        List<SubscribeStudio> subscribeStudios = new Select().from(SubscribeStudio.class).orderBy("position").execute();
        for (int i = 0; i < subscribeStudios.size(); i++) {
            newSubscriptionEpisodes.addAll(new Select().from(NewSubscriptionEpisodes.class).where("studio_id = ?", subscribeStudios.get(i).getStudioId()).execute());
        }
        return newSubscriptionEpisodes;
    }

    public static int getAllTotals() {
        // Sums over subscribed studios only; totals of 3 and 4 give 7.
        List<NewSubscriptionEpisodes> newSubscriptionEpisodes = getNewEpisodes();
        int total = 0;
        for (int i = 0; i < newSubscriptionEpisodes.size(); i++) {
            total = total + newSubscriptionEpisodes.get(i).getTotal();
        }
        return total;
    }


}
