// Stand-in for the AdBuddiz SDK's ad activity, which no registry serves. The manifest declares it;
// the stand-in AdBuddiz never starts it.
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;

public class AdBuddizActivity extends Activity {
}
