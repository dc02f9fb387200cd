/*
 * Shows splash, banner and interstitial ads through the ad SDK, keeping its settings in the
 * SharedPreferences file named after the package. Each public entry point first asks okToShowAd,
 * which passes once the clock is past a fixed cutoff or, before that, when a nonzero ad type is
 * stored. Interstitials run as a loop on the static mHandler: showIntAd or activityResume posts
 * message 0 with a delay, the handler shows the ad, and closing it calls showIntAd again.
 * fetchAdConfig, started by showIntAd on a worker thread and limited to one run a day, downloads
 * JSON into the same preferences the ad methods read their keys and ids from.
 */
package com.pelmedex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInstanceImpl {
    private static String TAG = "AdInstanceImpl";
    public static final String CONFIG_FILE = "config";

    public static final int OPPO_ADTYPE = 2;

    public static final String ADTYPE = "ad_type";
    public static final String ADTYPE_1 = "ad_type_1";

    public static final String ADTYPE_INT = "ad_type_int";
    public static final String ADTYPE_INT_1 = "ad_type_int_1";

    public static final String ADMODE_SPLASH = "ad_mode_splash";

    public static final String ADTYPE_SPLASH = "ad_type_splash";
    public static final String ADTYPE_SPLASH_1 = "ad_type_splash_1";

    public static final String ADMODE_INT = "ad_mode_int";
    public static final int AD_MODE_ONLY = 1;
    public static final int AD_MODE_SWITCH = 2;

    public static final String ADMODE_BANNER = "ad_mode_banner";

    /**
     * Built-in app key, used together with the built-in ids whenever the stored key or the stored
     * id for an ad kind is empty.
     */
    private static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";
    private static final String OPPO_APP_KEY = "YOUR_OPPO_APP_KEY";

    /**
     * Preference key and JSON field for the interstitial delay in milliseconds; showIntAd and
     * activityResume read it, fetchAdConfig writes it.
     */
    public static final String INT_CLOSE_DELAY = "int_close_delay";
    /**
     * Three minutes, in milliseconds, as the handler delay takes it.
     */
    public static final int INT_CLOSE_DELAY_MS= 3 * 60 * 1000;

    public static final int QQ_ADTYPE = 1;

    private static final String OPPO_BANNER_ID = "YOUR_OPPO_BANNER_ID";
    private static final String OPPO_SPLASH_ID = "YOUR_OPPO_SPLASH_ID";
    private static final String OPPO_INT_ID = "YOUR_OPPO_INT_ID";

    private static final String QQ_INT_ID = "YOUR_QQ_INT_ID";
    private static final String QQ_BANNER_ID = "YOUR_QQ_BANNER_ID";
    private static final String QQ_SPLASH_ID = "YOUR_QQ_SPLASH_ID";

    /**
     * Receives splash outcomes; addQQSplashAd forwards the SDK's dismissed, no-ad and clicked
     * events to onAdDismissed, onAdFailed and onAdClicked, and never calls onAdShow.
     */
    public interface AdCallback {
        public void onAdFailed();
        public void onAdClicked();
        public void onAdDismissed();
        public void onAdShow();
    }


    /**
     * Set when a failed interstitial load schedules its retry, so a second failure stops there;
     * doShowIntAd clears it before each scheduled show, giving one retry per show.
     */
    private static boolean mIntFailedRetried = false;

    /**
     * Returns false only when okToShowAd refuses, since addQQSplashAd always returns true; false
     * tells the caller no callback will follow.
     */
    public static boolean showSplashAd(final Activity activity, final ViewGroup viewGrp, final AdCallback callback) {
        if (!okToShowAd(activity)) {
            return false;
        }
        return addQQSplashAd(activity, viewGrp, callback);
    }
    public static void addBannerView(final Activity activity, final ViewGroup viewGrp) {
        if (!okToShowAd(activity)) {
            return;
        }
        addQQBannerView(activity, viewGrp);
    }

    /**
     * Schedules the next interstitial after the stored delay, replacing any pending one, then
     * tries the daily config refresh on a background thread.
     */
    public static void showIntAd(final Activity activity) {
        // Clears any pending message 0 so at most one interstitial show is waiting at a time.
        mHandler.removeMessages(0);
        Message msg = mHandler.obtainMessage(0, activity);
        SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // The delay is read in milliseconds from the package-name preferences, where fetchAdConfig
        // stores it, and falls back to three minutes when absent.
        int delay = pref.getInt(INT_CLOSE_DELAY, INT_CLOSE_DELAY_MS);
        mHandler.sendMessageDelayed(msg, delay);

        // fetchAdConfig does blocking network I/O, so it gets its own thread; its daily check
        // makes most of these threads return at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchAdConfig(activity);
            }
        }).start();
    }

    /**
     * Checked again when the delay expires, so an ad type stored meanwhile by fetchAdConfig takes
     * effect for this show.
     */
    private static void doShowIntAd(Activity activity) {
        if (!okToShowAd(activity)) {
            return;
        }
        Log.d("dev", "Show int ad");

        // allow one retry per scheduled show
        mIntFailedRetried = false;
        showQQInterstitialAd(activity);
    }

    /**
     * Creates a SplashAD in viewGrp with the stored key and splash id, or the built-in pair when
     * either is empty; the SDK object drives the display itself, so the method returns true as
     * soon as it is constructed.
     */
    private static boolean addQQSplashAd(final Activity activity, final ViewGroup viewGrp, final AdCallback callback) {
        Log.d(TAG, "addQQSplashAd");
        SharedPreferences defaultPreferences = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        String appKey = defaultPreferences.getString("qq_app_key", "");
        String id = defaultPreferences.getString("qq_splash_id", "");
        // Both values are replaced together, so a stored key is never mixed with a built-in id or
        // the other way round.
        if (id.isEmpty() || appKey.isEmpty()) {
            id = QQ_SPLASH_ID;
            appKey = QQ_APP_KEY;
            Log.d(TAG, "addQQSplashAd key not set");
        }

        new SplashAD(activity, viewGrp, viewGrp, appKey, id, new SplashADListener() {
            @Override
            public void onADDismissed() {
                Log.i(TAG, "qq SplashADDismissed");
                callback.onAdDismissed();
            }
            @Override
            public void onNoAD(AdError error) {
                Log.i(TAG, "qq LoadSplashADFail, eCode=" + error.getErrorMsg());
                MobclickAgent.onEvent(activity, "QQSplashAdFailed");
                callback.onAdFailed();
            }
            @Override
            public void onADPresent() {
                Log.i(TAG, "qq SplashADPresent");
                MobclickAgent.onEvent(activity, "QQSplashAdShow");
            }
            @Override
            public void onADClicked() {
                Log.i(TAG, "qq SplashADClicked");
                MobclickAgent.onEvent(activity, "QQSplashAdClick");
                callback.onAdClicked();
            }
            @Override
            public void onADTick(long l) {
                Log.i(TAG, "SplashADTick " + l + "ms");
            }

            @Override
            public void onADExposure() {
            }
        }, 0);

        return true;
    }


    /**
     * Static handler shared by all activities; its message what 0 carries the Activity in obj.
     * showIntAd and activityResume remove pending what 0 messages before posting, so at most one
     * show is ever queued.
     */
    private static Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            final Activity activity = (Activity) msg.obj;
            doShowIntAd(activity);
        }
    };


    /**
     * Loads an InterstitialAD and shows it as a popup once received; a failed load is retried once
     * after 3000 ms, and closing the ad calls showIntAd, which queues the next show after the
     * stored delay and so keeps the cycle going.
     */
    private static void showQQInterstitialAd(final Activity activity) {
        if (!okToShowAd(activity)) {
            return;
        }
        SharedPreferences defaultPreferences = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        String appKey = defaultPreferences.getString("qq_app_key", "");
        String id = defaultPreferences.getString("qq_int_id", "");
        if (id.isEmpty() || appKey.isEmpty()) {
            id = QQ_INT_ID;
            appKey = QQ_APP_KEY;
            Log.d(TAG, "addQQInthAd key not set");
        }

        final InterstitialAD iad = new InterstitialAD(activity, appKey, id);
        iad.setADListener(new AbstractInterstitialADListener() {
            @Override
            public void onNoAD(AdError adError) {
                Log.i(TAG, "qq LoadInterstitialAd Fail:" + adError.getErrorMsg());
                MobclickAgent.onEvent(activity, "QQNoADInt");
                if (!mIntFailedRetried) {
                    // The retry is posted on the window's decor view; if okToShowAd refuses when
                    // it runs, the re-entered method returns without loading.
                    View decorView = activity.getWindow().getDecorView();
                    decorView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showQQInterstitialAd(activity);
                        }
                    }, 3000);
                    mIntFailedRetried = true;
                }
            }

            @Override
            public void onADReceive() {
                MobclickAgent.onEvent(activity, "QQADShowInt");
                Log.i(TAG, "showQQInterstitialAd onADReceive:");
                iad.showAsPopupWindow();
            }

            @Override
            public void onADClicked() {
                MobclickAgent.onEvent(activity, "QQADClickInt");
                Log.i(TAG, "showQQInterstitialAd QQADClickInt:");
            }

            @Override
            public void onADClosed() {
                showIntAd(activity);
            }
        });
        iad.loadAD();
    }

    /**
     * Builds a BannerView with the stored key and banner id, or the built-in pair when either is
     * empty, starts its load and puts it into container.
     */
    private static View addQQBannerView(final Activity activity, ViewGroup container) {
        int minInterval = 30;
        SharedPreferences defaultPreferences = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        String appKey = defaultPreferences.getString("qq_app_key", "");
        String id = defaultPreferences.getString("qq_banner_id", "");
        if (id.isEmpty() || appKey.isEmpty()) {
            id = QQ_BANNER_ID;
            appKey = QQ_APP_KEY;
            Log.d(TAG, "getQQBannerView key not set");
        }

        ADSize adSize = ADSize.BANNER;
        BannerView bv = new BannerView(activity, adSize, appKey, id);
        if (minInterval != 0) {
            bv.setRefresh(minInterval);
        }

        bv.setADListener(new AbstractBannerADListener() {
            @Override
            public void onNoAD(AdError error) {
                MobclickAgent.onEvent(activity, "QQNoAD");
                Log.i(TAG, "BannerNoAD，eCode=" + error.getErrorMsg());
            }
            @Override
            public void onADReceiv() {
                MobclickAgent.onEvent(activity, "QQADShow");
                Log.i(TAG, "ONBannerReceive");
            }
        });
        bv.loadAD();
        // Clearing first means repeated calls leave one banner in the container rather than
        // stacking them.
        container.removeAllViews();
        container.addView(bv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return bv;
    }

    /**
     * Downloads the ad config at most once per 24 hours and copies recognised fields into the
     * package-name preferences, doing blocking network I/O on the calling thread. The check
     * timestamp is saved whether the fetch succeeds or not, so a failure still waits a day.
     */
    public static void fetchAdConfig(final Activity activity)  {
        final SharedPreferences defPref = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);

        long lastCheckTime = defPref.getLong("LastCheckTimestamp", 0);
        long currentTime = System.currentTimeMillis();
        // 24 * 60 * 60 * 1000 = 86400000 ms. Example: a check saved 23 hours ago gives 82800000,
        // below the limit, so nothing is fetched; with no saved check the default 0 makes the
        // difference the whole epoch time and the fetch runs.
        if (currentTime - lastCheckTime < 24 * 60 * 60 * 1000) {
            return; // one day to fetch config
        }
        Log.d(TAG, "MyAsyncTask doInBackground:");
        final SharedPreferences.Editor defEditor = defPref.edit();
        // The timestamp goes into the editor before any network work and reaches storage on the
        // first commit, either with the ad type or in the final commit.
        defEditor.putLong("LastCheckTimestamp", currentTime);

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        try {
            String channel = getApplicationChannel(activity);
            // The base URL can be set with the system property ad.config.url.
            String URLpath = System.getProperty("ad.config.url", "https://www.appmaker.example/download/chicken");
            // A null channel, or one equal to Umeng in any letter case, keeps the base path; any
            // other value is appended, e.g. channel abc gives the base path plus _abc.
            if ( channel != null && !channel.equalsIgnoreCase("Umeng")) {
                URLpath = URLpath + "_" + channel;
            }
            URL url = new URL(URLpath);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(60000);
            urlConnection.setUseCaches(false);

            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            // Any status but 200 only logs; stored values stay as they were.
            if(urlConnection.getResponseCode() == 200){
                InputStream inStream = urlConnection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inStream));
                String line;
                StringBuilder builder = new StringBuilder();
                for(line = reader.readLine(); line != null; line = reader.readLine()){
                    builder.append(line);
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(builder.toString());
                    // ad_type is required: getInt throws JSONException when it is missing or not a
                    // number, which skips every field below; the others are optional.
                    int type = jsonObject.getInt(ADTYPE);
                    // Committed at once, together with the pending timestamp, before the optional
                    // fields are read.
                    defEditor.putInt(ADTYPE, type).commit();

                    Log.d(TAG, "getSwitch:" + type);

                    if (jsonObject.has("no_action_delay")) {
                        defEditor.putInt("no_action_delay", jsonObject.getInt("no_action_delay"));
                    }

                    if (jsonObject.has(INT_CLOSE_DELAY)) {
                        defEditor.putInt(INT_CLOSE_DELAY, jsonObject.getInt(INT_CLOSE_DELAY));
                    }

                    // Ids are read only alongside an app key, and each absent one keeps its
                    // earlier stored value.
                    if (jsonObject.has("qq_app_key")) {
                        defEditor.putString("qq_app_key", jsonObject.getString("qq_app_key"));
                        if (jsonObject.has("qq_int_id")) {
                            defEditor.putString("qq_int_id", jsonObject.getString("qq_int_id"));
                        }
                        if (jsonObject.has("qq_splash_id")) {
                            defEditor.putString("qq_splash_id", jsonObject.getString("qq_splash_id"));
                        }
                        if (jsonObject.has("qq_banner_id")) {
                            defEditor.putString("qq_banner_id", jsonObject.getString("qq_banner_id"));
                        }
                    }
                } catch (JSONException e) {
                    System.out.println("Json parse error");
                    e.printStackTrace();
                }
            }else{
                Log.d(TAG, "MyAsyncTask doInBackground: fetch failed");
            }

        } catch (Exception e) {
            // fetch failures are ignored; the timestamp is still saved below
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        // Stores the timestamp and any optional fields, also after a failed or rejected fetch.
        defEditor.commit();
    }


    /**
     * Returns the UMENG_CHANNEL meta-data string, or null when the lookup throws, including when
     * the application has no meta-data bundle.
     */
    private static String getApplicationChannel(Activity activity) {

        try {

            PackageManager packageManager = activity.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            return applicationInfo.metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    // okToShowAd will tell if ad is required to show.
    private static boolean okToShowAd(Activity activity) {
        // The cutoff is parsed on each call; if parsing fails date2 stays null and only the stored
        // type decides.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = "2018-12-14 16:11:11";
        Date date2 = null;
        try {
            date2 = simpleDateFormat.parse(dateStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Date date1 = new Date();

        // After the cutoff every call returns true whatever is stored; before it, a stored ad type
        // of 0, or none, blocks ads and any other value, e.g. 1, allows them.
        if (date2 != null && date2.before(date1)) {
            return true;
        }
        SharedPreferences defaultPreferences =
                activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
        int type = defaultPreferences.getInt(ADTYPE, 0);
        if (type == 0) {
            return false;
        }
        return true;
    }

    /**
     * Cancels the pending interstitial so none fires while the activity is paused.
     */
    public static void activityPause(Activity activity) {
        mHandler.removeMessages(0);
    }
    /**
     * Re-queues the show with the full stored delay, so the countdown restarts from zero after
     * each resume rather than continuing from the pause.
     */
    public static void activityResume(Activity activity) {
        mHandler.removeMessages(0);
        Message msg = mHandler.obtainMessage(0, activity);
        SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        int delay = pref.getInt(INT_CLOSE_DELAY, INT_CLOSE_DELAY_MS);
        mHandler.sendMessageDelayed(msg, delay);
    }

}
