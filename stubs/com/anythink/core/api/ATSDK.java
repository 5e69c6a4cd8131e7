// Stand-in for the TopOn (AnyThink) ad SDK's entry point: records that it was set up.
package com.anythink.core.api;

import android.content.Context;
import android.util.Log;

public class ATSDK {
    public static final String TAG = "ATSDK";

    public static void init(Context context, String appId, String appKey) {
        Log.i(TAG, "init " + appId);
    }

    public static void integrationChecking(Context context) {
        Log.i(TAG, "integrationChecking");
    }

    public static void setNetworkLogDebug(boolean debug) {
        Log.i(TAG, "setNetworkLogDebug " + debug);
    }
}
