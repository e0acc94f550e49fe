/*
 * Starts, for each test, a local backup server over a new temporary folder and a small local page
 * that answers any request with an empty 200, then points the app at both through system
 * properties and reports the Robolectric phone as connected over Wi-Fi. before() first clears two
 * static singletons so nothing from an earlier test is reused; after() stops both servers and
 * clears the four properties it set. Tests read store and server to see what reached the server.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;
import com.velnenor.stubs.cloud.CloudBackupServer;
import com.velnenor.xperiatransfermobile.communication.ConnectionMonitor;
import com.velnenor.xperiatransfermobile.communication.cloud.TokenManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud server stand-in on this machine, with the settings that point the app at it, and a
 * phone on Wi-Fi whose internet check reaches a page on this machine.
 */
public class LocalCloud extends ExternalResource {

    public File store;
    public CloudBackupServer server;
    private HttpServer page;

    @Override
    protected void before() throws Exception {
        freshApp();
        store = Files.createTempDirectory("cloud-store").toFile();
        server = new CloudBackupServer(store);
        server.start();
        System.setProperty("xt.property_3", server.getBaseUrl());
        System.setProperty("xt.property_5", server.getBaseUrl());
        System.setProperty("xt.version_url", server.getBaseUrl() + "/app-version");
        // Process-wide: each HttpsURLConnection made after this uses the server's client SSL
        // context, so the app's HTTPS calls can complete against the local server.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.getClientSslContext().getSocketFactory());
        // Port 0 lets the OS pick a free port; the real port is read back below to build the URL.
        page = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        page.createContext("/", exchange -> {
            // A response length of -1 means no body, so every path gets an empty 200.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        page.start();
        System.setProperty("xt.connectivity_url", "http://localhost:" + page.getAddress().getPort() + "/");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
    }

    /** A fresh app process: no connection monitor or token manager of an earlier run of the app. */
    public void freshApp() throws Exception {
        // Nulls each static field through reflection; a renamed field makes getDeclaredField throw
        // NoSuchFieldException before any test runs.
        for (java.lang.reflect.Field single : new java.lang.reflect.Field[] {
                ConnectionMonitor.class.getDeclaredField("ConnectionMonitorInstance"),
                TokenManager.class.getDeclaredField("instance")}) {
            single.setAccessible(true);
            single.set(null, null);
        }
    }

    @Override
    protected void after() {
        try {
            // Rethrown unchecked because ExternalResource.after() declares no checked exceptions.
            server.stop();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        page.stop(0);
        System.clearProperty("xt.connectivity_url");
        System.clearProperty("xt.property_3");
        System.clearProperty("xt.property_5");
        System.clearProperty("xt.version_url");
    }
}
