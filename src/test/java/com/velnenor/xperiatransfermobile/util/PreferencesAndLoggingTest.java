package com.velnenor.xperiatransfermobile.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.velnenor.xperiatransfermobile.TransferApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Preferences and logging: the log-to-file debug override decides whether log lines also go to
 * the log file, and the debug overrides land in the flags the rest of the app reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PreferencesAndLoggingTest {

    private final Context context = RuntimeEnvironment.getApplication();
    @Test
    public void logToFileOverrideWritesLogLinesToTheFile() throws Exception {
        // The logger fixes its file when the class loads, which may have been in an earlier test.
        Field field = TransferLogger.class.getDeclaredField("logFile");
        field.setAccessible(true);
        File logFile = (File) field.get(null);
        logFile.getParentFile().mkdirs();
        AppPreferences.setOverrideLogToFile(context, false);
        logFile.delete();
        TransferLogger.error("not in the file");
        assertFalse(logFile.exists());

        AppPreferences.setOverrideLogToFile(context, true);
        assertTrue(AppPreferences.isOverrideLogToFile(context));
        TransferLogger.error("written to the file");
        String content = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(content.contains("written to the file"));
        assertFalse(content.contains("not in the file"));
        AppPreferences.setOverrideLogToFile(context, false);
    }

    @Test
    public void aLogFileThatCannotBeMadeLeavesLoggingWorking() throws Exception {
        Field field = TransferLogger.class.getDeclaredField("logFile");
        field.setAccessible(true);
        // The log file's folder is missing, so the log file can be neither made nor written.
        File folder = ((File) field.get(null)).getParentFile();
        if (folder.exists()) {
            try (Stream<Path> paths = Files.walk(folder.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        AppPreferences.setOverrideLogToFile(context, true);
        try {
            TransferLogger.error("kept in the log only");
            TransferLog.e("kept in the log only");
        } finally {
            AppPreferences.setOverrideLogToFile(context, false);
        }
    }

    @Test
    public void debugOverridesLandInTheFlagsTheAppReads() {
        AppPreferences.setOverrideForceXtCloudProduction(context, true);
        AppPreferences.setOverrideSaveAndroidBackup(context, true);
        AppPreferences.setOverrideSaveIosBackup(context, false);
        assertTrue(TransferApplication.isDeviceSupported);
        assertTrue(TransferApplication.isIosBackupEnabled);
        assertFalse(TransferApplication.isMediaSyncEnabled);
        assertTrue(AppPreferences.isOverrideForceXtCloudProduction(context));
    }

    @Test
    public void unknownSigningCertificateIsNeverATestOrLiveBuild() {
        // No signing certificate ships with the app, so this build's signature matches none.
        assertFalse(SignatureVerifier.isKnownSignature(context));
        assertFalse(SignatureVerifier.isTestBuild(context));
        assertFalse(SignatureVerifier.isLiveBuild(context));
    }
}
