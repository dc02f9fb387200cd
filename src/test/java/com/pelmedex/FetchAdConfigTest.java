/*
 * Runs fetchAdConfig against an HTTP server on the loopback address and checks what it leaves in
 * the "com.pelmedex" shared preferences. startServer binds a free port and points ad.config.url at
 * it, and stopServer stops the server and puts the property back. The handler records each request
 * path in paths. It then answers with the status and body the test set, held back while gate is
 * closed.
 */
package com.pelmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** fetchAdConfig against a settings server on loopback, pointed at by ad.config.url. */
@RunWith(RobolectricTestRunner.class)
public class FetchAdConfigTest {

    private HttpServer server;
    /**
     * Request paths in arrival order; asserting on the whole list proves both which URL was asked
     * for and how many requests were made.
     */
    private final List<String> paths = new ArrayList<>();
    private int status = 200;
    /**
     * Set by each test before any request is made; the handler sends it as UTF-8 on every request.
     */
    private String body;
    /** The server answers once this is open, or after five seconds. */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Read when the instance is built, before startServer overwrites the property, so that
     * stopServer can put it back.
     */
    private final String configuredUrl = System.getProperty("ad.config.url");

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back after start to build the
        // URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            try {
                // With the default latch of count zero this returns at once; a test that closes
                // the gate delays the answer until the latch counts down, or at most five seconds.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("ad.config.url", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/download/chicken");
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Restoring the earlier value, or clearing it when there was none, keeps this loopback URL
        // from leaking into later tests in the same JVM.
        if (configuredUrl != null) {
            System.setProperty("ad.config.url", configuredUrl);
        } else {
            System.clearProperty("ad.config.url");
        }
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.pelmedex", Context.MODE_PRIVATE);
    }

    private static SharedPreferences fetch() {
        // get() builds the activity without running its lifecycle, so only this direct call
        // reaches the server; the assertions after it expect the preferences to be written by the
        // time it returns.
        AdInstanceImpl.fetchAdConfig(Robolectric.buildActivity(UnityPlayerActivity.class).get());
        return prefs();
    }

    @Test
    public void goodResponseIsStoredAndNotAskedForAgainWithinADay() {
        body = "{\"ad_type\":1,\"no_action_delay\":30000,\"int_close_delay\":60000,\"qq_app_key\":\"key\","
                + "\"qq_int_id\":\"int\",\"qq_splash_id\":\"splash\",\"qq_banner_id\":\"banner\"}";
        SharedPreferences prefs = fetch();
        assertEquals(List.of("/download/chicken"), paths);
        assertEquals(1, prefs.getInt(AdInstanceImpl.ADTYPE, 0));
        assertEquals(30000, prefs.getInt("no_action_delay", 0));
        assertEquals(60000, prefs.getInt(AdInstanceImpl.INT_CLOSE_DELAY, 0));
        assertEquals("key", prefs.getString("qq_app_key", null));
        assertEquals("int", prefs.getString("qq_int_id", null));
        assertEquals("splash", prefs.getString("qq_splash_id", null));
        assertEquals("banner", prefs.getString("qq_banner_id", null));

        // The second call falls within a day of the stored LastCheckTimestamp, so it must make no
        // request.
        fetch();
        assertEquals(1, paths.size());
    }

    @Test
    public void otherChannelAsksForItsOwnSettings() throws Exception {
        // Setting UMENG_CHANNEL in the app's metadata turns the expected path from
        // /download/chicken into /download/chicken_store.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.pelmedex").applicationInfo.metaData
                .putString("UMENG_CHANNEL", "store");
        body = "{\"ad_type\":1}";
        fetch();
        assertEquals(List.of("/download/chicken_store"), paths);
    }

    @Test
    public void responseWithoutAdTypeOrNot200StoresOnlyTheCheckTime() {
        body = "{\"int_close_delay\":60000,\"qq_app_key\":\"key\",\"qq_int_id\":\"int\"}";
        assertEquals(Set.of("LastCheckTimestamp"), fetch().getAll().keySet());

        // Clearing drops LastCheckTimestamp, so the next fetch is not skipped as already checked
        // and reaches the 404 answer.
        prefs().edit().clear().commit();
        status = 404;
        body = "{\"ad_type\":1,\"int_close_delay\":60000}";
        assertEquals(Set.of("LastCheckTimestamp"), fetch().getAll().keySet());
        assertEquals(2, paths.size());
    }

    @Test
    public void idsWithoutAppKeyAreNotStored() {
        body = "{\"ad_type\":1,\"qq_int_id\":\"int\",\"qq_splash_id\":\"splash\",\"qq_banner_id\":\"banner\"}";
        // ad_type is kept, but the ids are dropped when qq_app_key is absent.
        assertEquals(Set.of("LastCheckTimestamp", AdInstanceImpl.ADTYPE), fetch().getAll().keySet());
    }

    @Test
    public void gameStartsWithoutWaitingForTheSettingsDownload() throws Exception {
        gate = new CountDownLatch(1);
        body = "{\"ad_type\":1,\"int_close_delay\":60000}";
        // setup() runs onCreate and onResume; the assertion below shows the call returns while the
        // server is still holding its answer.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        assertFalse(prefs().contains(AdInstanceImpl.INT_CLOSE_DELAY));

        gate.countDown();
        // Polls up to 500 times at 10 ms, five seconds in all, the same bound as the handler's
        // wait on the gate.
        for (int i = 0; i < 500 && !prefs().contains(AdInstanceImpl.INT_CLOSE_DELAY); i++) {
            Thread.sleep(10);
        }
        assertEquals(60000, prefs().getInt(AdInstanceImpl.INT_CLOSE_DELAY, 0));
    }
}
