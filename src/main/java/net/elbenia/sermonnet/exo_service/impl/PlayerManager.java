/*
 * Gives app code one shared entry point for binding to ExoPlayerService and forwarding playback
 * calls to it. bind starts the binding; when the connection arrives, the service is stored in a
 * static field, marked bound, and given the stored state listener and notification bundle. Every
 * playback call checks serviceBound first, so calls made before the connection or after unbind are
 * silently dropped.
 */
package net.elbenia.sermonnet.exo_service.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import net.elbenia.sermonnet.exo_service.interfaces.IPlayerService;
import net.elbenia.sermonnet.exo_service.interfaces.SimplePlayerStateCallback;

public class PlayerManager
{
    private static PlayerManager instance;
    private static IPlayerService service;
    private Context context;
    private Bundle mNotificationBundle;

    private PlayerManager(Context cx)
    {
        context = cx;
        serviceBound = false;
    }

    /**
     * Keeps the context from the first call; later calls return the same instance and their
     * context is not used.
     */
    public static PlayerManager with(Context cx)
    {
        if (instance == null)
        {
            instance = new PlayerManager(cx);
        }

        return instance;
    }

    public static IPlayerService getService()
    {
        return service;
    }

    public void playOrPause(String url, String title, int start, int end)
    {
        // Like play and pause, only a bound service is called; the static one may be unset or stale.
        if (serviceBound)
        {
            service.playOrPause(url, title,start, end);
        }

    }

    public boolean isPlaying()
    {
        // False while unbound, so callers need not check the binding first.
        return serviceBound && service.isPlaying();

    }

    public boolean isServiceBound()
    {
        return serviceBound;
    }

    // Binding to Service
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Because we have bound to an explicit
            // service, we can cast it to our Binder class and get the service

            ExoPlayerService.PlayerBinder binder = (ExoPlayerService.PlayerBinder) iBinder;
            // The service reference is static and stays set after unbinding; only serviceBound
            // tells whether it may be used.
            service = binder.getService();
            serviceBound = true;

            // A listener or bundle given before the connection is applied here, once the service
            // exists.
            service.setPlayerStateListener(listener);
            service.setNotificationBundle (mNotificationBundle);
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    private boolean serviceBound;

    public void bind(Bundle bundle)
    {
        mNotificationBundle = bundle;
        Intent intent = new Intent(context, ExoPlayerService.class);
        // Binding is asynchronous: calls made right after this are ignored until
        // onServiceConnected sets serviceBound.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbind()
    {
        if (serviceBound)
        {
            context.unbindService(serviceConnection);
            serviceBound = false;
        }
        // The listener is cleared even when not bound, so a later bind will not attach the old
        // one.
        listener = null;
    }

    public void play(String url, String title, int start, int end)
    {
        if (serviceBound)
        {
            service.play(url, title,start, end);
        }
    }

    public  void  pause()
    {
        if (serviceBound)
        {
            service.pause();
        }
    }

    private SimplePlayerStateCallback listener;
    public void setPlayerStateListener(SimplePlayerStateCallback listeners)
    {
        listener = listeners;
        // If not yet bound, the listener is applied when the connection arrives.
        if (serviceBound)
        service.setPlayerStateListener(listener);
    }

    public boolean isVideoPlaying(String url)
    {
        // True whenever the service has this URL loaded, whether it is playing, paused or ended.
        return serviceBound && service.getCurrentUrl() != null && service.getCurrentUrl().equals(url);
    }
}
