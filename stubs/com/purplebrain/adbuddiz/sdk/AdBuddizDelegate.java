// Stand-in for the AdBuddiz SDK's delegate interface, which no registry serves: the callbacks
// StartActivity implements.
package com.purplebrain.adbuddiz.sdk;

public interface AdBuddizDelegate {

    void didCacheAd();

    void didShowAd();

    void didFailToShowAd(AdBuddizError error);

    void didClick();

    void didHideAd();
}
