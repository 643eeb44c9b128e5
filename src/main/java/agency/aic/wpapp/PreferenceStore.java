/*
 * Stores values in SharedPreferences, giving each key its own preferences file named after the
 * key. The value sits under the key itself, with companion entries "_timestamp", "_count" and
 * "_seq_i". saveString and the array savers stamp the write time, and expire zeroes that stamp.
 * Writes use apply, so they reach disk asynchronously.
 */
package agency.aic.wpapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class PreferenceStore {
    private final Activity activity;

    public PreferenceStore(Activity activity) {
        this.activity = activity;
    }

    private boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * The timestamp is zeroed only while a network is up.
     */
    public void expire(String key) {
        if (isNetworkAvailable()) {
            SharedPreferences.Editor edit = activity.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
            edit.putLong(key + "_timestamp", 0);
            edit.apply();
        }
    }

    /**
     * Unlike the other savers, this writes no timestamp.
     */
    public void saveInt(String key, Integer value) {
        SharedPreferences.Editor edit = activity.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public void saveString(String key, String value) {
        SharedPreferences.Editor edit = activity.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
        edit.putLong(key + "_timestamp", System.currentTimeMillis());
        edit.putString(key, value);
        edit.apply();
    }

    /**
     * Example: saving {4, 7} under "k" writes k_count=2, k_seq_0=4 and k_seq_1=7 in file "k".
     * Entries from a longer earlier array remain but are no longer read.
     */
    public void saveIntArray(String key, int[] values) {
        SharedPreferences.Editor edit = activity.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
        edit.putInt(key + "_count", values.length);
        edit.putLong(key + "_timestamp", System.currentTimeMillis());
        int i = 0;
        for (int value : values) {
            edit.putInt(key + "_seq_" + i, value);
            i++;
        }
        edit.apply();
    }

    public void saveStringArray(String key, String[] values) {
        SharedPreferences.Editor edit = activity.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
        edit.putInt(key + "_count", values.length);
        edit.putLong(key + "_timestamp", System.currentTimeMillis());
        int i = 0;
        for (String value : values) {
            edit.putString(key + "_seq_" + i, value);
            i++;
        }
        edit.apply();
    }

    /**
     * A key that was never saved has count 0 and gives an empty array.
     */
    public int[] loadIntArray(String key) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
        int count = sharedPreferences.getInt(key + "_count", 0);
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = sharedPreferences.getInt(key + "_seq_" + i, 0);
        }
        return values;
    }

    public String[] loadStringArray(String key) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
        int count = sharedPreferences.getInt(key + "_count", 0);
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            values[i] = sharedPreferences.getString(key + "_seq_" + i, "");
        }
        return values;
    }

    public Integer loadInt(String key) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(key, Context.MODE_PRIVATE);
        // These three switches default to 0 (off); every other int key defaults to 1.
        return (key.equals("NIGHTMODE") || key.equals("vibreur") || key.equals("webview")) ? Integer.valueOf(sharedPreferences.getInt(key, 0)) : Integer.valueOf(sharedPreferences.getInt(key, 1));
    }

    /**
     * Returns the empty string when nothing has been saved.
     */
    public String loadString(String key) {
        return activity.getSharedPreferences(key, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Returns 0 whatever the key.
     */
    public Integer getCacheVersion(String key) {
        return 0;
    }
}
