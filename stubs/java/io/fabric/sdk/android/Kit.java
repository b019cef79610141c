// Stand-in for Fabric's Kit (the discontinued Fabric SDK): a plug-in passed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
