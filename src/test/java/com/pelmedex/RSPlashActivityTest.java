/*
 * Launches RSPlashActivity through create, start and resume and checks how the splash screen hands
 * over to the game. launch either grants the three permissions up front or leaves them denied.
 * adContainer finds the view the splash ad goes into. assertGameStartedOnce checks that exactly
 * one UnityPlayerActivity start was recorded and that the splash is finishing.
 */
package com.pelmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RSPlashActivityTest {

    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

    private static RSPlashActivity launch(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            // Granted before setup, so the activity finds them held from its first lifecycle step.
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        return Robolectric.buildActivity(RSPlashActivity.class).setup().get();
    }

    private static ViewGroup adContainer(RSPlashActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static void assertGameStartedOnce(RSPlashActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedActivity consumes the recorded intent, so the null that follows proves
        // there was no second start.
        Intent started = shadow.getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertNull(shadow.getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void splashAdShowsThenStartsTheGameWhenDismissed() {
        RSPlashActivity activity = launch(true);
        // One child means the ad view was put in the container during setup, and the game has not
        // started yet.
        assertEquals(1, adContainer(activity).getChildCount());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // Five seconds covers the splash ad's countdown, which ticks at 0, 1000 and 2000 ms and
        // dismisses at 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertGameStartedOnce(activity);
    }

    @Test
    public void clickOnSplashAdStartsTheGameOnceEvenWhenDismissalFollows() {
        RSPlashActivity activity = launch(true);
        // The click comes before the dismissal at 3000 ms; both lead towards the game, yet only
        // one start may be recorded.
        adContainer(activity).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertGameStartedOnce(activity);
    }

    @Test
    public void withNoNetworkTheGameStartsAtOnce() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        RSPlashActivity activity = launch(true);
        // With no network there is no ad view, and the game is started during setup without any
        // idling.
        assertEquals(0, adContainer(activity).getChildCount());
        assertGameStartedOnce(activity);
    }

    @Test
    public void deniedPermissionOpensAppSettingsWithoutStartingTheGame() {
        RSPlashActivity activity = launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permission request made on launch carries request code 1024, which the result below
        // must echo.
        assertEquals(1024, request.requestCode);

        // Only the second of the three permissions is denied, which is enough to take the settings
        // path.
        activity.onRequestPermissionsResult(1024, request.requestedPermissions, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED});
        Intent settings = null;
        // Drains every recorded start: none may be the game, and the last app-details settings
        // intent is kept.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertFalse(started.filterEquals(new Intent(activity, UnityPlayerActivity.class)));
            if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(started.getAction())) {
                settings = started;
            }
        }
        // The settings screen is opened for this app's own package through a package: URI.
        assertEquals("package:com.pelmedex", settings.getDataString());
        assertTrue(activity.isFinishing());
    }
}
