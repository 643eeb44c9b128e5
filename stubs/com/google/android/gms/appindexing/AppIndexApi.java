// Stand-in for Google Play services' app indexing AppIndexApi (play-services-appindexing), which
// no registry serves. Nothing is sent anywhere: it only keeps the action last started.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndexApi {

    private Action currentAction;

    AppIndexApi() {
    }

    public synchronized void start(GoogleApiClient apiClient, Action action) {
        currentAction = action;
    }

    public synchronized void end(GoogleApiClient apiClient, Action action) {
        currentAction = null;
    }

    /** The action started and not yet ended, or null. */
    public synchronized Action currentAction() {
        return currentAction;
    }
}
