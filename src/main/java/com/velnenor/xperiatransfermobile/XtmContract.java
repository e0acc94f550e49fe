package com.velnenor.xperiatransfermobile;

import android.net.Uri;

/** This contract provides the interface for interaction between XTM and XTM app.
This class cannot be instantiated. */
public final class XtmContract{

  /** This class provides columns for each key.
This class cannot be instantiated. */
  public static class Common{

    /**
     * Private, so only the constants are used. The availability flags are powers of two (1, 2, 4,
     * 8) and can be combined with OR into one AVAILABLE_TRANSFER_TYPES value, for example Android
     * plus iOS is 3.
     */
    private Common(){
    }

    /** This column represents the KEY for the version.*/
    public static final String VERSION = "version";

/** Flag for an available Android transfer.*/
    public static final int ANDROID_TRANSFER_AVAILABLE= 1;

/** Flag for an available iOS transfer.*/
    public static final int IOS_TRANSFER_AVAILABLE= 2;

/** Flag for an available Windows transfer.*/
    public static final int WINDOWS_TRANSFER_AVAILABLE= 4;

/** Flag for another available transfer.*/
    public static final int OTHER_TRANSFER_AVAILABLE= 8;

    /** This column represents the KEY for specifying the available
transfer types on the selected old device.*/
    public static final String AVAILABLE_TRANSFER_TYPES = "available_transfer_types";

    /** This column represents the key present in the Bundle returned when querying XTM content
    provider for available SD card backups.*/
    public static final String SD_CARD_BACKUP_FOUND = "sd_card_backup_found";
  }

  /** This class provides columns for receiver and sender status values.
This class cannot be instantiated. */
  public static class TransferValues{

    /**
     * Status values use bits 4 and 5 (16, 32, 48) and results use the low bits (0 to 2), so one
     * int can carry both. For example, finished with failure is 32 | 2 = 34, and masking with 0x30
     * gives back 32.
     */
    private TransferValues(){
    }
    /** --- sending status --- */
    public static final String SENDER_TRANSFER_STATUS = "sender_transfer_status";
/** Transfer status: none. */
    public static final int TRANSFER_STATUS_NONE = 0;

/** Transfer status: ongoing. */
    public static final int TRANSFER_STATUS_ONGOING = 1 << 4;

/** Transfer status: finished. */
    public static final int TRANSFER_STATUS_FINISHED = 2 << 4;

/** Transfer status: paused. */

    public static final int TRANSFER_STATUS_PAUSED = 3 << 4;
/** Transfer result: none. */
    public static final int TRANSFER_STATUS_RESULT_NONE = 0;

/** Transfer result: success. */
    public static final int TRANSFER_STATUS_RESULT_SUCCESS = 1;

/** Transfer result: failure. */
    public static final int TRANSFER_STATUS_RESULT_FAILURE = 2;


    /** --- receiving status --- */
    public static final String RECEIVER_TRANSFER_STATUS = "receiver_transfer_status";
  }
  /** This URI can be used to access values stored in XTM.*/
  public static final Uri CONTENT_URI = Uri.parse("content://com.velnenor.xperiatransfermobile.provider");

  /**
   * Must equal the host of CONTENT_URI. Change both together.
   */
  public static final String AUTHORITY = "com.velnenor.xperiatransfermobile.provider";
  /** This constant defines the launch action of XTM.*/
  public static final String ACTION_LAUNCH = "com.velnenor.xperiatransfermobile.intent.action.LAUNCH";
  public static final String EXTRA_TRANSFER_TYPE = "com.velnenor.xperiatransfermobile.intent.extra.TRANSFER_TYPE";
  /**
   * These codes go in EXTRA_TRANSFER_TYPE. They are numbered apart from the availability flags, so
   * iOS is 1 here but 2 as a flag.
   */
  public static final int TRANSFER_TYPE_UNSUPPORTED = -1;
  public static final int TRANSFER_TYPE_IOS = 1;
  public static final int TRANSFER_TYPE_ANDROID = 2;
  public static final int TRANSFER_TYPE_WINDOWS = 3;
  public static final int TRANSFER_TYPE_ICLOUD = 4;
  public static final int TRANSFER_TYPE_XTCLOUD_UPLOAD = 5;
  public static final int TRANSFER_TYPE_XTCLOUD_DOWNLOAD = 6;
  public static final int TRANSFER_TYPE_XPERIA = 7;
  public static final int TRANSFER_TYPE_SD_CARD = 8;

  public static final int TRANSFER_TYPE_SD_CARD_BACKUP = 9;

  public static final int TRANSFER_TYPE_SD_CARD_RESTORE = 10;

  /** Extra telling which kind of device the data is coming from. */

  public static final String EXTRA_OLD_DEVICE = "com.velnenor.xperiatransfermobile.intent.extra.OLD_DEVICE";
  /**
   * These codes go in EXTRA_OLD_DEVICE, where 0 means the kind of device is not known.
   */
  public static final int OLD_DEVICE_UNKNOWN = 0;
  public static final int OLD_DEVICE_XPERIA = 1;
  public static final int OLD_DEVICE_ANDROID = 2;
  public static final int OLD_DEVICE_IOS = 3;
  public static final int OLD_DEVICE_WINDOWS = 4;
  public static final String EXTRA_PREFER_CLOUD = "com.velnenor.xperiatransfermobile.intent.extra.PREFER_CLOUD";

  /**
   * 5 sits just past the OLD_DEVICE_ codes, so it never equals one of them.
   */
  public static final int PREFER_CLOUD = 5;

  public static final String EXTRA_SUPPORTED_CONTENTS = "com.velnenor.xperiatransfermobile.intent.extra.EXTRA_SUPPORTED_CONTENTS";
  /**
   * The same string as Manifest.permission.READ. Keep the two in step.
   */
  public static final String PERMISSION = "com.velnenor.xperiatransfermobile.permission.provider.READ";

  /**
   * Private, so the class holds constants only.
   */
  private XtmContract(){
  }
}
