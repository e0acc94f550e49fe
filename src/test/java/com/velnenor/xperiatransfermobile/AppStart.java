package com.velnenor.xperiatransfermobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.velnenor.stubs.cloud.CloudBackupServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import javax.net.ssl.HttpsURLConnection;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the app from its launcher intent, as Android would, follows
 * each screen the app opens by itself and saves a PNG of it under target/screens/. Not part of
 * the test run; the "start" profile runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final int MAX_SCREENS = 10;

    @Test
    public void start() throws Exception {
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        // The app's cloud backup server runs on this machine; the settings point the app at it.
        CloudBackupServer cloud = new CloudBackupServer(new File(dir.getParentFile(), "cloud-store"));
        cloud.start();
        System.setProperty("xt.property_3", cloud.getBaseUrl());
        System.setProperty("xt.property_5", cloud.getBaseUrl());
        System.setProperty("xt.version_url", cloud.getBaseUrl() + "/app-version");
        HttpsURLConnection.setDefaultSSLSocketFactory(cloud.getClientSslContext().getSocketFactory());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (int i = 1; intent != null && i <= MAX_SCREENS; i++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            ShadowLooper.idleMainLooper();
            File png = new File(dir, String.format("%02d-%s.png", i, type.getSimpleName()));
            Dialog dialog = ShadowDialog.getLatestDialog();
            save(activity.getWindow().getDecorView(),
                    dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null, png);
            System.out.println("screen " + png);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
    }

    /** Draws the screen and, dimmed behind it, the dialog it shows, as Android would. */
    private static void save(View view, View dialog, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        if (dialog != null) {
            canvas.drawColor(0x99000000);
            canvas.translate((view.getWidth() - dialog.getWidth()) / 2f,
                    (view.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
