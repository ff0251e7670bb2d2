// Stand-in for the Facebook Audience Network SDK, an ad service; see README.md.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

public class AdSettings {
    // Set by a test to make loads fail with this message.
    public static String loadError;

    public static void addTestDevice(String deviceId) {
    }

    static void answerLoad(Ad ad, AdListener listener, Runnable onLoaded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loadError != null) {
                listener.onError(ad, new AdError(loadError));
            } else {
                onLoaded.run();
                listener.onAdLoaded(ad);
            }
        });
    }
}
