// Stand-in for Google Maps' UiSettings (play-services-maps).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }
}
