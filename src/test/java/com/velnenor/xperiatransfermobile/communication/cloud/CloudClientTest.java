/*
 * Runs TokenManager and CloudTransfer against a CloudBackupServer started on this machine for each
 * test. startServer points the app's server URLs at it, makes HTTPS connections use the server's
 * client SSL context and clears any cached token. Each test then requests a token and polls the
 * main looper until the callback answers. The first test goes on to fetch the keys and send a
 * chunk up and back down; the second raises the server's minimum version so the token request is
 * refused.
 */
package com.velnenor.xperiatransfermobile.communication.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.velnenor.stubs.cloud.CloudBackupServer;
import com.velnenor.xperiatransfermobile.content.ContentItem;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.FileContentItem;
import com.velnenor.xperiatransfermobile.content.TransferResult;
import com.velnenor.xperiatransfermobile.content.extraction.FileSet;
import com.velnenor.xperiatransfermobile.util.ContentCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * The cloud client signs in, trades the sign-in code for the server's access token and fetches
 * the backup keys, against the backup server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {

    private CloudBackupServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets a fresh temporary store folder, so no chunk from another test is there.
        server = new CloudBackupServer(Files.createTempDirectory("cloud-store").toFile());
        server.start();
        // The settings point the app's server URL at this machine.
        System.setProperty("xt.property_3", server.getBaseUrl());
        System.setProperty("xt.property_5", server.getBaseUrl());
        // As the default factory, it applies to HttpsURLConnections opened after this that set no
        // factory of their own.
        HttpsURLConnection.setDefaultSSLSocketFactory(
                server.getClientSslContext().getSocketFactory());
        // The token manager is a process-wide singleton: forget tokens of earlier servers.
        TokenManager.getInstance(RuntimeEnvironment.getApplication()).clearToken();
    }

    @After
    public void stopServer() throws Exception {
        // The properties are cleared so no later test reaches this stopped server through them.
        server.stop();
        System.clearProperty("xt.property_3");
        System.clearProperty("xt.property_5");
    }

    @Test
    public void signInGivesATokenThatUnlocksTheKeys() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent signInResult = GoogleSignInHelper.getSignInClient(app).getSignInIntent();
        // A one-slot array lets the anonymous callback hand back either the token or the error;
        // null means no answer yet.
        final Object[] result = new Object[1];
        TokenManager.getInstance(app).requestToken(signInResult, new AuthCallback() {
            @Override public void onSuccess(Object value) { result[0] = value; }
            @Override public void onError(AuthResult error) { result[0] = error; }
        });
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s, idling the main looper every 10 ms so a callback posted there can
        // run.
        while (result[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On failure, the message shows the AuthResult that came back instead.
        assertTrue(String.valueOf(result[0]), result[0] instanceof AccessToken);
        AccessToken token = (AccessToken) result[0];
        assertTrue(token.isValid());
        // 5 × 1024³ = 5,368,709,120 bytes. The 5L operand keeps the product in long, since it
        // exceeds the int range.
        assertEquals(5L * 1024 * 1024 * 1024, token.getMaxSize());

        Map<String, String> keys = CloudTransfer.fetchKeys(app, token);
        assertNotNull(keys.get("encryptionKey"));
        // The signing key is a 32-character string, and its UTF-8 bytes serve as the key below.
        assertEquals(32, keys.get("signingKey").length());

        // A chunk goes up through a signed POST and comes back through a signed URL, with its
        // IV and a signature the client checks against the signing key.
        byte[] signingKey = keys.get("signingKey").getBytes("UTF-8");
        File chunk = new File(app.getCacheDir(), "chunk_0");
        byte[] data = new byte[64 * 1024];
        // The seeded Random gives the same 65,536 bytes on every run.
        new java.util.Random(1).nextBytes(data);
        Files.write(chunk.toPath(), data);
        ContentItem item = new ContentItem(ContentType2.CONTACTS);
        byte[] iv = new byte[16];
        iv[0] = 7;
        // The IV set on the item's stats is sent with the chunk and must come back unchanged from
        // the download.
        item.getStats().setKey(iv);
        FileSet chunkSet = new FileSet(chunk);
        // The download finds the chunk again by this label.
        chunkSet.setLabel("chunk_0");
        final int[] progress = {0};
        // Counts progress callbacks; the upload must report at least one.
        ContentCallback counter = processed -> progress[0]++;
        assertEquals(TransferResult.SUCCESS, CloudTransfer.uploadChunk(app, item, chunkSet,
                counter, signingKey, token, 1.0));
        assertTrue(progress[0] > 0);

        FileContentItem remote = new FileContentItem(ContentType2.CONTACTS);
        // A fresh item without stats shows that the returned IV comes from the server, not from
        // the uploaded item.
        FileSet downloaded = CloudTransfer.downloadChunk(app, remote, chunkSet.getLabel(), token,
                signingKey, counter);
        assertNotNull(downloaded);
        // Both the bytes and the IV must match what was sent.
        assertArrayEquals(data, Files.readAllBytes(new File(downloaded.getFirstPath()).toPath()));
        assertArrayEquals(iv, downloaded.getKey());
    }

    @Test
    public void anOldClientIsTurnedAway() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With the minimum at Integer.MAX_VALUE, any client version is too old.
        server.setMinimumVersion(Integer.MAX_VALUE);
        final Object[] result = new Object[1];
        TokenManager.getInstance(app).requestToken(
                GoogleSignInHelper.getSignInClient(app).getSignInIntent(), new AuthCallback() {
                    @Override public void onSuccess(Object value) { result[0] = value; }
                    @Override public void onError(AuthResult error) { result[0] = error; }
                });
        long end = System.currentTimeMillis() + 10000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The refusal arrives through onError as this result, not as an exception.
        assertEquals(AuthResult.CLIENT_VERSION_NOT_SUPPORTED, result[0]);
    }
}
