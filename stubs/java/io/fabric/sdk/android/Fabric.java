// Stand-in for the Fabric SDK entry point of the crash-report service, which no registry serves:
// a no-op. with() only returns a holder; nothing is started and nothing is sent.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric instance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        return instance;
    }
}
