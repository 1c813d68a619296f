/*
 * Declares a public class in this package with no fields or methods.
 */
package net.elbenia.sermonnet.utils.chromecast;

public class ChromeCastPlayer_OLD{
}
