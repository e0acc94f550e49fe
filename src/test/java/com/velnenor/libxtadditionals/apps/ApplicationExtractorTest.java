package com.velnenor.libxtadditionals.apps;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.velnenor.libxtadditionals.XtmFiles;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

/** The APKs of the chosen apps are copied for sending; an app without one counts as missing. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class ApplicationExtractorTest {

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
        XtmFiles.writePlain(apk, "PK-apk-bytes");
        File out = new File(context.getCacheDir(), "apps");
        ApplicationExtractor extractor = new ApplicationExtractor(Arrays.asList(
                app("com.example.notes", apk), app("com.example.gone", new File("/nonexistent.apk"))),
                out.getPath());
        extractor.setOutputPath(out.getPath(), ContentExtractor.EncryptionType.NoEncryption, null);

        ContentExtractor.Result result = extractor.extractContent(context);

        assertEquals(ContentExtractor.Result.PARTIAL_SUCCESS, result.result);
        assertEquals(1, result.outputs.size());
        File copied = new File(result.outputFiles.get(0));
        assertEquals("com.example.notes.apk", copied.getName());
        assertEquals(apk.length(), copied.length());
    }
}
