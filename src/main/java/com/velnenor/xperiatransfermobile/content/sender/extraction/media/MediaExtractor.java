package com.velnenor.xperiatransfermobile.content.sender.extraction.media;

import com.velnenor.xperiatransfermobile.util.PermissionUtil;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.velnenor.xperiatransfermobile.content.ContentType2;
import com.velnenor.xperiatransfermobile.content.extraction.CountedFileSet;
import com.velnenor.xperiatransfermobile.content.sender.extraction.Extractor2;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.StorageFileUtils;
import com.velnenor.xperiatransfermobile.util.StorageUtils;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the media files of a content type asynchronously and stores them
 * as a CountedFileSet on the item.
 */
public class MediaExtractor extends Extractor2 {

  /**
   * Runs on the thread pool executor. onPostExecute and onCancelled run on the main thread, so the
   * item and status are only updated there.
   */
  private class ExtractionTask extends AsyncTask<Void, Void, CountedFileSet> {

    @Override
    protected CountedFileSet doInBackground(Void... params) {
      TransferLogger.debug();

      FileCollector fileCollector;

      // Documents come from a scan of external storage; every other type comes from a media store
      // query.
      if (getContentType().isDocuments()) {
        fileCollector = new FolderFileCollector();
      } else {
        // queryContentFolder may return null, in which case this collector starts with no files.
        fileCollector = new CursorFileCollector(queryContentFolder());

        // On API 26 and above, image files in the pictures media directory are added as well.
        // These paths go straight into the list without the exclusion check.
        if (DeviceManager.isTargetSdkOrHigher(26)) {
          // Also collect images from the pictures media directory
          File f = StorageUtils.getMediaDirectory(context, Environment.DIRECTORY_PICTURES, 0L);
          if (f.isDirectory()) {
            for (String path : StorageFileUtils.listFilesAt(f.getAbsolutePath())) {
              if (StorageFileUtils.hasImageSuffix(path)) {
                fileCollector.files.add(StorageFileUtils.toFile(path));
              }
            }
          }
        }
      }

      // The checksum is built from the collector's list, so it covers every file that goes into
      // the file set below.
      generateChecksum(fileCollector);

      CountedFileSet fileSet = new CountedFileSet(fileCollector.toFileArray());
      TransferLogger.debug(fileSet.getFileCount() + "files, total size " + fileSet.getTotalSize());
      return fileSet;
    }

    @Override
    protected void onPostExecute(CountedFileSet result) {
      super.onPostExecute(result);
      getItem().markExtractionDone(result);
      // Runs only when the task was not cancelled. A cancelled task reports CANCELED from
      // onCancelled and leaves the item's file set untouched.
      final ExtractorStatus status = ExtractorStatus.SUCCESS;
      dispatchStatus(status);
    }

    @Override
    protected void onCancelled(CountedFileSet cancelled) {
      super.onCancelled(cancelled);
      final ExtractorStatus status = ExtractorStatus.CANCELED;
      dispatchStatus(status);
    }
  }

  private Context context;

  private ExtractionTask extractionTask;

  /**
   * Constructor for the Java Class MediaExtractor Note: ContentType must be a
   * CONTENT_TYPE that is supported by the MediaExtractor
   *
   * @param contentType the ContentType to extract
   * @param context     the application context
   */
  public MediaExtractor(ContentType2 contentType,
                        Context context) {
    super(contentType);
    this.context = context;
  }

  /**
   * Starts asynchronous extraction procedure for extraction of media content.
   * Method dispatches an error status if one of the checks fails.
   */
  @Override
  public void start() {
    // Checks run in this order: permission, backup manager, version. The first one that fails
    // dispatches its own status, and no task is started.
    if (PermissionUtil.arePermissionsDeniedForContent(context, getContentType())) {
      TransferLogger.info("Content " + getContentType().toString() + " doesn't have a permission.");
      dispatchStatus(ExtractorStatus.NO_PERMISSION);
      return;
    }

    // check BM on sender
    if (!getItem().isEnabled()) {
      TransferLogger.info(
              "Content " + getContentType().toString() + " BackupManager are not compatible");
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

    TransferLogger.debug("MediaExtractor.startExtraction, content: " + getContentType());

    // Each start replaces the stored task, so cancel reaches only the most recent one.
    extractionTask = new ExtractionTask();
    extractionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Cancels asynchronous extraction procedure for extraction of media content.
   * Method dispatches CANCELED status as result of operation.
   */
  @Override
  public void cancel() {
    // If start never created a task, nothing is cancelled and no status is dispatched.
    if (this.extractionTask != null) {
      this.extractionTask.cancel(true);
    }
  }

  /**
   * This method retrieves a Cursor object that contains the paths to the Content folders.
   */
  public Cursor queryContentFolder() {
    // Returns null when the media store query throws SQLiteException. Callers must accept a null
    // cursor.
    ContentType2 contentType = getContentType();
    Cursor cursor = null;

    try {
      cursor = StorageUtils.queryMediaStore(context, contentType);
      TransferLogger.debug("MediaExtractor.getContentFolder ("
              + contentType + ") "
              + "returns: " + cursor);
    } catch (SQLiteException e) {
      TransferLogger.error("MediaExtractor.getContentFolder cursor is null");
    }

    return cursor;
  }

  /**
   * The excluded prefixes are computed once, when the collector is constructed, before any
   * subclass collects files.
   */
  private abstract class FileCollector {

    protected List<File> files = new ArrayList<>();

    private String[] excludedPaths = null;

    public FileCollector() {
      excludedPaths = getExcludedPaths(context);
    }

    protected boolean isExcluded(String path) {
      // getExcludedPaths never returns null. After a failure it returns an empty array, and then
      // nothing is excluded.
      for (String excluded : excludedPaths) {
        // The match is a plain string prefix, so an excluded folder path also matches sibling
        // names that begin with the same text.
        if (excluded != null && path.startsWith(excluded)) {
          return true;
        }
      }
      return false;
    }

    protected File[] toFileArray() {
      return files.toArray(new File[files.size()]);
    }

  }

  private class CursorFileCollector extends FileCollector {

    private Cursor cursor = null;

    public CursorFileCollector(Cursor result) {
      super();
      if (result == null) {
        return;
      }
      cursor = result;

      // A row is kept only if it has a non-null path that is not excluded and points to an
      // existing non-directory file.
      if (cursor.moveToFirst() && cursor.getCount() > 0) {
        do {
          if (cursor.isAfterLast()) {
            break;
          }

          String path = cursor.getString(
                  cursor.getColumnIndexOrThrow(StorageUtils.getDataColumnName()));
          if (path != null && !isExcluded(path)) {
            File file = StorageFileUtils.toFile(path);
            if (file != null && file.exists() && !file.isDirectory()) {

              // The date metadata is written into the file on disk before the file is listed.
              if (StorageFileUtils.isImageFile(path)) {
                StorageFileUtils.writeExifDateTime(file);
              } else if (StorageFileUtils.isPngFile(path)) {
                StorageFileUtils.writePngCreationTime(file);
              }
              files.add(file);
            }
          }
        } while (cursor.moveToNext());
      }

      // The collector owns the cursor and closes it once every row has been read.
      cursor.close();
    }
  }

  /**
   * Get files from file system instead of media database on retrieving documents.
   */
  private class FolderFileCollector extends FileCollector {

    /**
     * Bypasses the media database. Every external file with a document suffix is taken unless it
     * is under an excluded prefix.
     */
    public FolderFileCollector() {
      files.clear();

      for (String path : StorageFileUtils.listExternalFiles()) {
        if (StorageFileUtils.isDocumentFile(path) && !isExcluded(path)) {
          files.add(StorageFileUtils.toFile(path));
        }
      }
    }
  }

  /**
   * Excluded prefixes are the removable storage (only when its path is known and not empty), the
   * data directory, the external Android folder, and the alarm, notification and ringtone
   * directories.
   */
  private static String[] getExcludedPaths(Context context) {
    try {
      ArrayList<String> paths = new ArrayList<>();

      String removableStoragePath = StorageUtils.getRemovableStoragePath(context);
      if (!TextUtils.isEmpty(removableStoragePath)) {
        paths.add(removableStoragePath);
      }

      paths.add(Environment.getDataDirectory().getAbsolutePath());

      // Ignore everything under the "Android" folder.
      paths.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android");

      paths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS)
          .getAbsolutePath());
      paths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS)
          .getAbsolutePath());
      paths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES)
          .getAbsolutePath());

      return paths.toArray(new String[paths.size()]);
    } catch (Throwable t) {
      // Do not fail if this goes wrong; nothing is excluded then.
      return new String[0];
    }
  }

  /**
   * Generates a pseudo checksum from the file count and the file names and stores it on the item.
   * @param fileCollector
   */
  private void generateChecksum(FileCollector fileCollector) {
    // Names are concatenated in list order. For example, a.jpg and b.jpg give "a.jpgb.jpg", so a
    // different file order changes the checksum even when the files are the same.
    StringBuilder builder = new StringBuilder();

    File[] files = fileCollector.toFileArray();
    for (File file : files) {
      builder.append(file.getName());
    }

    // The parenthesised expression is evaluated first, then joined in front of the concatenated
    // names before hashing.
    String checksum = StorageFileUtils.sha1Hex(
            (fileCollector.toFileArray().length + getItem().getSizeTotal())
                + builder.toString());
    getItem().setChecksum(checksum);

    TransferLogger.debugLocally("Generated pseudo checksum "
            + checksum
            + " for "
            + getContentType().name());
  }
}
