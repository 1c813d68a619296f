/*
 * Handles Firebase Cloud Messaging data messages and token changes. onMessageReceived reads the
 * push switch from default preferences, pulls title, text, type, episode JSON and a numeric id
 * from the data map, and posts a notification only if the episode's studio is subscribed or is the
 * app's configured custom studio. Tapping the notification opens MainActivity with the raw episode
 * JSON as an extra. onNewToken sends the token, platform, time zone and push settings to the
 * server through the API class, then stores the token and a sent flag in the same preferences.
 */
package net.elbenia.sermonnet.utils.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.elbenia.sermonnet.BuildConfig;
import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.api.API;
import net.elbenia.sermonnet.model.SubscribeStudio;

import org.json.JSONException;
import org.json.JSONObject;

public class SermonFCMListenerService extends FirebaseMessagingService {
    private static final String TAG = "MyFCMListenerService";
    /**
     * The build-config value is used both as the channel id and as the channel's visible name.
     */
    private static final String CHANNEL_ID = BuildConfig.CUSTOM_STUDIO_CONFIG;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Push defaults to on when the user has never changed the setting; when it is off, every
        // incoming message is ignored.
        boolean isPushOn = sharedPref.getBoolean("settings_push", true);
        if(isPushOn) {
            // Messages with an empty data map are ignored, so notification-only payloads produce
            // nothing here.
            if (remoteMessage.getData().size() > 0) {
                try {
                    Map<String, String> data = remoteMessage.getData();

                    String title = data.get("title");
                    String text = data.get("text");
                    String type = data.get("type");
                    String episodeStr = data.get("episode");
                    String pushId = data.get("id");
                    Integer notificationID = null;
                    try {
                        // A missing or non-numeric id leaves this null, which blocks the
                        // notification below. For example, "42" gives 42, while "abc" is swallowed
                        // and gives null.
                        notificationID = pushId != null ? Integer.parseInt(pushId) : null;
                    } catch (NumberFormatException e) {
                    }

                    // Both the episode JSON and a numeric id are required, because the id serves
                    // as the PendingIntent request code and as the notification id.
                    if (episodeStr != null && notificationID != null) {
                        // Invalid JSON, or a missing or non-numeric studioId, throws a
                        // JSONException that is logged at the bottom and drops the message.
                        JSONObject episodeJSON = new JSONObject(episodeStr);
                        // Example: with studioId 7 not subscribed, the message still shows if this
                        // is a custom-studio build whose CUSTOM_STUDIO_ID is 7.
                        if (SubscribeStudio.isSubscribed(episodeJSON.getLong("studioId"))
                                || (MainActivity.isCustomStudio() && episodeJSON.getLong("studioId") == BuildConfig.CUSTOM_STUDIO_ID)) {

                            // FIND OUT WHAT TO DO ON NOTIFICAIOTN TAP
                            Intent intent = new Intent(this, MainActivity.class);
                            /* building episode --> sermon --> url */
                            intent.putExtra("episode",episodeStr);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // Each notification's id is its request code, so each keeps its own
                            // episode; FLAG_ONE_SHOT lets it be sent only once.
                            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationID /* Request code */, intent,
                                    PendingIntent.FLAG_ONE_SHOT);

                            NotificationManager notificationManager =
                                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            // Auto-cancel removes the notification from the shade when it is
                            // tapped.
                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                                    .setContentTitle(title)
                                    .setContentText(text)
                                    .setSound(defaultSoundUri)
                                    .setAutoCancel(true)
                                    .setContentIntent(pendingIntent);
                            // Oreo stuff
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // The channel is created on every message; Android treats creating
                                // an existing channel with the same values as a no-op.
                                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
                                notificationChannel.enableLights(true);
                                notificationChannel.setLightColor(Color.RED);
                                notificationChannel.enableVibration(true);
                                // Vibration patterns alternate wait and buzz durations in
                                // milliseconds, so this waits 100, buzzes 200, waits 300, and so
                                // on.
                                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                                notificationBuilder.setChannelId(CHANNEL_ID);
                                notificationManager.createNotificationChannel(notificationChannel);
                            }
                            // Only the exact type "push_live_start" gets the live icon; a null or
                            // any other type gets the new-episode icon.
                            if(type != null && type.equals("push_live_start")){
                                notificationBuilder.setSmallIcon(R.drawable.push_notification_live);
                            } else {
                                notificationBuilder.setSmallIcon(R.drawable.push_notification_new_episode);
                            }
                            // Android replaces a shown notification that has the same id, so two
                            // pushes with id 5 leave only the later one visible.
                            notificationManager.notify(notificationID, notificationBuilder.build());
                            Log.d(TAG, "Message: " + title);
                        }
                    }
                } catch (NumberFormatException e) {
                    Log.d(TAG, "Message: DATA conversion error");
                } catch (JSONException e) {
                    Log.d(TAG, "Message: Wrong DATA json error");
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i(TAG, "FCM Registration Token received");
        // The token is sent to the server before it is saved locally.
        sendRegistrationToServer(token);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The flag is set to true once the send call returns; the returned ServerResponse is not
        // examined.
        editor.putBoolean("SENT_TOKEN_TO_SERVER", true).apply();
        editor.putString("fcm_token", token).apply();
    }

    /**
     * Persist registration and timezone to the server.
     *
     * @param token The new token.
     */
    private API.ServerResponse sendRegistrationToServer(String token) {
        // This overload always registers with the custom studio.
        return sendRegistrationToServer(token, BuildConfig.CUSTOM_STUDIO_ID);
    }

    /**
     * Builds a flat list of alternating keys and values, for example "device[token]", token,
     * "device[platform]", "android". A studioId of 0 leaves out the device[studioId] pair. The
     * time zone is the device's default zone id, and both push settings mirror the single
     * settings_push preference as "1" or "0". The list is turned into an array for
     * API.sendPostRequest.
     */
    private API.ServerResponse sendRegistrationToServer(String token, int studioId) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isPushOn = sharedPref.getBoolean("settings_push", true);
        List<String> params = new ArrayList<String>();
        params.add("device[token]");
        params.add(token);
        params.add("device[platform]");
        params.add("android");
        if (studioId != 0) {  // CUSTOM STUDIO
            params.add("device[studioId]");
            params.add(String.valueOf(studioId));
        }
        params.add("settings[timezone]");
        params.add(TimeZone.getDefault().getID());
        params.add("settings[isOnAirPushOn]");
        params.add(String.valueOf(isPushOn ? 1 : 0));
        params.add("settings[isSubscriptionUpdatesPushOn]");
        params.add(String.valueOf(isPushOn ? 1 : 0));
        return API.sendPostRequest(API.Query.POST_REGISTRATE_DEVICE, params.toArray(new String[params.size()]));
    }
}
