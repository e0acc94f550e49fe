/*
 * Tests ConnectionMonitor on a connected Wi-Fi network against a local HTTP page whose status code
 * each test picks. setUp resets the monitor singleton, starts the page on a free port, points
 * xt.connectivity_url at it and marks Wi-Fi as the active network. check() then collects the first
 * two results the monitor reports: the first comes from the link alone, and the second from the
 * probe of the page.
 */
package com.velnenor.xperiatransfermobile.communication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The internet check: a Wi-Fi link first counts as "maybe", then the probe decides. The setting
 * xt.connectivity_url points the probe at a page on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionMonitorTest {

    private HttpServer page;
    private int status;

    @Before
    public void setUp() throws Exception {
        // The monitor is a process-wide singleton; start from a fresh one on this test's app.
        java.lang.reflect.Field instance =
                ConnectionMonitor.class.getDeclaredField("ConnectionMonitorInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        page = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        page.createContext("/", exchange -> {
            // Length -1 sends headers only, with no body. The status field is read on each
            // request, so each test sets it before calling check().
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        page.start();
        System.setProperty("xt.connectivity_url",
                "http://localhost:" + page.getAddress().getPort() + "/");
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        page.stop(0);
        // Clearing the property keeps later tests from probing this stopped server.
        System.clearProperty("xt.connectivity_url");
    }

    private List<ConnectionResult> check() throws InterruptedException {
        // The list is copy-on-write because the listener may be called from another thread while
        // this loop reads its size.
        final List<ConnectionResult> results = new CopyOnWriteArrayList<>();
        ConnectivityListener listener = results::add;
        ConnectionMonitor monitor = ConnectionMonitor.getInstance(RuntimeEnvironment.getApplication());
        monitor.addListener(listener);
        monitor.refreshState();
        long end = System.currentTimeMillis() + 8000;
        // Waits up to 8 s for two results, idling the main looper so results posted to it get
        // delivered. If fewer arrive, results.get(1) in the tests throws.
        while (results.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        monitor.release();
        return results;
    }

    @Test
    public void wifiWithAReachablePageIsInternet() throws Exception {
        status = 200;
        List<ConnectionResult> results = check();
        // The pre-result arrives before the probe has answered.
        assertEquals(ConnectionResult.PRE_RESULT_INTERNET_AVAILABLE_VIA_WIFI, results.get(0));
        assertEquals(ConnectionResult.RESULT_INTERNET_AVAILABLE_VIA_WIFI, results.get(1));
    }

    @Test
    public void wifiWithAFailingPageIsNoInternet() throws Exception {
        // A 503 from the page counts as no internet even though the Wi-Fi link is up.
        status = 503;
        List<ConnectionResult> results = check();
        assertEquals(ConnectionResult.RESULT_INTERNET_UNAVAILABLE, results.get(1));
    }
}
