package agency.aic.wpapp;

import android.content.Context;

/**
 * Posts the registration id and ANDROID_ID to the site's unregister URL, the same request
 * RegisterTask sends to the register URL, so the site forgets this device.
 */
class UnregisterPushTask extends RegisterTask {

    public UnregisterPushTask(String server, Context context) {
        super(server, context.getSharedPreferences("projectid", Context.MODE_PRIVATE).getString("projectid", ""), context, null, true);
    }
}
