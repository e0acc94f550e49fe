/*
 * Covers two extractors. The first copies each chosen app's APK, from its sourceDir, into the
 * output dir, and counts an app whose APK is absent as a partial failure. The second scans the
 * installed packages on a worker thread and, as its test requires, finishes even when an app's
 * storage size cannot be read.
 */
package com.velnenor.libxtadditionals.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.velnenor.libxtadditionals.XtmFiles;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The APKs of the chosen apps are copied for sending; an app without one counts as missing. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class ApplicationExtractorTest {

    /**
     * Only packageName and sourceDir are filled in, since the copy reads the APK from sourceDir.
     */
    private static ApplicationInfo app(String packageName, File apk) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.sourceDir = apk.getPath();
        return info;
    }

    @Test
    public void copiesApksOfTheApps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File apk = new File(context.getCacheDir(), "base.apk");
        // The content is irrelevant; it only gives the APK a nonzero length that the copy can be
        // checked against.
        XtmFiles.writePlain(apk, "PK-apk-bytes");
        File out = new File(context.getCacheDir(), "apps");
        // The second app points at a path that does not exist, so one of the two copies must fail.
        ApplicationExtractor extractor = new ApplicationExtractor(Arrays.asList(
                app("com.example.notes", apk), app("com.example.gone", new File("/nonexistent.apk"))),
                out.getPath());
        extractor.setOutputPath(out.getPath(), ContentExtractor.EncryptionType.NoEncryption, null);

        ContentExtractor.Result result = extractor.extractContent(context);

        // One app is copied and one is missing, which gives PARTIAL_SUCCESS with a single output.
        assertEquals(ContentExtractor.Result.PARTIAL_SUCCESS, result.result);
        assertEquals(1, result.outputs.size());
        File copied = new File(result.outputFiles.get(0));
        // The copy is named after the package plus .apk, not after the source file's name.
        assertEquals("com.example.notes.apk", copied.getName());
        assertEquals(apk.length(), copied.length());
    }

    private static PackageInfo installed(String packageName, long firstInstallTime) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = firstInstallTime;
        // The APK path under /data/app is never created; only the package entries matter here.
        info.applicationInfo = app(packageName, new File("/data/app/" + packageName + ".apk"));
        return info;
    }

    @Test
    public void preExtractionEndsWhenAnAppsSizeCannotBeRead() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Gives the shadow storage manager a mounted primary volume that is backed by the app's
        // files dir.
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "emulated", context.getFilesDir(), "internal", Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        // The second package is installed 3_600_000 ms, that is one hour, after this one.
        shadowOf(context.getPackageManager()).installPackage(installed("com.android.calendar", 0));
        // Installed later than the system app, and with no storage stats to read.
        shadowOf(context.getPackageManager()).installPackage(installed("com.example.notes", 3_600_000));
        // Clears the singleton, so that no state from an earlier extraction carries over.
        ApplicationPreExtractor.resetApplicationPreExtractor();
        ApplicationPreExtractor extractor = ApplicationPreExtractor.getInstance();
        extractor.setIsXperiaPlatform(false);
        // A one-element array carries the result out of the lambda, because captured locals must
        // be effectively final.
        final ContentExtractor.Result[] result = new ContentExtractor.Result[1];

        // Extraction runs off the main thread, as in the app, and waits for every size query.
        Thread worker = new Thread(() -> result[0] = extractor.extractContent(context));
        // As a daemon, a worker that never returns cannot keep the JVM alive after the 20 s join
        // gives up.
        worker.setDaemon(true);
        worker.start();
        worker.join(TimeUnit.SECONDS.toMillis(20));

        // If the extractor waited forever for a size, the worker would still be running here.
        assertFalse("pre-extraction still waiting for sizes", worker.isAlive());
        // Only com.example.notes ends up in the list, so exactly one row is counted.
        assertEquals(1, result[0].primaryRowCount);
        assertEquals("com.example.notes",
                extractor.getPreExtractedApplicationInfoList().get(0).getApplicationInfo().packageName);
    }
}
