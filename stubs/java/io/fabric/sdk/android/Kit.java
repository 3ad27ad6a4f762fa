// Stand-in for the Fabric SDK's kit type (the crash-report service's plug-in base class), which no
// registry serves: an empty base class so Fabric.with(Context, Kit...) can take the crash kit.
package io.fabric.sdk.android;

public abstract class Kit {
}
