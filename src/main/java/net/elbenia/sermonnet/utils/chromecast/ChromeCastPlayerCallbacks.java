/*
 * Receives ChromeCastPlayer events: the polled position in milliseconds, the selected device name,
 * and the end of the session.
 */
package net.elbenia.sermonnet.utils.chromecast;

public interface ChromeCastPlayerCallbacks {
    void onSeekBarChangeChromeCast(long millis);
    void onRouteSelected(String deviceName);
    void onCastStop();
}
