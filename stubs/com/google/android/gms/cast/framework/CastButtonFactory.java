// Stand-in for the Google Cast SDK's CastButtonFactory (play-services-cast-framework).
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

public class CastButtonFactory {
    // The button then offers the routes of Cast devices.
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        button.setRouteSelector(CastContext.getSharedInstance(context).getMergedSelector());
    }
}
