package com.velnenor.xperiatransfermobile.ios.backup;

import com.velnenor.xperiatransfermobile.ios.mbdb.MBDBParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Scans the iOS export path for backups.
 * 
 * On instantiation, this class scans the given path for iOS backups and keeps a list of
 * found backup paths, so the file system does not have to be scanned again each time a
 * given backup is needed.
 * 
 * Only backup directories containing both a Manifest.mbdb and a Manifest.plist file are kept.
 */
public class Backups {

    private static final boolean DEBUG = false;

    private static final String MANIFEST_MBDB  = "Manifest.mbdb";
    private static final String MANIFEST_PLIST = "Manifest.plist";
    private static final String STATUS_PLIST = "Status.plist";

    private List<Backup> mBackups = new ArrayList<Backup>(); // Will at least never be null

    private String mBasePath;

    /**
     * Calls scan() on construction.
     * 
     * @param basePath Path to directory containing the backup directories.
     */
    public Backups (String basePath) {

        mBasePath = basePath;

        // The directory is scanned once here, so getBackupDirs can be called repeatedly without
        // touching the file system.
        scan();
    }

    /**
     * Scans for backup directories.
     */
    public void scan () {
        File f = new File(mBasePath);
        // A missing base path, or one that is not a directory, leaves the list empty. listFiles
        // returns null on an I/O error, and the loop guard handles that case.
        if (f.isDirectory()) {
            // Iterate base dir >> contains the backup directories
            File[] backupDirs = f.listFiles();
            for (int i = 0; backupDirs != null && i < backupDirs.length; i++) {
                File backupDir = backupDirs[i];
                if (backupDir.isDirectory()) {
                    addBackup(backupDir);
                }
            }
        }
    }

    /**
     * Gets the list of backups. Never null.
     */
    public List<Backup> getBackupDirs() {
        return mBackups;
    }

    /**
     * Adds the path if it is a backup dir.
     */
    private void addBackup (File backupDir) {
        // For each backup folder, check if the directory contains an MBDB file
        File[] mbdbFiles = backupDir.listFiles();

        // A Backup is built for every directory, but it is only kept if both manifests are found
        // below.
        Backup newBackup = new Backup(backupDir);

        for (int j = 0; mbdbFiles != null && j < mbdbFiles.length; j++) {
            File mbdbFile = mbdbFiles[j];

            if (!mbdbFile.isDirectory()) {
                // Names are matched ignoring case. If two files differ only in case, the one
                // listed last wins, and listFiles gives no fixed order.
                if (MANIFEST_MBDB.equalsIgnoreCase(mbdbFile.getName())) {
                    newBackup.setManifestMbdb(mbdbFile);
                }
                else if (MANIFEST_PLIST.equalsIgnoreCase(mbdbFile.getName())) {
                    newBackup.setManifestPlist(mbdbFile);
                }
            }
        }

        // Only add if both mandatory files are present
        if (newBackup.getManifestMbdb() != null && newBackup.getManifestPlist() != null) {
            mBackups.add(newBackup);
        }
    }

    /**
     * A backup consists of a path containing all data relevant for a backup.
     *
     * This includes the backup directory, the manifest files and an MBDB parser.
     */
    public class Backup {
        /**
         * Not static, so each Backup holds a reference to its enclosing Backups.
         */
        File mBackupDir;
        File mManifestMbdb;
        File mManifestPlist;
        /**
         * Scanning never sets this, so it stays null until setMBDBParser is called.
         */
        MBDBParser mbdbParser;

        public Backup (File backupDir) {
            setBackupDir(backupDir);
        }

        public File getBackupDir () {
            return mBackupDir;
        }

        public void setBackupDir (File mBackupDir) {
            this.mBackupDir = mBackupDir;
        }

        public File getManifestMbdb () {
            return mManifestMbdb;
        }

        public void setManifestMbdb (File mManifestMbdb) {
            this.mManifestMbdb = mManifestMbdb;
        }

        public File getManifestPlist () {
            return mManifestPlist;
        }

        public void setManifestPlist (File mManifestPlist) {
            this.mManifestPlist = mManifestPlist;
        }

        public void setMBDBParser (MBDBParser mbdbParser) {
            this.mbdbParser = mbdbParser;
        }

        public MBDBParser getMBDBParser () {
            return this.mbdbParser;
        }
    }
}
