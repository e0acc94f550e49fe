package com.velnenor.libxtadditionals.backupmanager;

import com.velnenor.libxtadditionals.Encryption;

import java.nio.charset.Charset;

/**
 * This class contains all the parameters for doing a backup and restoring data.
 * Use this class together with ParameterBuilder to create an object.
 *
 * @See also {@link ParameterBuilder}
 */
public class BackupRestoreParameters {
    /**
     * Fields are copied once from the builder and have no setters. A built object therefore does
     * not change later, except for the contents of the package name array it shares with the
     * caller.
     */
    private String[] mPackageNames;
    private boolean mIncludeApks;
    private boolean mIncludeObbs;
    private boolean mIncludeShared;
    private boolean mDoAllApps;
    private boolean mIncludeSystemApps;
    private String mEncryptionPassword;
    private String mCurrentPassword;
    private boolean mDoCompress;
    private boolean mIncludeWidgets;
    private boolean mIncludeKeyValue;

    /**
     * Package names to backup/restore.
     * @return Array of package names.
     */
    public String[] getPackageNames() {
        // Returns the stored array itself. It is null if addPackageNames was never called, and
        // empty if it was called with no arguments.
        return mPackageNames;
    }

    /**
     * If set, the backup will include apks.
     * @return true if the backup will include apks.
     */
    public boolean includeApks() {
        return mIncludeApks;
    }

    /**
     * If set, the backup will include obbs.
     * @return true if the backup will include obbs(Opaque Binary Blob).
     */
    public boolean includeObbs() {
        return mIncludeObbs;
    }

    /**
     * If set, the backup will include content from shared storage.
     * @return true if the backup will include content from shared storage.
     */
    public boolean includeShared() {
        return mIncludeShared;
    }

    /**
     * If set, the backup will perform a backup of all apps.
     * @return true if the backup will perform a backup of all apps.
     */
    public boolean doAllApps() {
        return mDoAllApps;
    }

    /**
     * If set, the backup will include system apps.
     * @return true if the backup will include system apps.
     */
    public boolean includeSystemApps() {
        return mIncludeSystemApps;
    }

    /**
     * Returns currently set password.
     * @return @String the current password.
     */
    public String getCurrentPassword() {
        // Null unless setCurrentPassword was called on the builder.
        return mCurrentPassword;
    }

    /**
     * Returns encryption password set to be used for encrypting the backup.
     * @return @String the encryption password.
     */
    public String getEncryptionPassword() {
        return mEncryptionPassword;
    }

    /**
     * Returns encryption password set to be used for encrypting the backup in byte form.
     * @return the UTF-8 bytes of the encryption password, or null if none is set.
     */
    public byte[] getEncryptionPasswordBytes() {
        // No password stays null rather than becoming an empty array, so callers can tell the two
        // cases apart.
        if (mEncryptionPassword == null) {
            return null;
        } else {
            // Encoded as UTF-8 on each call, so the byte count can exceed the character count:
            // "abc" gives 3 bytes, "é" gives 2.
            return mEncryptionPassword.getBytes(Charset.forName("UTF-8"));
        }
    }

    /**
     * If set, file contents will be compressed.
     * @return true if the backup will include compression.
     */
    public boolean doCompress() {
        return mDoCompress;
    }

    /**
     * If set, the backup will include widgets.
     * @return true if the backup will include widgets.
     */
    public boolean includeWidgets() {
        return mIncludeWidgets;
    }

    /**
     * If set, the backup will include key value.
     * @return true if the backup will include key value.
     */
    public boolean includeKeyValue() {
        return mIncludeKeyValue;
    }

    /**
     * Private, so build() is the only way to obtain an instance.
     */
    private BackupRestoreParameters(ParameterBuilder builder) {
        this.mPackageNames = builder.mPackageNames;
        this.mIncludeApks = builder.mIncludeApks;
        this.mIncludeObbs = builder.mIncludeObbs;
        this.mIncludeShared = builder.mIncludeShared;
        this.mDoAllApps = builder.mDoAllApps;
        this.mIncludeSystemApps = builder.mIncludeSystemApps;
        this.mEncryptionPassword = builder.mEncryptionPassword;
        this.mCurrentPassword = builder.mCurrentPassword;
        this.mDoCompress = builder.mDoCompress;
        this.mIncludeWidgets = builder.mIncludeWidgets;
        this.mIncludeKeyValue = builder.mIncludeKeyValue;
    }

    /**
     * This class is used for creating a BackupRestoreParameter object.
     * By using this builder pattern, multiple optional parameters could be provided.
     */
    public static class ParameterBuilder {
        /**
         * Flags never set stay false and references stay null, since nothing here assigns
         * defaults.
         */
        private String[] mPackageNames;
        private boolean mIncludeApks;
        private boolean mIncludeObbs;
        private boolean mIncludeShared;
        private boolean mDoAllApps;
        private boolean mIncludeSystemApps;
        /**
         * Final and assigned only by the constructor, because the encryption password is the one
         * value every builder must be given.
         */
        private final String mEncryptionPassword;
        private String mCurrentPassword;
        private boolean mDoCompress;
        private boolean mIncludeWidgets;
        private boolean mIncludeKeyValue;

        /**
         * The raw bytes are not kept. Only the string that Encryption derives from them is stored.
         */
        public ParameterBuilder(byte[] encryptionPassword) {
            this.mEncryptionPassword = Encryption.getEncryptionPassword(encryptionPassword);
        }

        /**
         * The specific packages to perform backup/restore.
         *
         * @param packageNames Strings of package names for the packages.
         * @return the ParameterBuilder for some chaining.
         */
        public ParameterBuilder addPackageNames(String... packageNames) {
            // Replaces any earlier list instead of adding to it. The varargs array is kept by
            // reference, not copied.
            this.mPackageNames = packageNames;
            return this;
        }

        /**
         * If set, the backup will include apks.
         *
         * @param includeApks Flag for apks.
         * @return the ParameterBuilder for some chaining.
         */
        public ParameterBuilder doIncludeApks(boolean includeApks) {
            this.mIncludeApks = includeApks;
            return this;
        }

        /**
         * If set, the backup will include obbs.
         *
         * @param includeObbs Flag for obbs(Opaque Binary Blob).
         * @return the ParameterBuilder for some chaining.
         */
        public ParameterBuilder doIncludeObbs(boolean includeObbs) {
            this.mIncludeObbs = includeObbs;
            return this;
        }

        /**
         * If set, the backup will include content from shared storage.
         *
         * @param includeShared Flag for shared storage content.
         * @return the ParameterBuilder for some chaining.
         */
        public ParameterBuilder doIncludeShared(boolean includeShared) {
            this.mIncludeShared = includeShared;
            return this;
        }

        /**
         * If set, the backup will perform a backup of all apps.
         *
         * @param doAllApps Flag for all apps.
         * @return the ParameterBuilder for some chaining.
         */
        public ParameterBuilder doAllApps(boolean doAllApps) {
            this.mDoAllApps = doAllApps;
            return this;
        }

        /**
         * If set, the backup will include system apps.
         *
         * @param includeSystemApps Flag for system apps.
         * @return the ParameterBuilder for some chaining.
         */
        public ParameterBuilder doIncludeSystemApps(boolean includeSystemApps) {
            this.mIncludeSystemApps = includeSystemApps;
            return this;
        }

        /**
         * If set, file contents will be compressed.
         *
         * @param doCompress Flag for file compression.
         * @return the ParameterBuilder for some chaining.
         */
        public ParameterBuilder doCompress(boolean doCompress) {
            this.mDoCompress = doCompress;
            return this;
        }

        /**
         * If set, the backup will include widgets.
         *
         * @param includeWidget Flag for widgets.
         * @return the ParameterBuilder for some chaining.
         */
        public ParameterBuilder doIncludeWidgets(boolean includeWidget) {
            this.mIncludeWidgets = includeWidget;
            return this;
        }

        /**
         * If set, the backup will include key value.
         *
         * @param includeKeyValues Flag for key values.
         * @return the ParameterBuilder for some chaining.
         */
        public ParameterBuilder doIncludeKeyValue(boolean includeKeyValues) {
            this.mIncludeKeyValue = includeKeyValues;
            return this;
        }

        /**
         * Sets the current password, used when a previous encryption is in place.
         *
         * @param password Current encryption password from the backup file.
         * @return the ParameterBuilder for some chaining.
         */
        public ParameterBuilder setCurrentPassword(String password) {
            // This is separate from the encryption password given to the constructor. Both are
            // forwarded to the backup call.
            mCurrentPassword = password;
            return this;
        }

        /**
         * Builds the BackupRestoreParameter object with the provided parameters.
         *
         * @return A {@link BackupRestoreParameters} object with the provided parameters.
         */
        public BackupRestoreParameters build() {
            // Each call creates a new object from the current builder state. Later builder calls
            // do not affect objects already built, except through the shared package name array.
            return new BackupRestoreParameters(this);
        }
    }
}
