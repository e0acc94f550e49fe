package com.velnenor.libxtadditionals.apps;

import android.content.pm.ApplicationInfo;

import com.velnenor.libxtadditionals.LibFileUtil;
import com.velnenor.libxtadditionals.LibLog;

import java.io.File;
import java.util.AbstractMap;
import java.util.Map;

/**
 * Copies the base APK of an application into the output directory.
 */
public class ApkExtractor {

    /**
     * @return the written file's path and size, or null when the app gave no file
     */
    public Map.Entry<String, Long> extractApp(ApplicationInfo applicationInfo,
            ApplicationExtractor extractor, String outputDirPath) {
        if (applicationInfo.sourceDir == null || outputDirPath == null) {
            return null;
        }
        File apk = new File(applicationInfo.sourceDir);
        File outputDir = new File(outputDirPath);
        if (!apk.isFile() || (!outputDir.isDirectory() && !outputDir.mkdirs())) {
            LibLog.e("No APK to extract for " + applicationInfo.packageName);
            return null;
        }
        File output = new File(outputDir, applicationInfo.packageName + ".apk");
        if (!LibFileUtil.copyFile(apk, output)) {
            output.delete();
            return null;
        }
        return new AbstractMap.SimpleEntry<String, Long>(output.getPath(), output.length());
    }
}
