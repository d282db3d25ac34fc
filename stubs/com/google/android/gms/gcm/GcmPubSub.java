/*
 * Stand-in for Google's GcmPubSub, the push-messaging client of Google Play services,
 * which no reachable registry serves. It subscribes nothing: it logs each call with its
 * token and topic, so that a run shows what reached it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class GcmPubSub {
    private static final String TAG = "GcmPubSub";

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        // Only logs the call. The real GcmPubSub subscribes the token to the topic through Google
        // Play services.
        Log.i(TAG, "subscribe " + registrationToken + " " + topic);
    }

    public void unsubscribe(String registrationToken, String topic) throws IOException {
        Log.i(TAG, "unsubscribe " + registrationToken + " " + topic);
    }
}
