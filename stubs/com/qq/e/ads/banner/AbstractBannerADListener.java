/*
 * Stand-in for the Tencent ad SDK, which no registry serves: not the real SDK. The banner's callbacks.
 */
package com.qq.e.ads.banner;

import com.qq.e.comm.util.AdError;

public abstract class AbstractBannerADListener {
    public abstract void onNoAD(AdError error);
    public abstract void onADReceiv();
}
