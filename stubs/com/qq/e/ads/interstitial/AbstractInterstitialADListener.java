/*
 * Stand-in for the Tencent ad SDK, which no registry serves: not the real SDK. The interstitial's
 * callbacks.
 */
package com.qq.e.ads.interstitial;

import com.qq.e.comm.util.AdError;

public abstract class AbstractInterstitialADListener {
    public abstract void onNoAD(AdError error);
    public abstract void onADReceive();
    public abstract void onADClicked();
    public abstract void onADClosed();
}
