/*
 * Runs a live launcher receiver inside the test process, so that layout requests are answered. The
 * extractor asks for the layout and waits on a worker thread while the main looper delivers the
 * reply. The reply is saved as the JSON file home_desktop. A second test sets a layout on the
 * launcher, saves it, clears the launcher, imports the saved file and reads the launcher's layout
 * back.
 */
package com.velnenor.libxtadditionals.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.velnenor.home.configuration.RemoteConfigurationReceiver;
import com.velnenor.libxtadditionals.LibOperationListener;
import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;

import org.json.JSONArray;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home screen layout is asked from the launcher by broadcast and saved as JSON. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class HomeLayoutExtractorTest {

    /** The launcher is installed: it answers the layout broadcasts. */
    public static Context withLauncher() {
        Context context = RuntimeEnvironment.getApplication();
        // The component names the real receiver class, so a resolved broadcast matches the
        // instance registered below.
        ComponentName launcher = new ComponentName("com.velnenor.home",
                RemoteConfigurationReceiver.class.getName());
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        // The package manager entry and its two actions make get and set broadcasts resolve to the
        // launcher.
        pm.addReceiverIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(RemoteConfigurationReceiver.ACTION_GET_CONFIGURATION);
        filter.addAction(RemoteConfigurationReceiver.ACTION_SET_CONFIGURATION);
        pm.addIntentFilterForReceiver(launcher, filter);
        // A registered instance is what actually handles the broadcasts in the test process.
        context.registerReceiver(new RemoteConfigurationReceiver(), filter, Context.RECEIVER_EXPORTED);
        // The launcher's reply comes through the app's own PendingIntent, which holds the
        // permission the reply receiver asks for.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(context.getPackageName() + ".home.permission.RECEIVE_DATA");
        // The same application context is returned, now with the launcher in place.
        return context;
    }

    private static ContentExtractor.Result extract(File dir) throws InterruptedException {
        // The authority string has to match the one given to the importer and to
        // requestCurrentLayout later on.
        final HomeLayoutExtractor extractor = new HomeLayoutExtractor("icons.authority", false);
        // With an init vector, as the sender's extraction sets it.
        extractor.setOutputPath(dir.getPath(), ContentExtractor.EncryptionType.NoEncryption, null, null);
        // A one-element array carries the result out of the lambda.
        final ContentExtractor.Result[] result = new ContentExtractor.Result[1];
        // The extractor waits for the launcher's reply, so it runs off the main thread.
        Thread worker = new Thread(() -> result[0] = extractor.extractContent(RuntimeEnvironment.getApplication()));
        worker.start();
        // The launcher's reply is delivered on the main looper while the worker blocks. Idling
        // between 50 ms joins lets it arrive; without the idling the worker would never see the
        // reply. The loop gives up after 200 rounds.
        for (int i = 0; i < 200 && worker.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(50);
        }
        // If the worker is still running at this point, the result is null.
        return result[0];
    }

    @Test
    public void savesLayoutTheLauncherSends() throws Exception {
        File dir = withLauncher().getCacheDir();
        ContentExtractor.Result result = extract(dir);

        assertEquals(ContentExtractor.Result.SUCCESS, result.result);
        // The whole layout counts as one row.
        assertEquals(1, result.primaryRowCount);
        // The file is always named home_desktop inside the output dir.
        File saved = new File(dir, "home_desktop");
        assertEquals(saved.getPath(), result.outputFiles.get(0));
        JSONObject layout = new JSONObject(new String(Files.readAllBytes(saved.toPath()),
                StandardCharsets.UTF_8));
        // Reads the desktop width from the saved file, which shows that the launcher's JSON was
        // stored intact.
        assertEquals(4, layout.getJSONObject("desktop").getJSONObject("dimensions").getInt("width"));
    }

    /**
     * The old phone's launcher holds a shortcut and a widget; its saved layout, imported on a
     * fresh launcher, is what that launcher then keeps.
     */
    /** A launcher's layout with the given desktop icons and widgets. */
    public static JSONObject layout(JSONArray icons, JSONArray widgets) throws Exception {
        // The desktop is 4 by 5 cells on one panel; only icons and widgets vary, and the other
        // lists stay empty.
        JSONObject desktop = new JSONObject().put("dimensions", new JSONObject().put("width", 4).put("height", 5))
                .put("numberOfPanels", 1).put("icons", icons).put("folders", new JSONArray())
                .put("widgets", widgets).put("advanced-widgets", new JSONArray());
        // The stage part has no icons or folders.
        return new JSONObject().put("version", 1).put("desktop", desktop)
                .put("stage", new JSONObject().put("icons", new JSONArray()).put("folders", new JSONArray()));
    }

    @Test
    public void aLayoutOfTwoItemsGoesToAnotherLauncher() throws Exception {
        Context context = withLauncher();
        String app = context.getPackageName();
        // The old phone's launcher holds a shortcut and a widget.
        JSONArray icons = new JSONArray().put(new JSONObject().put("panel", 0).put("x", 0).put("y", 0)
                .put("intent", "#Intent;action=android.intent.action.MAIN;component=" + app + "/.ui.LaunchActivity;end"));
        // The widget sits at cell (1, 1) on panel 0 and names the app's Clock component.
        JSONArray widgets = new JSONArray().put(new JSONObject().put("panel", 0).put("x", 1).put("y", 1)
                .put("component", app + "/.Clock"));
        context.sendBroadcast(new Intent(RemoteConfigurationReceiver.ACTION_SET_CONFIGURATION)
                .putExtra("configuration", layout(icons, widgets).toString()));
        // Idling lets the receiver apply the layout before the extraction asks for it.
        shadowOf(Looper.getMainLooper()).idle();
        File saved = new File(extract(context.getCacheDir()).outputFiles.get(0));
        // The new phone's launcher starts from an empty desktop.
        context.sendBroadcast(new Intent(RemoteConfigurationReceiver.ACTION_SET_CONFIGURATION)
                .putExtra("configuration", layout(new JSONArray(), new JSONArray()).toString()));
        shadowOf(Looper.getMainLooper()).idle();

        final List<String> outcome = new ArrayList<String>();
        // The listener records only done or failed, so the list shows which outcome came and how
        // many times.
        new HomeLayoutImporter(null, new LibOperationListener() {
            public void onOperationDone(OperationContent content) { outcome.add("done"); }
            public void onOperationFailed(OperationContent content) { outcome.add("failed"); }
            public void onOperationCancelled() { }
            public void onOperationProgress(long progress) { }
            public void onRestoreComplete() { }
        }).doImportHomeLayout(context, new OperationContent(saved.getPath()), "icons.authority", "");
        // Polls for up to 200 rounds of 20 ms, that is about 4 s, idling the looper so that the
        // importer's broadcasts are handled.
        for (int i = 0; i < 200 && outcome.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // Exactly one done, and no failure.
        assertEquals(Arrays.asList("done"), outcome);
        final JSONObject[] kept = new JSONObject[1];
        // The callback fires only when the looper is idled on the next line.
        HomeTransferManager.requestCurrentLayout(context, home -> kept[0] = home, "icons.authority");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject desktop = kept[0].getJSONObject("desktop");
        assertEquals(app + "/.Clock", desktop.getJSONArray("widgets").getJSONObject(0).getString("component"));
        // A contains check leaves the rest of the intent string free to differ after it is saved
        // again; only the component has to survive.
        assertTrue(desktop.getJSONArray("icons").getJSONObject(0).getString("intent").contains(app + "/.ui.LaunchActivity"));
    }
}
