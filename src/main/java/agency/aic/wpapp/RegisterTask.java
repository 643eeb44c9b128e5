/*
 * Registers the device for push messages in the background, then posts the registration id and the
 * device's Android ID as a URL-encoded form to serverUrl. The call order is doInBackground, then
 * register, which gets a messaging instance if none was given, registers senderId and sends. Then
 * onPostExecute on the UI thread calls showResult. sent becomes true only after the response
 * stream opens, and it decides whether a toast appears.
 */
package agency.aic.wpapp;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.Toast;

import appcfeenergiescom.wpapp.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

class RegisterTask extends AsyncTask {

    private final String senderId;
    private final String serverUrl;
    private final Context context;
    private String regId = null;
    private boolean silent = false;
    private GoogleCloudMessaging gcm;
    private String androidId = null;
    private boolean sent = false;

    public RegisterTask(String server, String sender, Context context, GoogleCloudMessaging gcm, boolean isSilent) {
        this.serverUrl = server;
        this.senderId = sender;
        this.context = context;
        this.gcm = gcm;
        this.silent = isSilent;
        // The Android ID is read once here and sent as the "u" form field.
        androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String getLocale() {
        // Produces a locale string such as "fr_FR" for the request header.
        return context.getResources().getConfiguration().locale.toString();
    }

    private void sendRegistrationToServer() {
        OutputStream outputStream = null;
        URLConnection con = null;
        String param = null;

        try {
            // With regId "abc" and androidId "9f", the body is "regId=abc&u=9f", with reserved
            // characters percent-encoded. If encoding fails, param stays null and no body is
            // written.
            param = String.format("regId=%s&u=%s", URLEncoder.encode(regId, "UTF-8"), URLEncoder.encode(androidId, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            // If opening fails, con stays null and nothing is sent.
            con = new URL(serverUrl).openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (con != null) {
            // Enabling output makes an HTTP connection send a POST.
            con.setDoOutput(true);
            // The locale header goes on every request; the extra id header is added only when
            // serverUrl contains one particular path.
            con.addRequestProperty("X-WPAPPNINJA-LOCALE", getLocale());
            if (serverUrl.contains("http://cloud.example/me/"))
                con.addRequestProperty("X-WPAPPNINJA-ID", Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));

            String charset = "UTF-8";

            con.setRequestProperty("Accept-Charset", charset);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + charset);

            try {
                // Getting the output stream opens the connection; if it fails, the body is skipped
                // but the response is still requested.
                outputStream = con.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (outputStream != null && param != null) {
                try {
                    outputStream.write(param.getBytes("UTF-8"));
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Reading the response completes the exchange. For HTTP, an error status makes
                // getInputStream throw, so sent stays false.
                con.getInputStream().close();
                sent = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An IOException here is swallowed; onPostExecute then shows no success, as the site was not
     * told.
     */
    protected Void register(Void... params) {
        try {
            // A null instance from the constructor is replaced here, on the background thread.
            if (gcm == null)
                gcm = GoogleCloudMessaging.getInstance(this.context);
            // Registration blocks on the network; if it throws IOException, sending is skipped.
            regId = gcm.register(senderId);
            sendRegistrationToServer();
        } catch (IOException ignored) {

        }
        return null;
    }

    protected void showResult(Void result) {
        // Silent runs show no toast; other runs announce success once the site has the registration.
        if (!silent && sent)
            Toast.makeText(this.context, this.context.getString(R.string.notifications_actives), Toast.LENGTH_SHORT).show();
        super.onPostExecute(result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The result is always null; only sent and silent matter in showResult.
        return register();
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((Void)result);
    }
}
