package com.velnenor.libxtadditionals;

/**
 * The transfer type lives in a static field, so one value is shared by the whole process until
 * setTransferType is called again.
 */
public class TransferUtils {

    /**
     * Supported types of transfers.
     */
    public enum TransferType {
        IPHONE,
        WINDOWS_PHONE,
        ANDROID,
        SDCARD
    }

    /**
     * Transfer type used for current transfer. This value needs to be set up by the app, using
     * {@link TransferUtils#setTransferType(TransferType)} method.
     */
    private static TransferType sTransferType = TransferType.ANDROID;

    /**
     * Indicates if current transfer Windows Phone.
     */
    public static boolean isWindowsPhoneTransfer() {
        return sTransferType == TransferType.WINDOWS_PHONE;
    }

    /**
     * Indicates if current transfer Iphone.
     */
    public static boolean isIPhoneTransfer() {
        return sTransferType == TransferType.IPHONE;
    }

    /**
     * Indicates if current transfer is SD card restore.
     */
    public static boolean isSdCardTransfer() {
        return sTransferType == TransferType.SDCARD;
    }

    /**
     * Set the transfer type currently used.
     *
     * @param transferType The type of transfer.
     */
    public static void setTransferType(TransferType transferType) {
        // Null is accepted. If it is set, every is...Transfer method returns false and
        // getTransferType returns null.
        sTransferType = transferType;
    }

    /**
     * Get the transfer type currently used.
     *
     * @return The transfer type.
     */
    public static TransferType getTransferType() {
        return sTransferType;
    }
}
