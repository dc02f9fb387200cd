/*
 * Launch screen that shows a splash ad, then starts UnityPlayerActivity in a new task and
 * finishes. onCreate builds a full-screen container; on Android M and later the ad waits until
 * three runtime permissions are held, asking for any missing ones and, if any is refused, sending
 * the user to the app's settings page. Each ad outcome, and a refused showSplashAd, ends in
 * jumpWhenExtracted, and mJumped lets only the first of them start the next activity.
 */
package com.pelmedex;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class RSPlashActivity extends Activity {

    private String TAG = "RSplashActivity";

    /**
     * Container the splash ad draws into; created in onCreate before any showSplashAd call.
     */
    private RelativeLayout adsParent = null;

    private TextView mCanjump = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setScenarioType(this,MobclickAgent.EScenarioType.E_UM_NORMAL);

        Log.d("dev", "RsPlashActivity onCreate");

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(0xFF000102);
        adsParent = new RelativeLayout(this);
        FrameLayout.LayoutParams adsParentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayout.addView(adsParent, adsParentParams);

        setContentView(frameLayout);
        // Below M there is no runtime permission step, so the ad is requested directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkAndRequestPermission();
        } else {
            // false means ads are not allowed now and no callback will come, so the activity moves
            // on at once.
            if (!AdInstanceImpl.showSplashAd(this, adsParent, mCallback)) {
                jumpWhenExtracted();
            }
        }
    }


    /**
     * Collects READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE and ACCESS_FINE_LOCATION if not granted;
     * with none missing the splash is shown right away, else they are requested with code 1024 and
     * the answer arrives in onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        List<String> lackedPermission = new ArrayList<String>();
        if (!(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // 权限都已经有了，那么直接调用SDK
        if (lackedPermission.size() == 0) {
            if (!AdInstanceImpl.showSplashAd(this, adsParent, mCallback)) {
                jumpWhenExtracted();
            }
        } else {
            // 请求所缺少的权限，在onRequestPermissionsResult中再看是否获得权限，如果获得权限就可以调用SDK，否则不要调用SDK。
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            requestPermissions(requestPermissions, 1024);
        }
    }

    /**
     * Any PERMISSION_DENIED entry gives false; an empty array gives true.
     */
    private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both the request code and a full grant are needed; any other result shows the toast,
        // opens this app's details in Settings and finishes without jumping.
        if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) {

            if (!AdInstanceImpl.showSplashAd(this, adsParent, mCallback)) {
                jumpWhenExtracted();
            }
        } else {
            Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            finish();
        }
    }

    /**
     * Click, dismissal and failure all end the splash the same way; onAdShow does nothing.
     */
    AdInstanceImpl.AdCallback mCallback = new AdInstanceImpl.AdCallback() {
        @Override
        public void onAdFailed() {
            jumpWhenExtracted();
        }

        @Override
        public void onAdClicked() {
            jumpWhenExtracted();
        }

        @Override
        public void onAdDismissed() {
            jumpWhenExtracted();

        }

        @Override
        public void onAdShow() {

        }
    };


    /**
     * Set true before every jump; jump() does not start the next activity while it is false.
     */
    public boolean canJumpImmediately = false;

    private void jumpWhenExtracted() {
        canJumpImmediately = true;
        jump();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Stops a second start when several callbacks arrive, such as a click followed by a dismissal.
     */
    private boolean mJumped = false;

    private void jump() {
        // Prints the current call stack to the log on each call.
        new Exception().printStackTrace();
        Log.e("dev", "   canJump:" + canJumpImmediately);
        if (!mJumped && canJumpImmediately) {
            Intent intent = new Intent(this,UnityPlayerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            this.finish();
            Log.e("dev", "final jump:");
            mJumped = true;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

}
