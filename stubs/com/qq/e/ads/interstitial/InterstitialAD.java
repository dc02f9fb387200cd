/*
 * Stand-in for the Tencent ad SDK, which no registry serves: not the real SDK. The interstitial is a
 * solid orange view in a Dialog; with no network connection it has no ad.
 */
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class InterstitialAD {
    private final Activity mActivity;
    private AbstractInterstitialADListener mListener;

    public InterstitialAD(Activity activity, String appId, String posId) {
        mActivity = activity;
    }

    public void setADListener(AbstractInterstitialADListener listener) {
        mListener = listener;
    }

    public void loadAD() {
        AdError error = AdError.offline(mActivity);
        if (error != null) {
            mListener.onNoAD(error);
            return;
        }
        mListener.onADReceive();
    }

    public void showAsPopupWindow() {
        float density = mActivity.getResources().getDisplayMetrics().density;
        View ad = new View(mActivity);
        ad.setBackgroundColor(0xFFFB8C00);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onADClicked();
            }
        });
        Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(ad, new ViewGroup.LayoutParams((int) (300 * density), (int) (250 * density)));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                mListener.onADClosed();
            }
        });
        dialog.show();
    }
}
