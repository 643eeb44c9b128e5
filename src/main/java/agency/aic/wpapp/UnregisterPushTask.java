package agency.aic.wpapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Posts the registration id and ANDROID_ID to serverUrl as a form body, the same request
 * RegisterTask sends, so the site forgets this device.
 */
class UnregisterPushTask extends AsyncTask {

    private final String serverUrl;
    private final Context context;
    private String regId = null;
    private String androidId = null;

    public UnregisterPushTask(String server, Context context) {
        this.serverUrl = server;
        this.context = context;
        androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String getLocale() {
        return context.getResources().getConfiguration().locale.toString();
    }

    private void sendUnregistrationToServer() {
        OutputStream outputStream = null;
        URLConnection con = null;
        String param = null;

        try {
            param = String.format("regId=%s&u=%s", URLEncoder.encode(regId, "UTF-8"), URLEncoder.encode(androidId, "UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        try {
            con = new URL(serverUrl).openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (con != null) {
            con.setDoOutput(true);
            con.addRequestProperty("X-WPAPPNINJA-LOCALE", getLocale());
            if (serverUrl.contains("http://cloud.example/me/"))
                con.addRequestProperty("X-WPAPPNINJA-ID", Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));

            String contentType = "UTF-8";

            con.setRequestProperty("Accept-Charset", contentType);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + contentType);

            try {
                outputStream = con.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (outputStream != null && param != null) {
                try {
                    outputStream.write(param.getBytes("UTF-8"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                con.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The registration id is the one GCM gives for the stored project id, as in RegisterTask.
     */
    protected Void unregister() {
        try {
            SharedPreferences prefs = context.getSharedPreferences("projectid", Context.MODE_PRIVATE);
            regId = GoogleCloudMessaging.getInstance(this.context).register(prefs.getString("projectid", ""));
            sendUnregistrationToServer();
        } catch (IOException ignored) {

        }
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return unregister();
    }
}
