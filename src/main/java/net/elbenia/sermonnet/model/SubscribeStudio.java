/*
 * Keeps the local list of subscribed studios as ActiveAndroid rows, each holding a studio id and a
 * list position, and keeps the server and the new-episode badge in step with that list. subscribe
 * acts as a toggle: it adds a row at the end of the list, or removes an existing one through
 * unsubscribe. Adding a row also starts background tasks that fetch new episodes and register the
 * device's push token. Removing a row clears the stored new episodes and lowers the badge.
 * getSubscriptionUpdates refreshes the new episodes for all subscriptions and rewrites the badge
 * total, which is stored under the key BADGE_TOTAL_NEW_EPISODE.
 */
package net.elbenia.sermonnet.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.elbenia.sermonnet.BuildConfig;
import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.ui.fragments.StudioFragment;
import net.elbenia.sermonnet.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model for storing subscribed studios
 */
@Table(name = "subscribe")
public class SubscribeStudio extends Model {

    /**
     * The studio this subscription points to. subscribe checks for an existing row before creating
     * one, so it never adds a second row for the same id.
     */
    @Column(name = "studio_id")
    private long studioId;

    /**
     * The place of this subscription in the list. subscribe assigns one past the highest position
     * in use, starting at 1. setPosition can write any value, so position lookups return only one
     * row even if two rows share a position.
     */
    @Column(name = "position")
    private int position;

    /**
     * Subscribe to studio by studio Id
     * @return result of subscribe 
     */
    public static boolean subscribe(long id, MainActivity ctx) {
        // This stays true when the call removes an existing subscription. Only the blocked,
        // failing and offline paths set it to false.
        boolean result = true;
        
        if (Utils.isInternetAvailable(ctx)) {
	        // Subscribing needs the studio to be stored locally already. When no row exists,
	        // studio is null and the isDeleted call below throws, which lands in the catch.
	        Studio studio = new Select().from(Studio.class).where("studio_id = ?", id).executeSingle();
	        try {
		        if (studio.isDeleted()) {
		            Toast.makeText(ctx, ctx.getString(R.string.studio_blocked), Toast.LENGTH_LONG).show();
		            result = false;
		        } else { 
					// A missing row creates a subscription, and an existing row is removed through
					// unsubscribe.
					SubscribeStudio subscribeStudio = new Select().from(SubscribeStudio.class).where("studio_id = ?", id).executeSingle();
					if (subscribeStudio == null) {
						subscribeStudio = new SubscribeStudio();
						subscribeStudio.studioId = id;
						
						// Add to subscribed studios, after the last position in use
						SubscribeStudio last = new Select().from(SubscribeStudio.class).orderBy("position DESC").executeSingle();
						// For example, with stored positions 1, 2 and 5 the new row gets 6. With
						// no subscriptions it gets 1.
						subscribeStudio.position = (last == null ? 0 : last.position) + 1;
						// The row is saved here on the calling thread. The two server calls below
						// run in background tasks, and their results are not awaited.
						subscribeStudio.save();
						
			        	// Sends lastUpdate 0 for this single studio and adds its new-episode total
			        	// to the badge.
			        	getUpdatesForSubscribe(id, ctx);
				        
				        // Registers the device for this studio's pushes. Nothing is sent if no FCM
				        // token is stored.
				        deviceSubscription(ctx, id);
						
				        Log.d("Subscribe", "Studio_id = " + subscribeStudio.getStudioId() + " subscribed");
					} else {
						unsubscribe(id, ctx);
					}
			        
			        Log.d("Subscribe", "studio id = " + id);
		        }
	        } catch (Throwable e) {
	            // Crashlytics is called only if Fabric is initialised. The message records the
	            // studio id and the current time in milliseconds.
	            if (Fabric.isInitialized()) {
	            	Crashlytics.logException(new Throwable("Subscribe error, studio==null " + id + " | " 
	            											+ Calendar.getInstance().getTimeInMillis()));
	            }
	            
	            // Any failure, including a missing Studio row, triggers a reload of that studio's
	            // info and shows an error toast.
	            StudioFragment.loadStudioInfo(id);
	            Toast.makeText(ctx, ctx.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
	            result = false;
	        }
        } else {
            // With no connection, nothing is read or written.
            Toast.makeText(ctx, R.string.error_bad_internet, Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }
    
    /**
     * Delete from list of subscriptions by studio id
     * @param id studio id
     */
    public static void unsubscribe(long id, MainActivity ctx) {
    	// An unknown id makes the call do nothing except write the log line.
    	SubscribeStudio subscribeStudio = new Select().from(SubscribeStudio.class).where("studio_id = ?", id).executeSingle();
    	
        if (subscribeStudio != null) {
        	NewSubscriptionEpisodes item = new Select().from(NewSubscriptionEpisodes.class).where("studio_id = ?", id).executeSingle();
        	// Takes this studio's pending count off the badge in the activity's private
        	// preferences. For example, a badge of 10 and an item total of 4 leave 6.
        	if (item != null) {
        		int total = ctx.getPreferences(Context.MODE_PRIVATE).getInt("BADGE_TOTAL_NEW_EPISODE", 0);
        		ctx.getPreferences(Context.MODE_PRIVATE).edit()
        		.putInt("BADGE_TOTAL_NEW_EPISODE", total - item.getTotal()).apply();
        	}
        	
            // The rows are deleted only after their total has been read above, because the
            // subtraction needs it.
            new Delete()
            .from(NewSubscriptionEpisodes.class)
            .where("studio_id = ?", id)
            .execute();
            
	    	subscribeStudio.delete();
	    	
	    	// Runs after the local delete. The server request runs in the background and is
	    	// skipped when no FCM token is stored.
	    	deviceUnsubscription(ctx, id);
        }
        Log.d("Subscribe", "studio id = " + id);
    }

	/**
	 * Show in log all subscribed studios
	 */
	public static void printAll() {
		List<SubscribeStudio> studios = new Select().from(SubscribeStudio.class).execute();
		for (SubscribeStudio subscribe : studios) {
			Studio studio = new Select().from(Studio.class).where("studio_id = ?", subscribe.getStudioId()).executeSingle();
			// A subscription whose studio is not stored locally is still logged, with an empty
			// name.
			if (studio != null) {
				Log.d("Subscribe", "Studio id = " + subscribe.studioId + " Position = " + subscribe.position +
						" Name = " + studio.getOrganization());
			} else {
				Log.d("Subscribe", "Studio id = " + subscribe.studioId + " Position = " + subscribe.position + " Name = ");
			}
		}
	}

	/**
	 * Set position of subscribed studio in subscribe list
	 * @param studioId studio Id of subscribe studio
	 * @param position  position of subscribe studio
	 */
	public static void setPosition(long studioId, int position) {
		SubscribeStudio item = new Select()
				.from(SubscribeStudio.class)
				.where("studio_id = ?", studioId)
				.executeSingle();
		// An id with no subscription row is ignored.
		if (item != null) {
			item.position = position;
			item.save();
		}
	}

	/**
	 * Get studio of subscribe by it's position
	 * @param position position of subscribed studio in subscription list
	 * @return studio of subscribe
	 */
	public static SubscribeStudio getByPosition(int position) {
		// Returns null when no row has this position.
		return new Select().from(SubscribeStudio.class).where("position = ?", position).executeSingle();
    }
    
    public long getStudioId() {
		return this.studioId;
	}
    
    /**
     * Returns number of subscribed studios
     * @return number of subscribed studios
     */
    public static int getCount() {
        // Loads every row just to count them.
        return new Select().from(SubscribeStudio.class).execute().size();
    }
    
    public int getPosition() {
		return this.position;
	}
    
    public void setPosition(int position) {
    	this.position = position;
    	// Each call saves straight away.
    	save();
	}

	/**
	 * Get studio ID of subscribe by it's position
	 * @param position position of subscribed studio in subscribe list
	 * @return -1 if subscribe not found, other it's ID
	 */
	public static long getStudioId(int position) {
		SubscribeStudio subscribeStudio = new Select().from(SubscribeStudio.class).where("position = ?", position).executeSingle();
        if (subscribeStudio != null) {
        	return subscribeStudio.getStudioId();
        }
        return -1;
    }
	
	/**
	 * Checks only the subscription table, so the studio itself does not need to be stored locally.
	 */
	public static boolean isSubscribed(long id) {
		SubscribeStudio subscribeStudio = new Select().from(SubscribeStudio.class).where("studio_id = ?", id).executeSingle();
		return subscribeStudio != null;
	}

	/**
	 * Returns studioId od subscription with lowest position 
	 * @return studioId od subscription with lowest position 
	 */
	public static long getDefaultStudioId() {
		// Rows are sorted by ascending position and the first one is taken. The method returns -1
		// only when there are no subscriptions.
		SubscribeStudio subscribeStudio = new Select()
			.from(SubscribeStudio.class)
			.groupBy("position")
			.orderBy("position")
			.executeSingle();
        if (subscribeStudio != null) {
        	return subscribeStudio.getStudioId();
        }
        return -1;
    }
    
    /**
     * Runs in an AsyncTask. ctx must be a MainActivity, because the badge update casts it.
     */
    private static void getUpdatesForSubscribe(final long studioId, final Context ctx) {
    	new AsyncTask<Void, Void, Integer>() {
    		
    		@Override
    		protected Integer doInBackground(Void... params) {
			    final List<String> parameters = new ArrayList<>();
    			
            	// Parameters alternate between names and values. lastUpdate is sent as 0 here,
            	// while getSubscriptionUpdates sends the caller's timestamp.
            	parameters.add("lastUpdate");
			    parameters.add("0");
            	parameters.add("studioIds[]");
		        parameters.add(String.valueOf(studioId));
			    
			    API.ServerResponse response = API.execute(
			            API.HttpMethod.GET,
			            API.Query.GET_SUBSCRIPTION_UPDATES.format(),
			            parameters.toArray(new String[parameters.size()]));
			    
			    try {
		            // A failed response is only logged, and the badge stays as it was.
		            if (response.getError() == API.Error.NO_ERROR) {
		                try {
		                    // Only one studio was requested, so only the first result is used
		                    JSONObject jObject = (JSONObject) response.getJson().getJSONArray("result").get(0);
		                    if (jObject.has("studioId") && !jObject.isNull("studioId")) {
		                        // The stored episodes are keyed by the id the server returns, not
		                        // by the one requested.
		                        long id = jObject.getLong("studioId");
		                    	JSONArray episodesJson = jObject.getJSONArray("episodes");
		                    	final List<Episode> episodes = new ArrayList<Episode>();
		                		for (int j = 0; j < episodesJson.length(); j++) {
		                			// A JSON error on any episode ends the update before anything
		                			// is stored. The inner catch logs it.
		                			episodes.add(new Episode((JSONObject) episodesJson.get(j)));
		                		}
		                		int total = 0;
		                		// A missing or null total counts as 0.
		                		if (jObject.has("total") && !jObject.isNull("total")) {
		                			total = jObject.getInt("total");
		                    	}
		                    	
		                		NewSubscriptionEpisodes.updateStudioEpisodesInBase(episodes, id, total);
		                		
		                		// Adds this studio's count to the current badge. For example, a
		                		// badge of 5 plus a total of 3 stores 8. The read and the write
		                		// are separate steps.
		                		int totalAll = ((MainActivity) ctx).getPreferences(Context.MODE_PRIVATE).getInt("BADGE_TOTAL_NEW_EPISODE", 0);
		                		((MainActivity) ctx).getPreferences(Context.MODE_PRIVATE).edit()
		                		.putInt("BADGE_TOTAL_NEW_EPISODE", totalAll + total).apply();
		                    }
		                    
		                } catch (Exception e) {
		                	Log.e("Sermon", "Alert, subscription updates error!", e);
		                }
		            } else {
		            	Log.d("Sermon", "Error string: " + response.getError());
		            }
		        } catch (Exception e) {
		        	Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
		        }
			    
    			return null;
    		}

    	}.execute();
    }
    
    /**
     * Subscription updates
     */
    public static void getSubscriptionUpdates(final long lastUpdate, final SharedPreferences prefs) {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                final List<String> parameters = new ArrayList<>();
                int total = 0;
                // Reads the subscriptions on the background thread.
                List<SubscribeStudio> subscriptions = new Select().from(SubscribeStudio.class).execute();
                
                parameters.add("lastUpdate");
                parameters.add(String.valueOf(lastUpdate));
                // In a custom-studio build, only the configured studio is requested, whatever
                // subscriptions are stored locally.
                if (MainActivity.isCustomStudio()) {
                	parameters.add("studioIds[]");
                	parameters.add(String.valueOf(BuildConfig.CUSTOM_STUDIO_ID));
                } else {
	                // Adds one studioIds[] pair per subscription, so three subscriptions add six
	                // entries after the lastUpdate pair. With no subscriptions, only lastUpdate is
	                // sent.
	                for (int i = 0; i < subscriptions.size(); i ++) {
	                    parameters.add("studioIds[]");
	                    parameters.add(String.valueOf(subscriptions.get(i).getStudioId()));
	                }
                }

                API.ServerResponse response = API.execute(
                        API.HttpMethod.GET,
                        API.Query.GET_SUBSCRIPTION_UPDATES.format(),
                        parameters.toArray(new String[parameters.size()]));

                try {
                    if (response.getError() == API.Error.NO_ERROR) {
                        try {
                            JSONArray resultsJson = response.getJson().getJSONArray("result");
                            for (int i = 0; i < resultsJson.length(); i++) {
                                JSONObject jObject = (JSONObject) resultsJson.get(i);
                                if (jObject.has("studioId") && !jObject.isNull("studioId")) {
                                    long id = jObject.getLong("studioId");
                                    
                                    // A studio reported as not on the app loses its new-episode
                                    // rows and adds nothing to the total. A missing isOnApp counts
                                    // as on the app.
                                    if (jObject.has("isOnApp") && !jObject.getBoolean("isOnApp")) {
			                    		new Delete()
			                            .from(NewSubscriptionEpisodes.class)
			                            .where("studio_id = ?", id)
			                            .execute();
			                    	} else {                                    
	                                	JSONArray episodesJson = jObject.getJSONArray("episodes");
	                                	List<Episode> episodes = new ArrayList<Episode>();
	                            		for (int j = 0; j < episodesJson.length(); j++) {
	                            			episodes.add(new Episode((JSONObject) episodesJson.get(j)));
	                            		}
	                            		// Declared for each studio, so a studio that has no "total" stores 0.
	                            		int studioTotal = 0;
	                            		if (jObject.has("total") && !jObject.isNull("total")) {
		                            		studioTotal = jObject.getInt("total");
	                            			total += studioTotal; 
	                            		}
	                            		NewSubscriptionEpisodes.updateStudioEpisodesInBase(episodes, id, studioTotal);
			                    	}
                                }
                            }

                            // This replaces the badge rather than adding to it: results with
                            // totals 3 and 4 store 7. It is reached only when every result parses,
                            // so an exception keeps the previous badge.
                            prefs.edit().putInt("BADGE_TOTAL_NEW_EPISODE", total).apply();
                        } catch (Exception e) {
                        	Log.e("Sermon", "Alert, subscription updates error!", e);
                        }
                    } else {
                    	Log.d("Sermon", "Error string: " + response.getError());
                    }
                } catch (Exception e) {
                	Log.e("Sermon", "ALERT! ALERT! Exception!" + e.getMessage());
                }

                // The return value is the sum so far, which is partial if parsing stopped part
                // way. onPostExecute does nothing with it beyond the superclass call.
                return total;
            }

            @Override
            protected void onPostExecute(Integer total) {
                super.onPostExecute(total);
            }
        }.execute();
    }
	
    private static void deviceSubscription(Context ctx, final long studioId) {
		// The token comes from the default shared preferences under fcm_token. Without it, no
		// request is made.
		final String token = PreferenceManager.getDefaultSharedPreferences(ctx)
		.getString("fcm_token", null);
		if (token == null) {
			return;
		}
		new AsyncTask<Void, Void, API.ServerResponse>() {
    		
    		@Override
    		protected API.ServerResponse doInBackground(Void... params) {
			    final List<String> parameters = new ArrayList<>();
            	parameters.add("device[token]");
			    parameters.add(token);
			    parameters.add("device[platform]");
			    parameters.add("android");
			    parameters.add("studioIds[]");
			    parameters.add(String.valueOf(studioId));
			    // Sent as a POST through sendPostRequest. The response is the task's result but is
			    // not used.
			    return API.sendPostRequest(
			            API.Query.DEVICE_SUBSCRIPTION_STUDIO,
			            parameters.toArray(new String[parameters.size()]));
    		}
		}.execute();
	}

	private static void deviceUnsubscription(Context ctx, final long studioId) {
		final String token = PreferenceManager.getDefaultSharedPreferences(ctx)
		.getString("fcm_token", null);
		if (token == null) {
			return;
		}
		new AsyncTask<Void, Void, API.ServerResponse>() {
    		
    		@Override
    		protected API.ServerResponse doInBackground(Void... params) {
			    final List<String> parameters = new ArrayList<>();
            	parameters.add("device[token]");
			    parameters.add(token);
			    parameters.add("device[platform]");
			    parameters.add("android");
			    parameters.add("studioIds[]");
			    parameters.add(String.valueOf(studioId));
			    // Uses the same parameters and query as deviceSubscription, but sent as an HTTP
			    // DELETE.
			    return API.execute(
			            API.HttpMethod.DELETE,
			            API.Query.DEVICE_SUBSCRIPTION_STUDIO.format(),
			            parameters.toArray(new String[parameters.size()]));
    		}
		}.execute();
	}

	public static void removeDeletedStudios() {
    	// Drops every subscription to a studio flagged as deleted locally, then logs the remaining
    	// list through printAll.
    	List<Studio> studioList = new Select().from(Studio.class).where("is_deleted = ?", true).execute();
    	for (int i = 0; i < studioList.size(); i ++) {
    		new Delete().from(SubscribeStudio.class)
    		.where("studio_id = ?", studioList.get(i).getStudioId()).execute();
    	}
    	printAll();
    }
    
    public static void cacheSubscribedStudios() {
    	new AsyncTask<Void, Void, Void>() {
    		
    		@Override
    		protected Void doInBackground(Void... params) {
			    // Emptied before each request, so each one carries only its own studioId.
			    final List<String> parameters = new ArrayList<>();
    			List<SubscribeStudio> subscriptions = new Select().from(SubscribeStudio.class).execute();
    			
    			for (int i = 0; i < subscriptions.size(); i ++) {
    				// Only subscriptions with no stored Studio trigger a request. Each request
    				// runs one after another, blocking, inside this one background task.
    				if (Studio.fromId(subscriptions.get(i).getStudioId()) == null) {
    					parameters.clear();
    					parameters.add("studioId");
    					parameters.add(String.valueOf(subscriptions.get(i).getStudioId()));
    					API.ServerResponse response = API.execute(
        			            API.HttpMethod.GET,
        			            API.Query.STUDIO_INFO.format(),
        			            parameters.toArray(new String[parameters.size()]));
		
					    try {
				            if (response.getError() == API.Error.NO_ERROR) {
			                    JSONObject jObject = response.getJson().getJSONObject("result");
		                        // The new Studio is not kept here, so any effect comes from its
		                        // constructor. Error responses and exceptions are skipped
		                        // silently, and the loop goes on.
		                        new Studio(jObject);
				            }
				        } catch (Exception e) {
				        }
    				}
    			}
			    
    			return null;
    		}

    	}.execute();
    }
}
