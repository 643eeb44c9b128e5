/*
 * Started service that registers for push messages and then stops. Registration only happens when
 * Google Play services are present, a project id is stored and push is enabled; it runs a
 * RegisterTask aimed at the stored main URL plus the registration API path.
 */
package agency.aic.wpapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import appcfeenergiescom.wpapp.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class ActivatePush extends Service {

    /**
     * Each setting lives in its own private preferences file named after its key. An absent value
     * yields the empty string, which onCreate treats as not configured.
     */
    private String readStringPref(String key) {

        SharedPreferences prefs = getSharedPreferences(key, Context.MODE_PRIVATE);

        return prefs.getString(key, "");
    }

    private boolean isPlayServicesAvailable() {

        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;

    }

    /**
     * Same file-per-key lookup for ints, but the default is 1, so a pushenabled flag that was
     * never saved counts as enabled.
     */
    private int readIntPref(String key) {

        SharedPreferences prefs = getSharedPreferences(key, Context.MODE_PRIVATE);

        return prefs.getInt(key, 1);
    }

    /**
     * Returning null makes the service start-only; nothing can bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        if (isPlayServicesAvailable()) {

            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
            String projectId = readStringPref("projectid");

            if (!projectId.equals("")) {
                String mainUrl = readStringPref("mainUrl");

                if (readIntPref("pushenabled") == 1) {

                    // The URL is mainUrl followed by the api_url_register string, so an empty
                    // mainUrl leaves only that path.
                    RegisterTask task = new RegisterTask(mainUrl + getString(R.string.api_url_register), projectId, getApplicationContext(), gcm, true);
                    task.execute();
                }

            }

        }

        // The task runs on its own; the service has nothing left to do.
        stopSelf();

    }

}
