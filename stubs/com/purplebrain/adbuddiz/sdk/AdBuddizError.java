// Stand-in for the AdBuddiz SDK's error type, which no registry serves. Its one value is the
// failure the stand-in AdBuddiz always reports.
package com.purplebrain.adbuddiz.sdk;

public enum AdBuddizError {
    NO_AD_NETWORK
}
