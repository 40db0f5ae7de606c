// Stand-in for the Facebook SDK's entry point: there is no Facebook service here to set up.
package com.facebook;

import android.content.Context;

/**
 * sdkInitialize does nothing here, unlike the SDK's, which sets the SDK up.
 */
public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
