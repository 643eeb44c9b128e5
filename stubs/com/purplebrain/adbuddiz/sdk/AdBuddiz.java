// Stand-in for the AdBuddiz SDK, which no registry serves. There is no ad network here: nothing is
// cached, and showAd tells the delegate didFailToShowAd, on the main thread.
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class AdBuddiz {

    private static String publisherKey;
    private static AdBuddizDelegate delegate;

    private AdBuddiz() {
    }

    public static void setPublisherKey(String key) {
        publisherKey = key;
    }

    public static void setDelegate(AdBuddizDelegate adBuddizDelegate) {
        delegate = adBuddizDelegate;
    }

    public static void cacheAds(Activity activity) {
    }

    public static void showAd(Activity activity) {
        final AdBuddizDelegate current = delegate;
        if (current != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    current.didFailToShowAd(AdBuddizError.NO_AD_NETWORK);
                }
            });
        }
    }
}
