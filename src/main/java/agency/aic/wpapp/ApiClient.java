/*
 * Loads a JSON document from a URL and keeps the last body of each URL in PreferenceStore, under a
 * key derived from the URL. loadJson reads the cached copy first. It goes to the network only when
 * the cache counts as expired or holds no non-empty "data" array, and only if a network is up.
 * Redirects are resolved by hand and the body is cached. In demo mode (empty site string) a server
 * version header can raise the "needupdate" flag that UpdateDialog reads. The parsed result is
 * kept in a static field shared by all instances.
 */
package agency.aic.wpapp;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import appcfeenergiescom.wpapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class ApiClient {
    private final Activity activity;

    /**
     * Static, so it is shared by every ApiClient. After a parse failure, loadJson returns whatever
     * any instance last parsed, or null if none has parsed anything yet.
     */
    private static JSONObject lastResult = null;

    public ApiClient(Activity activity) {
        this.activity = activity;
    }

    private String getLocale() {
        return activity.getResources().getConfiguration().locale.toString();
    }

    private static String toCacheKey(String url) {
        // URL "protocol://path" -> "protocol_path"
        return url.replace("://", "_").replace(".", "_").replace("/", "_").replace("_bycat_0", "_recent").replace("!", "_");
    }

    private boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public JSONObject loadJson(String address) {
        boolean hasCachedData = true;
        String requestUrl = (address + "/").replace("//", "/").replace(":/", "://");
        PreferenceStore preferenceStore = new PreferenceStore(activity);
        String json = preferenceStore.loadString(toCacheKey(requestUrl));
        // getCacheVersion returns 0 for every key, so cacheExpired is always true here and the
        // network is tried whenever one is available.
        boolean cacheExpired = preferenceStore.getCacheVersion(toCacheKey(requestUrl)).intValue() < 1;
        try {
            // An empty cache string, a body with no "data" array and an empty array all count as
            // having no cached data.
            if (new JSONObject(json).getJSONArray("data").length() <= 0) {
                hasCachedData = false;
            }
        } catch (JSONException ignored) {
            hasCachedData = false;
        }
        // Without a network, the cached string is used even when it is expired or empty.
        if ((cacheExpired || !hasCachedData) && isNetworkAvailable()) {
            StringBuilder sb = new StringBuilder();
            HttpURLConnection httpURLConnection = null;
            URL url = null;
            // Redirects are followed by hand
            while (true) {
                try {
                    url = new URL(requestUrl);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                try {
                    if (url != null) {
                        httpURLConnection = (HttpURLConnection) url.openConnection();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (httpURLConnection != null) {
                    httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 5.1.1; Android Lolipop Build/XXXXX) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19");
                }
                if (httpURLConnection != null) {
                    httpURLConnection.setConnectTimeout(15000);
                }

                if (httpURLConnection != null) {
                    httpURLConnection.setReadTimeout(15000);
                }

                if (httpURLConnection != null) {
                    httpURLConnection.setInstanceFollowRedirects(false);
                }
                // An empty site string marks demo mode, which the server is told through this
                // header.
                if (activity.getString(R.string.site).equals("") && httpURLConnection != null) {
                    httpURLConnection.addRequestProperty("X-WPAPPNINJA-DEMO", "1");
                }
                if (httpURLConnection != null) {
                    httpURLConnection.addRequestProperty("X-WPAPPNINJA-LOCALE", getLocale());
                }
                if (httpURLConnection == null) {
                    break;
                }
                try {
                    // getResponseCode sends the request. A 301 or 302 resolves Location against
                    // the current URL, so relative targets also work, and the loop repeats with a
                    // new connection. Any other code ends the loop.
                    switch (httpURLConnection.getResponseCode()) {
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP: {
                            String location = httpURLConnection.getHeaderField("Location");
                            URL baseUrl = new URL(requestUrl);
                            requestUrl = new URL(baseUrl, location).toExternalForm();
                            httpURLConnection.disconnect();
                            continue;
                        }
                        default:
                            break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            if (httpURLConnection != null) {
                try {
                    // Any final status other than 200 returns null and leaves both the cache and
                    // lastResult untouched.
                    if (httpURLConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        httpURLConnection.disconnect();
                        return null;
                    }
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()), 8192);
                    while (true) {
                        String line = bufferedReader.readLine();
                        if (line == null) {
                            break;
                        }
                        // readLine strips line ends, so each line gets "\n" back.
                        sb.append(line).append("\n");
                    }
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    httpURLConnection.disconnect();
                    return null;
                }
                // The version check runs only in demo mode and not for the category URL. The flag
                // is raised only when the stored and server versions are both non-empty and
                // differ. The new version is stored so that the same header does not flag again.
                if (activity.getString(R.string.site).equals("") && !requestUrl.equals(preferenceStore.loadString("mainUrl") + activity.getString(R.string.api_url_category))) {
                    // Flag an update when the server reports another app version
                    String serverVersion = httpURLConnection.getHeaderField("X-WPAPPNINJA-VERSION");
                    if (serverVersion != null && !serverVersion.equals(preferenceStore.loadString("version_app")) && !serverVersion.equals("") && !preferenceStore.loadString("version_app").equals("")) {
                        preferenceStore.saveString("needupdate", "1");
                        preferenceStore.saveString("version_app", serverVersion);
                    }
                }
                httpURLConnection.disconnect();
            }
            json = sb.toString();
            // Stored under the key of the URL reached after any redirects, with a fresh timestamp
            // from saveString.
            preferenceStore.saveString(toCacheKey(requestUrl), json);
        }
        // Cached copy is used; fall back to an empty list when nothing is cached
        else if (json.equals("")) {
            json = "{\"data\":[]}";
        }
        // On a parse error the previous result is returned
        try {
            lastResult = new JSONObject(json);
        } catch (JSONException ignored) {
        }
        return lastResult;
    }
}
