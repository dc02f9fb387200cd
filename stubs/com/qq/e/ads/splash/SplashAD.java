/*
 * Stand-in for the Tencent ad SDK, which no registry serves: not the real SDK. The splash ad is a
 * solid blue view put in the container at once; it counts down for three seconds, then is dismissed.
 * With no network connection it has no ad.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    private static final long SHOW_MS = 3000;
    private static final long TICK_MS = 1000;

    public SplashAD(Activity activity, ViewGroup container, View skipContainer, String appId, String posId,
                    final SplashADListener listener, int fetchDelay) {
        AdError error = AdError.offline(activity);
        if (error != null) {
            listener.onNoAD(error);
            return;
        }
        View ad = new View(activity);
        ad.setBackgroundColor(0xFF1E88E5);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onADClicked();
            }
        });
        container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onADPresent();
        listener.onADExposure();

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            private long mLeft = SHOW_MS;

            @Override
            public void run() {
                if (mLeft > 0) {
                    listener.onADTick(mLeft);
                    mLeft -= TICK_MS;
                    handler.postDelayed(this, TICK_MS);
                } else {
                    listener.onADDismissed();
                }
            }
        });
    }
}
