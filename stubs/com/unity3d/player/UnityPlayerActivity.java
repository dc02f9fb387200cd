/*
 * Stand-in for the Unity game, not Unity itself: a plain dark view for the game, and the game's
 * calls into AdInstanceImpl (a banner at the bottom, the recurring interstitial, pause and resume).
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.pelmedex.AdInstanceImpl;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(0xFF1A237E);
        FrameLayout bannerContainer = new FrameLayout(this);
        frameLayout.addView(bannerContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(frameLayout);

        AdInstanceImpl.addBannerView(this, bannerContainer);
        AdInstanceImpl.showIntAd(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdInstanceImpl.activityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdInstanceImpl.activityPause(this);
    }
}
