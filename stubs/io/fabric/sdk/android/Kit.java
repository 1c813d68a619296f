// Stands in for Fabric's Kit: the base of the services handed to Fabric.with.
package io.fabric.sdk.android;

/**
 * Unlike Fabric's Kit, which is generic, this one declares no abstract methods for subclasses to
 * implement.
 */
public abstract class Kit {
}
