// Stand-in for the Facebook Audience Network SDK, an ad service; see README.md.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

// A blank view of the banner's height.
public class AdView extends View implements Ad {
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (adSize.height * context.getResources().getDisplayMetrics().density)));
    }

    public AdViewLoadConfig buildLoadAdConfig() {
        return new AdViewLoadConfig();
    }

    /**
     * Unlike the SDK, nothing is fetched: the listener hears success or AdSettings.loadError on
     * the main looper.
     */
    public void loadAd(AdViewLoadConfig config) {
        AdSettings.answerLoad(this, config.listener, () -> {
        });
    }

    public void destroy() {
        destroyed = true;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    public class AdViewLoadConfig {
        private AdListener listener;

        public AdViewLoadConfig withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdViewLoadConfig build() {
            return this;
        }
    }
}
