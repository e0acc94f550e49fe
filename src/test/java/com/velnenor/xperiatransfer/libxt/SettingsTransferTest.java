/*
 * Runs the settings transfer end to end on one device. A ContentExtractor reads the Global and
 * System settings into an AES-encrypted file, and the test then changes both values. A
 * ContentMerger decrypts that file with the same key and writes it back through the content
 * resolver. The old values coming back show that each key returned to the table it came from.
 */
package com.velnenor.xperiatransfer.libxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/**
 * Device settings are read key by key into an encrypted file on the sender and written back into
 * the settings tables on the receiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class SettingsTransferTest {

    /**
     * The 16 ASCII characters give a 16-byte key, used both to encrypt and to decrypt.
     */
    private static final byte[] KEY = "0011223344556677".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void settingsArriveInTheirTables() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver cr = context.getContentResolver();
        Settings.Global.putString(cr, "auto_time", "0");
        Settings.System.putString(cr, "date_format", "dd-MM-yyyy");
        ContentExtractor extractor = new ContentExtractor(ContentExtractor.ContentType.Settings);
        extractor.setOutputPath(context.getCacheDir().getPath(), ContentExtractor.EncryptionType.AESEncryption, KEY);
        ContentExtractor.Result extracted = extractor.extractContent(context);
        assertEquals(ContentExtractor.Result.SUCCESS, extracted.result);
        // At least the two keys set above are read; settings already present may add more rows.
        assertTrue(extracted.primaryRowCount >= 2);
        // Changing the values after extraction lets the later checks prove that the merge wrote
        // them, rather than that they were never touched.
        Settings.Global.putString(cr, "auto_time", "1");
        Settings.System.putString(cr, "date_format", "yyyy-MM-dd");

        ContentMerger merger = new ContentMerger(ContentMerger.ContentType.Settings);
        merger.setContentProviderMerge(context);
        merger.setScratchPath(context.getCacheDir().getPath());
        merger.addSourceFilePath(extracted.outputFiles.get(0), ContentMerger.ContentType.Settings,
                ContentMerger.EncryptionType.AESEncryption, KEY, null);
        ContentMerger.Result merged = merger.mergeContent();

        assertEquals(ContentMerger.Result.SUCCESS, merged.result);
        assertEquals("0", Settings.Global.getString(cr, "auto_time"));
        assertEquals("dd-MM-yyyy", Settings.System.getString(cr, "date_format"));
        // The merge either adds or filters out each extracted row, so the two counts together
        // equal the rows read.
        assertEquals(extracted.primaryRowCount, merged.addedContentCount + merged.filteredContentCount);
    }
}
