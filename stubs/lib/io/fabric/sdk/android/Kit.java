/*
 * Stand-in for the Fabric SDK (io.fabric.sdk.android), which no registry serves: the base class
 * of the kits handed to Fabric.with. Written from the app's call sites; it holds nothing.
 */
package io.fabric.sdk.android;

/**
 * Declares none of the real Kit's abstract methods.
 */
public abstract class Kit {
}
