/*
 * Drives UnityPlayerActivity, whose onCreate adds a banner and starts the interstitial through
 * AdInstanceImpl and whose onResume and onPause pass on to it. Time moves only when idle() runs
 * the main looper forward. Each timing check therefore brackets the expected moment: MARGIN before
 * it nothing has happened, and MARGIN after it the event has. Interstitials are seen as the latest
 * Dialog, and load failures as log lines under the AdInstanceImpl tag.
 */
package com.pelmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.ads.banner.BannerView;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** The game's calls into AdInstanceImpl, made by the UnityPlayerActivity stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InGameAdsTest {

    /**
     * Stored as the interstitial's close delay; each interstitial is expected this many
     * milliseconds after the game resumes or the previous one closes.
     */
    private static final int DELAY = 5000;
    /** Showing and closing windows moves Robolectric's clock on by a few frames. */
    private static final int MARGIN = 100;

    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    /** Stores the delay as fetchAdConfig does, checked just now so that no download starts. */
    private static void storeAdConfig() {
        // A check time of now keeps fetchAdConfig from downloading, so the stored delay is the one
        // in force.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.pelmedex", Context.MODE_PRIVATE).edit()
                .putInt(AdInstanceImpl.INT_CLOSE_DELAY, DELAY)
                .putLong("LastCheckTimestamp", System.currentTimeMillis()).commit();
    }

    private void idle(long millis) {
        looper.idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void gameKeepsOneBannerInItsContainer() {
        UnityPlayerActivity game = Robolectric.setupActivity(UnityPlayerActivity.class);
        ViewGroup content = game.findViewById(android.R.id.content);
        // The content's first child is the game's frame, whose first child is the banner
        // container.
        ViewGroup container = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof BannerView);

        // A second call still leaves one child, so adding a banner does not stack a second one.
        AdInstanceImpl.addBannerView(game, container);
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void interstitialRecursAfterTheStoredDelayWhileTheGameIsResumed() {
        storeAdConfig();
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        idle(DELAY - MARGIN);
        assertNull(ShadowDialog.getLatestDialog());
        idle(2 * MARGIN);
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());

        // The next interstitial is timed from this dismissal, not from when the first one was
        // shown.
        first.dismiss();
        idle(DELAY - MARGIN);
        assertSame(first, ShadowDialog.getLatestDialog());
        idle(2 * MARGIN);
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);

        second.dismiss();
        // Pausing at 2500 ms holds the next interstitial back: 15000 ms of pause show nothing.
        // After resume a full 5000 ms must pass again, not the 2500 ms left over.
        idle(DELAY / 2);
        game.pause();
        idle(DELAY * 3);
        assertSame(second, ShadowDialog.getLatestDialog());
        game.resume();
        idle(DELAY - MARGIN);
        assertSame(second, ShadowDialog.getLatestDialog());
        idle(2 * MARGIN);
        assertNotSame(second, ShadowDialog.getLatestDialog());
    }

    private static long interstitialFailures() {
        // The tests count one such line per failed interstitial load.
        return ShadowLog.getLogsForTag("AdInstanceImpl").stream()
                .filter(log -> log.msg.startsWith("qq LoadInterstitialAd Fail")).count();
    }

    @Test
    public void withNoNetworkTheInterstitialLoadIsTriedOnceMoreAfterThreeSeconds() {
        storeAdConfig();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the ad loads report no ad.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.setupActivity(UnityPlayerActivity.class);
        // The first load fails at the delay, and the single retry comes 3000 ms later, checked
        // within MARGIN on each side. No further retry follows in the next minute.
        idle(DELAY + MARGIN);
        assertEquals(1, interstitialFailures());
        idle(3000 - 2 * MARGIN);
        assertEquals(1, interstitialFailures());
        idle(2 * MARGIN);
        assertEquals(2, interstitialFailures());
        idle(60000);
        assertEquals(2, interstitialFailures());
    }
}
