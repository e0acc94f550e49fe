package com.velnenor.libxtadditionals.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import com.velnenor.home.configuration.RemoteConfigurationReceiver;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The home screen layout is asked from the launcher by broadcast and saved as JSON. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class HomeLayoutExtractorTest {

    @Test
    public void savesLayoutTheLauncherSends() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName("com.velnenor.home",
                RemoteConfigurationReceiver.class.getName());
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.addReceiverIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(RemoteConfigurationReceiver.ACTION_GET_CONFIGURATION);
        pm.addIntentFilterForReceiver(launcher, filter);
        context.registerReceiver(new RemoteConfigurationReceiver(), filter, Context.RECEIVER_EXPORTED);
        // The launcher's reply comes through the app's own PendingIntent, which holds the
        // permission the reply receiver asks for.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(context.getPackageName() + ".home.permission.RECEIVE_DATA");
        File dir = context.getCacheDir();
        final HomeLayoutExtractor extractor = new HomeLayoutExtractor("icons.authority", false);
        extractor.setOutputPath(dir.getPath(), ContentExtractor.EncryptionType.NoEncryption, null);
        final ContentExtractor.Result[] result = new ContentExtractor.Result[1];
        final Context appContext = context;

        // The extractor waits for the launcher's reply, so it runs off the main thread.
        Thread worker = new Thread(() -> result[0] = extractor.extractContent(appContext));
        worker.start();
        for (int i = 0; i < 200 && worker.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(50);
        }

        assertEquals(ContentExtractor.Result.SUCCESS, result[0].result);
        assertEquals(1, result[0].primaryRowCount);
        File saved = new File(dir, "home_desktop");
        assertEquals(saved.getPath(), result[0].outputFiles.get(0));
        JSONObject layout = new JSONObject(new String(Files.readAllBytes(saved.toPath()),
                StandardCharsets.UTF_8));
        assertEquals(4, layout.getJSONObject("desktop").getJSONObject("dimensions").getInt("width"));
    }
}
