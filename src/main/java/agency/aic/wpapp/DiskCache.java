/*
 * Maps each cache key to a file in the app's cache directory, named by the key's hashCode; the
 * directory is created if it is absent.
 */
package agency.aic.wpapp;

import android.content.Context;

import java.io.File;

class DiskCache {
    private final File cacheDir;

    public DiskCache(Context context) {
        cacheDir = context.getCacheDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public File fileFor(String key) {
        return new File(cacheDir, String.valueOf(key.hashCode()));
    }
}
