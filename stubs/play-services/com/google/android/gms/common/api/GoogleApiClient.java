/*
 * Stand-in for Google Play services (not the real client): the Android host here has no Play
 * services app. It does the called work on the platform, or answers success.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    private final Context mContext;
    private boolean mConnected;

    private GoogleApiClient(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public ConnectionResult blockingConnect() {
        mConnected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void disconnect() {
        mConnected = false;
    }

    public static class Builder {
        private final Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext);
        }
    }
}
