/*
 * Stand-in for the Tencent ad SDK, which no registry serves: not the real SDK. On loadAD the banner
 * shows a solid green strip of its size's height; with no network connection it has no ad.
 */
package com.qq.e.ads.banner;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

public class BannerView extends FrameLayout {
    private final ADSize mSize;
    private AbstractBannerADListener mListener;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
        mSize = size;
    }

    /** Not used: the stand-in shows the same placeholder for good. */
    public void setRefresh(int seconds) {
    }

    public void setADListener(AbstractBannerADListener listener) {
        mListener = listener;
    }

    public void loadAD() {
        AdError error = AdError.offline(getContext());
        if (error != null) {
            mListener.onNoAD(error);
            return;
        }
        View ad = new View(getContext());
        ad.setBackgroundColor(0xFF43A047);
        removeAllViews();
        addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (mSize.mHeightDp * getResources().getDisplayMetrics().density)));
        mListener.onADReceiv();
    }
}
