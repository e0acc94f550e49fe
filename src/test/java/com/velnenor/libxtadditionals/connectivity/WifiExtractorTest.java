package com.velnenor.libxtadditionals.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import com.velnenor.xperiatransfer.libxt.ContentExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Wi-Fi networks are taken from a full backup of the settings provider; where the platform gives
 * no backup the extraction fails and leaves no file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class WifiExtractorTest {

    @Test
    public void failsWithoutBackupAndLeavesNoFile() {
        Context context = RuntimeEnvironment.getApplication();
        WifiExtractor extractor = new WifiExtractor();
        extractor.setOutputPath(context.getCacheDir().getPath(), ContentExtractor.EncryptionType.NoEncryption, null);

        ContentExtractor.Result result = extractor.extractContent(context);

        assertEquals(ContentExtractor.Result.ERROR, result.result);
        assertFalse(new File(context.getCacheDir(), "wifi_networks").exists());
    }
}
