// Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm), which no registry
// serves. There is no GCM server here: the registration id is made on the device and kept, and a
// push message is a com.google.android.c2dm.intent.RECEIVE broadcast sent by a test or host.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String PREFS = "com.google.android.gms.gcm";
    private static final String KEY_REG_ID = "regId";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    /**
     * Every instance reads the same preferences, so a new one per call keeps nothing stale.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * Gives this app's registration id, made on the first call and the same on every later call.
     */
    public String register(String... senderIds) throws IOException {
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String regId = prefs.getString(KEY_REG_ID, null);
            if (regId == null) {
                regId = "stub-" + UUID.randomUUID();
                prefs.edit().putString(KEY_REG_ID, regId).commit();
            }
            return regId;
        }
    }

    /**
     * The message's "message_type" extra, or "gcm" for a plain message that has none.
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : "gcm";
    }
}
