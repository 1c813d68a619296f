/*
 * Supplies the item to cast; ChromeCastPlayer asks for it each time it loads media.
 */
package net.elbenia.sermonnet.utils.chromecast;

public interface CastInfoProvider {
    CastInfo getCurrentCastInfo();
}
