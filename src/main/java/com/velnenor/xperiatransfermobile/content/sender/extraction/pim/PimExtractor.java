/*
 * Runs one content extraction on a background AsyncTask and turns its result into file sets and a
 * status on the item. start runs its checks in order and only then launches an ExtractTask. That
 * task builds an init vector from mode, picks a key by transfer type, points the ContentExtractor
 * at the external temp path and calls extractContent. onPostExecute passes the ExtractionOutput to
 * dispatchStatus(ExtractionOutput). That method maps the result code to an ExtractorStatus,
 * renames each output file with a random hex suffix, broadcasts a media scan for it and stores the
 * primary and optional secondary file sets. Subclasses swap in another extractor by overriding
 * createExtractor.
 */
package com.velnenor.xperiatransfermobile.content.sender.extraction.pim;

import com.velnenor.xperiatransfermobile.util.PermissionUtil;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.velnenor.libxtadditionals.TransferUtils;
import com.velnenor.libxtadditionals.util.InvalidEncryptionKeyException;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;
import com.velnenor.xperiatransfer.libxt.ContentInfo;
import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.ConversationStats;
import com.velnenor.xperiatransfermobile.content.crypto.AppEncryption;
import com.velnenor.xperiatransfermobile.content.crypto.KeyManager2;
import com.velnenor.xperiatransfermobile.content.extraction.CountedFileSet;
import com.velnenor.xperiatransfermobile.content.extraction.FileSet;
import com.velnenor.xperiatransfermobile.content.sender.extraction.Extractor2;
import com.velnenor.xperiatransfermobile.content.sender.extraction.pim.apps.AppDataExtractor;
import com.velnenor.xperiatransfermobile.util.AppConfig;
import com.velnenor.xperiatransfermobile.util.ContentTypeMapper;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.TransferAnalytics;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import com.velnenor.xperiatransfermobile.util.idd.IddEventKeys;
import com.velnenor.xperiatransfermobile.util.idd.IddReporter;

import java.io.File;
import java.security.SecureRandom;
import java.util.Random;

public class PimExtractor extends Extractor2 {

  protected Context context;
  /**
   * Replaced on every start, so cancel reaches only the most recently started task.
   */
  protected ExtractTask extractionTask;
  protected AppEncryption contentConfig;
  /**
   * Created lazily by createExtractor and kept, so later starts reuse the same instance.
   */
  protected ContentExtractor extractor;
  /**
   * Read by generateKey: 1 gives no init vector, 4 gives the stored salt, and any other value
   * gives 16 random bytes.
   */
  protected int mode;
  /**
   * Read only by cancel; when true, the unknown-app analytics event is not tracked again.
   */
  protected boolean analyticsSent;

  /**
   * Constructor for the Java Class PimExtractor
   * Note: ContentType must be a CONTENT_TYPE that is supported by the
   * PimExtractor.
   *
   * @param context       the applicationContext
   * @param contentType   the content type supported
   * @param contentConfig the contentConfig for the ContentType
   */
  public PimExtractor(
          Context context,
          ContentType2 contentType,
          AppEncryption contentConfig,
          int extractionMode) {

    super(contentType);
    this.context = context;
    this.contentConfig = contentConfig;
    this.mode = extractionMode;
  }

  /**
   * Builds the extractor on the first call from the type that ContentTypeMapper maps the content
   * type to, then returns that cached instance.
   */
  protected ContentExtractor createExtractor() {
    if (extractor == null) {
      extractor = new ContentExtractor(ContentTypeMapper.toExtractorType(this.getContentType()));
    }
    return extractor;
  }

  /**
   * Checks the content item and starts the extraction in the background.
   * Method dispatches an error status if one of the checks fails.
   */
  @Override
  public void start() {
    // Each check that fails dispatches exactly one status and returns, so no task is created for
    // that start.
    if (PermissionUtil.arePermissionsDeniedForContent(context, getContentType())) {
      TransferLogger.info("Content " + getContentType().toString() + " doesn't have a permission.");
      dispatchStatus(ExtractorStatus.NO_PERMISSION);
      return;
    }

    // check BM on sender
    if (!getItem().isEnabled()) {
      TransferLogger.info("Content " + getContentType().toString() + " BackupManager are not compatible");
      dispatchStatus(ExtractorStatus.BACKUP_MANAGER_NOT_COMPATIBLE);
      TransferLogger.info("Content " + getContentType().toString() + " version not match.");
      return;
    }

    //The version of content should match at both sender and receiver.
    if (!getItem().isAvailable()) {
      TransferLogger.info("Content " + getContentType().toString() + " version not match.");
      dispatchStatus(ExtractorStatus.VERSION_DO_NOT_MATCH);
      return;
    }

    // Runs only after enablement and availability pass, and reports NOT_SUPPORTED when the item
    // does not match.
    if (!getItem().isMatching()) {
      TransferLogger.info("Content " + getContentType().toString() + " not supported.");
      dispatchStatus(ExtractorStatus.NOT_SUPPORTED);
      return;
    }

    TransferLogger.debug("PimExtractor.startExtraction, content: " + getContentType());

    this.extractionTask = new ExtractTask();
    extractionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Cancels the running extraction. For app data extraction the analytics
   * event is tracked first unless it was already sent.
   */
  @Override
  public void cancel() {
    // The instanceof check limits tracking to app data extraction; elapsed time is now minus the
    // backup start time.
    if (this instanceof AppDataExtractor && !analyticsSent) {
      TransferAnalytics.getInstance().trackUnknownApp(
              DeviceManager.getDeviceCommercialName(),
              ((AppDataExtractor) this).getBackupPackage(),
              System.currentTimeMillis() - ((AppDataExtractor) this).getBackupStartTime());
    }
    // The task is null when cancel comes before start, and then nothing else happens.
    if (this.extractionTask != null) {
      this.extractionTask.cancelExtraction(true);
    }
  }

  /**
   * Stores the extraction output on the item and dispatches the resulting status.
   *
   * @param output holds an extraction result from ContentExtractor
   */
  protected void dispatchStatus(ExtractionOutput output) {
    ContentExtractor.Result result = output.getResult();
    ExtractorStatus status = ExtractorStatus.UNKNOWN;
    // An empty set is the default, so markExtractionDone gets a non-null set even on failure or an
    // unmapped code.
    CountedFileSet fileSet = new CountedFileSet();
    FileSet secondaryFileSet = null;
    // Result is null when the task saw cancellation before extracting or the key was rejected.
    if (result == null) {
      status = ExtractorStatus.NO_DATA;
    } else {
      // Codes 0 to 3 give NO_DATA, 4 gives CANCELED, 5 gives SUCCESS, 6 gives PARTIAL_SUCCESS, and
      // any other code leaves UNKNOWN with an empty set.
      switch (result.result) {
        case 0:
        case 1:
        case 2:
        case 3:
          status = ExtractorStatus.NO_DATA;
          break;
        case 4:
          status = ExtractorStatus.CANCELED;
          break;
        case 5:
        case 6:
          if (result.result == 5) {
            status = ExtractorStatus.SUCCESS;
            // Only full success stores a checksum, taken from the first output's checksum field.
            getItem().setChecksum(String.valueOf(result.outputs.get(0).checksum));
          } else {
            status = ExtractorStatus.PARTIAL_SUCCESS;
          }

          // The first output file is the primary one; its row count becomes the set's count.
          String path = result.outputFiles.get(0);
          File file = new File(path);
          file = renameWithRandomSuffix(file);

          notifyMediaScanner(file);

          fileSet = new CountedFileSet(file, result.primaryRowCount);
          // Tags the set with the init vector used for this extraction so it can be paired with
          // the file later.
          fileSet.setKey(output.getKey());

          // A secondary set is built only when there are exactly two output files; any further
          // files are ignored.
          if (result.outputFiles.size() == 2) {
            String secondaryPath = result.outputFiles.get(1);
            File secondaryFile = new File(secondaryPath);
            secondaryFile = renameWithRandomSuffix(secondaryFile);
            notifyMediaScanner(secondaryFile);
            secondaryFileSet = new FileSet(secondaryFile);
            secondaryFileSet.setKey(output.getKey());
          }
          break;
        default:
          break;
      }
    }
    getItem().markExtractionDone(fileSet);

    if (secondaryFileSet != null) {
      // Runs after markExtractionDone so the primary set is recorded before the secondary source
      // is attached.
      getItem().setSource(secondaryFileSet, true);
    }

    // For conversations the item's extra is cast to ConversationStats and filled with the SMS and
    // MMS counts from the result.
    if (result != null && getItem().getContentType() == ContentType2.CONVERSATIONS) {
      ConversationStats stats = (ConversationStats) getItem().getExtra();
      stats.setSmsCount(result.getContentInfoCount(ContentInfo.ContentInfoType.SMSMessages));
      stats.setMmsCount(result.getContentInfoCount(ContentInfo.ContentInfoType.MMSMessages));
    }

    dispatchStatus(status);
  }

  protected void notifyMediaScanner(File file) {
    Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
    Uri contentUri = Uri.fromFile(file);
    mediaScanIntent.setData(contentUri);
    context.sendBroadcast(mediaScanIntent);
  }

  /**
   * Inserts eight hex digits before the last dot; for example, contacts.vcf with nextInt
   * 0x1a2b3c4d becomes contacts1a2b3c4d.vcf, and negative values also give eight digits.
   */
  protected File renameWithRandomSuffix(File file) {
    Random rand = new Random();
    int rndNumber = rand.nextInt();
    String tail = String.format("%08x", rndNumber);

    String name = file.getName();
    int index = name.lastIndexOf('.');
    // A name without a dot gets the suffix at its end.
    if (index < 0) {
      name = name + tail;
    } else {
      name = name.substring(0, index) + tail + name.substring(index);
    }

    File renamedFile = new File(file.getParentFile(), name);

    // If the rename fails, the original file is returned, so callers always get a path that
    // existed before the call.
    if (file.renameTo(renamedFile)) {
      file = renamedFile;
    }

    return file;
  }

  /**
   * ExtractionOutput holds the ContentExtractor.Result and the init vector
   * used for the extraction.
   */
  public class ExtractionOutput {
    private ContentExtractor.Result result;
    /**
     * Holds the init vector from generateKey, which is null when mode is 1 or encryption is
     * disabled.
     */
    private byte[] key;

    public ExtractionOutput(ContentExtractor.Result result, byte[] key) {
      this.result = result;
      this.key = key;
    }

    public byte[] getKey() {
      return key;
    }

    public ContentExtractor.Result getResult() {
      return result;
    }
  }

  /**
   * Runs the extraction in the background.
   */
  private class ExtractTask
          extends AsyncTask<Void, Void, ExtractionOutput> {

    /**
     * The task's own reference for cancelExtraction; it stays null until doInBackground runs, so
     * an earlier cancel only cancels the task.
     */
    private ContentExtractor extractor;

    @Override
    protected ExtractionOutput doInBackground(Void... params) {

      byte[] initVector = generateKey();
      ContentExtractor extractor = createExtractor();
      this.extractor = extractor;

      byte[] key;
      // SD card transfers take the key from KeyManager2, and all others take it from the content
      // config.
      if (TransferUtils.getTransferType() == TransferUtils.TransferType.SDCARD) {
        key = KeyManager2.getKey();
      } else {
        key = contentConfig.getEncryptionKey();
      }

      ContentExtractor.Result result = null;
      if (this.extractor != null) {
        try {
          this.extractor.setOutputPath(
                  StorageFileUtils.getExternalTempPath(context),
                  contentConfig.getExtractionEncryptionType(),
                  key,
                  initVector);
          // Skips extraction if cancellation arrived while the output path was being set up.
          if (!isCancelled()) {
            result = this.extractor.extractContent(context);
          }
        } catch (InvalidEncryptionKeyException e ) {
          TransferLogger.error(e.getMessage());
          IddReporter.reportError(IddReporter.formatSecretKeyError(
                  item.getContentType(), IddEventKeys.SecretKeyError.SENDER_SECRETKEYSPEC_ERROR));
        }
      }
      return new ExtractionOutput(result, initVector);
    }

    /**
     * Stops the extractor's own work first, then marks the AsyncTask cancelled.
     */
    public void cancelExtraction(boolean interruptThread) {
      if (extractor != null) {
        extractor.cancel();
      }
      cancel(interruptThread);
    }

    @Override
    protected void onPostExecute(ExtractionOutput output) {
      super.onPostExecute(output);
      // Runs on the main thread and is not called once the task is cancelled.
      dispatchStatus(output);
    }

    @Override
    protected void onCancelled(ExtractionOutput output) {
      super.onCancelled(output);
      // Dispatches CANCELED directly, so no file set is marked done for a cancelled task.
      dispatchStatus(ExtractorStatus.CANCELED);
    }

    /**
     * Creates the encryption init vector for the current mode: none, the
     * stored salt, or 16 random bytes.
     *
     * @return the encryption init vector or null
     */
    private byte[] generateKey() {
      byte[] initVector = null;
      // When encryption is disabled, no init vector is used whatever the mode.
      if (mode == 1 ||
              AppConfig.encryptionDisabled) {
        // no padding or salt is used
      } else if (mode == 4) {
        // Reuses the salt stored by KeyManager2, creating it on first use.
        initVector = KeyManager2.getOrCreateSalt(context);
      } else {
        // Any other mode gets a fresh 16-byte random vector for each extraction.
        SecureRandom secureRandom = new SecureRandom();
        byte[] encryptionPadding = new byte[16];
        secureRandom.nextBytes(encryptionPadding);
        initVector = encryptionPadding;
      }

      return initVector;
    }
  }
}
