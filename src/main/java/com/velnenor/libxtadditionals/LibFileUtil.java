package com.velnenor.libxtadditionals;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * General Class for handling File utilities.
 */
public class LibFileUtil {

    /**
     * Constant String that defines the file name for a backup.
     */
    public static final String FILE_NAME_BACKUP = "backup";

    /**
     * List of all temp files.
     */
    private static final List<File> TEMP_FILES = new ArrayList<File>();

    /**
     * Map with all temp files and a list of related content. This is used to allow removal of files
     * by context.
     */
    private static final Map<String, List<File>> TEMP_CONTENT_FILES = new HashMap<String, List<File>>();

    /**
     * Run through all tracked temp files and remove the associated files.
     */
    public static void doCleanup() {
        // Only clears this list. Entries in TEMP_CONTENT_FILES stay, and a later per-content
        // cleanup of the same files is a no-op because deleteDirectory skips missing files.
        for (File file : TEMP_FILES) {
            deleteDirectory(file);
        }

        TEMP_FILES.clear();
    }

    /**
     * Run through all tracked temp files for a particular content name and remove the associated
     * files.
     */
    public static void doCleanup(String forContent) {
        // Unknown content names are ignored. Deleted files stay listed in TEMP_FILES until the
        // full cleanup.
        List<File> files = TEMP_CONTENT_FILES.get(forContent);

        if (files == null) {
            return;
        }

        for (File file : files) {
            deleteDirectory(file);
        }

        TEMP_CONTENT_FILES.remove(forContent);
    }

    /**
     * Add a temp file to be tracked.
     *
     * @param name  Name of the file
     * @param file  File related to the content.
     */
    public static void addTempFile(String name, File file) {
        // One file may be tracked under several names. TEMP_FILES keeps it once because
        // File.equals compares paths.
        if (!TEMP_CONTENT_FILES.containsKey(name)) {
            TEMP_CONTENT_FILES.put(name, new ArrayList<File>());
        }

        TEMP_CONTENT_FILES.get(name).add(file);

        if (!TEMP_FILES.contains(file)) {
            TEMP_FILES.add(file);
        }

    }

    /**
     * Create a File on the file system if it does not exist.
     *
     * @param file  File to be created if it does not exist.
     */
    public static void createFile(File file) {
        try {
            // A null file or an existing one is left untouched. A creation failure is only logged.
            if (file != null && !file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            LibLog.e("Error while creating Apk file: " + e.getMessage());
        }
    }

    /**
     * Copy one file to another. If the 'to' file does not exist it will first be created.
     * NOTE: this will only copy the file content to the destination without any metadata.
     *
     * @param from      The from file.
     * @param to        The to file.
     * @return Returns true on success.
     */
    public static boolean copyFile(File from, File to) {
        boolean ret = true;
        FileInputStream input = null;
        FileOutputStream output = null;

        try {
            if (!to.exists()) {
                to.createNewFile();
            }

            // A missing source is created empty, so the copy yields an empty destination rather
            // than failing.
            if (!from.exists()) {
                from.createNewFile();
            }

            input = new FileInputStream(from);
            output = new FileOutputStream(to);

            byte[] buf = new byte[8096];

            int len;
            while ((len = input.read(buf)) >= 0) {
                output.write(buf, 0, len);
            }
            output.flush();
        } catch (IOException e) {
            ret = false;
            LibLog.e("Error copying file", e);
        } finally {
            // Make sure to close all streams.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ioe) {
                    LibLog.e("Error closing output stream", ioe);
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException ioe) {
                    LibLog.e("Error closing input stream", ioe);
                }
            }
        }

        return ret;
    }

    /**
     * Get the checksum value for a file, from the path to the file.
     *
     * @param file
     *            The file to the file to get checksum value from.
     * @return The checksum value.
     */
    public static long getChecksum(File file) {
        // CRC32 fits in the low 32 bits of the long.
        Checksum sum = new CRC32();

        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));

            byte[] buf = new byte[1024];
            int len;

            while ((len = bis.read(buf)) >= 0) {
                sum.update(buf, 0, len);
            }

        } catch (IOException e) {
            // After an error the value covers only the bytes read before it, and is 0 if the file
            // could not be opened.
            LibLog.e("Error calculating checksum", e);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException ioe) {
                    LibLog.e("Error closing input stream", ioe);
                }
            }
        }

        return sum.getValue();
    }

    /**
     * Retrieve the path of the internal files folder.
     *
     */
    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Creates a reference to a temporary file in the files directory in a directory determined by
     * the package name.
     * @param context
     *            Application's {@link Context}
     * @param packageName
     *            The packageName of the related application.
     * @param fileName
     *            The name of the file
     * @return Returns the file reference; the file itself is not created.
     */
    public static File createTempFile(Context context, String packageName, String fileName) {

        // May be null if the directory could not be created. The two-argument File constructor
        // then treats fileName as a relative path.
        File tmpDir = getPackageDirectory(context, packageName);

        // defines the file
        return new File(tmpDir, fileName);
    }

    /**
     * Create a folder for packages on the file system.
     *
     * This will return a File for the package folder inside the {@link Context} file directory,
     * as returned by {@link Context#getFilesDir()}, or null if it could not be created.
     */
    private static File getPackageDirectory(Context context, String packageName) {
        String filesDir = LibFileUtil.getFilesDirPath(context);

        File packageDirectory = new File(filesDir + File.separator + packageName);
        if (!packageDirectory.exists() && !packageDirectory.mkdirs()) {
            packageDirectory = null;
        }
        return packageDirectory;
    }

    /**
     * Delete existing directory.
     *
     * @param dir
     *            File representing the directory you wish to delete.
     */
    private static void deleteDirectory(File dir) {
        // Also handles plain files: listFiles returns null for them, so only the final delete
        // runs. Children are removed depth-first so that each directory is empty when it is
        // deleted.
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }

        // Finally delete myself
        dir.delete();
    }

    /**
     * Filter files in a directory using a custom {@link FileFilter}
     *
     * @param dir
     *            Directory to filter out files in
     * @param filter
     *            The custom filter implementation
     * @return A list of all filtered files
     */
    public static List<File> filterFiles(File dir, FileFilter filter) {
        File[] fileList = dir.listFiles(filter);

        // listFiles gives null when dir is not a directory or cannot be read. The result here is
        // then an empty, modifiable list.
        if (fileList == null) {
            return new ArrayList<File>();
        }

        return new ArrayList<File>(Arrays.asList(fileList));
    }

}
