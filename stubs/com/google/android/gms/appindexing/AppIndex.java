// Stand-in for Google Play services' AppIndex (play-services-appindexing), which no registry
// serves. API is a real Api the real GoogleApiClient accepts. GoogleApiClient checks for Google
// Play services before it connects the client, so on a device without them connect reports
// SERVICE_MISSING; the client itself never talks to a remote service.
package com.google.android.gms.appindexing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class AppIndex {

    private static final Api.zzc<AppIndexClient> CLIENT_KEY = new Api.zzc<AppIndexClient>();

    private static final Api.zza<AppIndexClient, Api.ApiOptions.NoOptions> CLIENT_BUILDER =
            new Api.zza<AppIndexClient, Api.ApiOptions.NoOptions>() {
                @Override
                public AppIndexClient zza(Context context, Looper looper, zzf clientSettings, Api.ApiOptions.NoOptions options,
                                          GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                                          GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
                    return new AppIndexClient(looper, connectionCallbacks);
                }
            };

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("AppIndex.API", CLIENT_BUILDER, CLIENT_KEY);

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }

    /**
     * A client with no remote service behind it. GoogleApiClient asks it to connect, from a worker
     * thread, only once Google Play services are found; it then reports the binding and the
     * connection as done, on the client's looper as GoogleApiClient requires.
     */
    static final class AppIndexClient implements Api.zzb {
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
        private volatile boolean connected = false;

        AppIndexClient(Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
            handler = new Handler(looper);
            this.connectionCallbacks = connectionCallbacks;
        }

        @Override
        public void zza(final GoogleApiClient.zza callback) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    connected = true;
                    callback.zza(new ConnectionResult(ConnectionResult.SUCCESS));
                    connectionCallbacks.onConnected(null);
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public void zza(zzp accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean zzmE() {
            return false;
        }

        @Override
        public boolean zznb() {
            return false;
        }

        @Override
        public Intent zznc() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder zzoT() {
            return null;
        }
    }
}
