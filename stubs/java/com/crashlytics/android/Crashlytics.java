// Stand-in for the Crashlytics crash-report service, which no registry serves: a no-op kit.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public Crashlytics() {
    }
}
