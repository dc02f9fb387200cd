/*
 * Stand-in for the Tencent ad SDK, which no registry serves: not the real SDK. An ad error carries a
 * message; offline() is how every stand-in ad tells that it has no ad to give.
 */
package com.qq.e.comm.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AdError {
    private final String mErrorMsg;

    public AdError(String errorMsg) {
        mErrorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    /**
     * Returns an error when the device has no active network connection, and null when it has one.
     */
    public static AdError offline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? null : new AdError("no network connection");
    }
}
