/*
 * Builds and posts the service's media-style foreground notification, whose play-or-pause and stop
 * buttons are PendingIntents that deliver ExoPlayerService actions back to onStartCommand.
 * startNotify reads the current status, title and session token from the service each time, and
 * its argument is not read. The button icon and action flip between play and pause according to
 * that status. initActivityIntent supplies the tap target that reopens MainActivity and posts the
 * first notification, and cancelNotify removes it by leaving the foreground.
 */
package net.elbenia.sermonnet.exo_service.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import net.elbenia.sermonnet.BuildConfig;
import net.elbenia.sermonnet.MainActivity;
import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.exo_service.interfaces.IPlayerService;
import net.elbenia.sermonnet.exo_service.utils.ExoUtils;

public class PlayerNotificationManager
{
    private IPlayerService mService;
    private NotificationManager mNotificationManager;
    private String mAppname;
    private String channelId;
    private String channelName;
    private PendingIntent activityIntent;
    /**
     * One id for the single notification, so each post replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 555;

    /**
     * Extra set to true on the launch intent so the activity can tell it was opened from this
     * notification.
     */
    public static String EXTRA_FROM_MEDIA_NOTIFICATION= "net.elbenia.sermonnet.exo_service.impl.extra.EXTRA_FROM_MEDIA_NOTIFICATION";
    // Notification action request codes
    private static final int REQUEST_CODE_PAUSE = 1;
    private static final int REQUEST_CODE_PLAY = 2;
    private static final int REQUEST_CODE_STOP = 3;

    /**
     * Constructor
     *
     * @param service Service
     */
    public PlayerNotificationManager(IPlayerService service) {

        mService = service;
        // The service must already have resources and a context, since the constructor runs from
        // its onCreate.
        mAppname = mService.getResources().getString(R.string.app_name);

        mNotificationManager = (NotificationManager) mService.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);


        // The channel's id and name both come from the build configuration.
        channelId = BuildConfig.CUSTOM_STUDIO_CONFIG;
        channelName = channelId;

    }

    public void initActivityIntent(Bundle bundle)
    {
        Intent launchIntent = new Intent(mService.getContext(), MainActivity.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        // The bundle's extras are copied onto the launch intent; FLAG_UPDATE_CURRENT below
        // replaces the extras of an existing matching PendingIntent with these.
        launchIntent.putExtras(bundle);
        launchIntent.putExtra(EXTRA_FROM_MEDIA_NOTIFICATION, true);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        activityIntent = PendingIntent.getActivity(mService.getContext(),
                0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Posts the notification at once so it carries the new tap target.
        startNotify(null);
    }

    private PendingIntent createAction(String action, int requestCode)
    {
        Intent intent = new Intent(mService.getContext(), ExoPlayerService.class);
        intent.setAction(action);
        // Each action has its own request code, so the three service PendingIntents stay separate.
        return PendingIntent.getService(mService.getContext(), requestCode, intent, 0);
    }



    public void startNotify(String playbackStatus)
    {
        PendingIntent playPauseAction = getPlayPauseAction();
        PendingIntent stopAction = createAction(ExoPlayerService.ACTION_STOP,REQUEST_CODE_STOP);
        // A paused or ended player shows the play icon and any other status shows the pause icon,
        // matching the action chosen in getPlayPauseAction.
        int icon = mService.getPlaybackStatus().equals(ExoUtils.PAUSED) || mService.getPlaybackStatus().equals(ExoUtils.ENDED) ? R.drawable.ic_play_arrow_white_24dp : R.drawable.ic_pause_white_24dp;

        // The old notification is removed before startForeground posts the new one with the same
        // id.
        NotificationManagerCompat.from(mService.getContext()).cancel(NOTIFICATION_ID);

        // The channel id given here is replaced by setChannelId on Android O and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mService.getContext(), Integer.toString(NOTIFICATION_ID))
                .setSmallIcon(R.drawable.push_notification_live)
                .setLargeIcon(BitmapFactory.decodeResource(mService.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(mAppname)
                .setContentText(mService.getVideoTitle())
                .setContentIntent(activityIntent)
                .addAction(icon, "playPause", playPauseAction)
                .addAction(R.drawable.baseline_stop_white_24, "stop", stopAction)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mService.getMediaSession().getSessionToken())
                        .setShowActionsInCompactView(0,1)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(stopAction)
                );

        // Both added actions, at indexes 0 and 1, stay visible in the collapsed view, and the
        // cancel button sends the stop action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(notificationBuilder);
        }

        Notification notification = notificationBuilder.build();
        // Each call also keeps the service in the foreground while the notification is shown.
        mService.startForeground(NOTIFICATION_ID, notification);
    }


    public void cancelNotify() {
        // Passing true also removes the notification.
        mService.stopForeground(true);
    }


    /**
     * Creates Notification Channel. This is required in Android O+ to display notifications.
     */
    private void createNotificationChannel(NotificationCompat.Builder notificationBuilder)
    {
        // Low importance keeps the notification silent, and only-alert-once stops repeated updates
        // from alerting again; re-creating a channel with an existing id does not add a second
        // one.
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel channel =
                new NotificationChannel(channelId, channelName, importance);

        notificationBuilder.setChannelId(channelId);
        notificationBuilder.setOnlyAlertOnce(true);

        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mNotificationManager.createNotificationChannel(channel);
    }

    /**
     * Notification action : Play or Pause intent
     *
     * @return PendingIntent
     */
    private PendingIntent getPlayPauseAction() {

        // Pause is the default, and only a paused or ended status switches to play, so buffering,
        // playing and idle all show pause. When idle, onStartCommand turns that pause into a stop.
        PendingIntent playPauseAction = createAction(ExoPlayerService.ACTION_PAUSE,REQUEST_CODE_PAUSE);

        if(mService.getPlaybackStatus().equals(ExoUtils.PAUSED) || mService.getPlaybackStatus().equals(ExoUtils.ENDED))
        {
            playPauseAction = createAction(ExoPlayerService.ACTION_PLAY,REQUEST_CODE_PLAY);
        }

        return playPauseAction;
    }
}
