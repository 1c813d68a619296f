// Stand-in for the Google Cast SDK's CastContext (play-services-cast-framework), which needs the
// Google Play services app. It only names the MediaRouter routes that count as Cast devices.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;

public class CastContext {
    private static CastContext instance;
    private final Context context;
    private final MediaRouteSelector selector = new MediaRouteSelector.Builder()
            .addControlCategory("com.google.android.gms.cast.CATEGORY_CAST").build();

    private CastContext(Context context) {
        this.context = context;
    }

    public static CastContext getSharedInstance(Context context) {
        // No main-thread check; the Cast SDK's throws off it.
        if (instance == null) {
            instance = new CastContext(context.getApplicationContext());
        }
        return instance;
    }

    // Routes of Cast devices carry this control category.
    public MediaRouteSelector getMergedSelector() {
        return selector;
    }

    // Used by the CastPlayer stand-in to build its player and watch the routes.
    public Context getContext() {
        return context;
    }
}
