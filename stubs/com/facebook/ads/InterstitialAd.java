// Stand-in for the Facebook Audience Network SDK, an ad service; see README.md.
package com.facebook.ads;

import android.app.AlertDialog;
import android.content.Context;

import java.util.EnumSet;

public class InterstitialAd implements Ad {
    private final Context context;
    private InterstitialAdListener listener;
    private boolean loaded, destroyed;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    /**
     * Unlike the SDK, nothing is fetched for the placement: the listener hears success or
     * AdSettings.loadError on the main looper.
     */
    public void loadAd(InterstitialAdLoadConfigBuilder config) {
        listener = config.listener;
        AdSettings.answerLoad(this, listener, () -> loaded = !destroyed);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    // A plain full-screen dialog stands for the ad; closing it dismisses the ad, which is used up.
    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        new AlertDialog.Builder(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen).setMessage("Advertisement")
                .setOnDismissListener(dialog -> listener.onInterstitialDismissed(this)).show();
        listener.onInterstitialDisplayed(this);
        return true;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }

    public class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener listener;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The flags are ignored here.
         */
        public InterstitialAdLoadConfigBuilder withCacheFlags(EnumSet<CacheFlag> cacheFlags) {
            return this;
        }

        public InterstitialAdLoadConfigBuilder build() {
            return this;
        }
    }
}
