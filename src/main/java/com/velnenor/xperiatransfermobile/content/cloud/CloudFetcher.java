/*
 * Runs cloud downloads off the main thread. Each static method starts a one-shot AsyncTask on the
 * shared thread-pool executor. The task's background step calls CloudTransfer, and its
 * post-execute step hands the result to the given ResultCallback on the main thread. Network and
 * authentication failures are logged and become a null result rather than an exception, so the
 * callback is the only signal a caller gets. Tasks run in parallel, so results of several calls
 * can arrive in any order.
 */
package com.velnenor.xperiatransfermobile.content.cloud;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.xperiatransfermobile.communication.cloud.AuthException;
import com.velnenor.xperiatransfermobile.communication.cloud.CloudTransfer;
import com.velnenor.xperiatransfermobile.communication.cloud.FileDescriptor2;
import com.velnenor.xperiatransfermobile.content.ResultCallback;
import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

import java.io.IOException;
import java.util.Map;

public class CloudFetcher
{
    /**
     * The url is stored as the task's account id. The ids become the task's varargs and reach
     * CloudTransfer as one array.
     */
    public static void fetchMetaData(String url, Context context, ResultCallback callback, String... ids)
    {
        new MetaDataTask(url, context, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ids);
    }

    public static void fetchFile(String id, Context context, ResultCallback callback)
    {
        new FileFetchTask(id, context, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class FileFetchTask extends AsyncTask<Void, Integer, FileDescriptor2>
    {

        private String fileId;
        private Context context;
        private ResultCallback callback;

        public FileFetchTask(String fileId, Context context, ResultCallback callback)
        {
            this.fileId = fileId;
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected FileDescriptor2 doInBackground(Void... params)
        {
            // Stays null when either exception is caught, so the post-execute step receives null
            // in that case.
            FileDescriptor2 descriptor = null;
            try
            {
                descriptor = CloudTransfer.downloadFileWithInfo(context, fileId);
            }
            catch (IOException e)
            {
                TransferLogger.error("Failed to get file"
                       , e);
            }
            catch (AuthException e)
            {
                TransferLogger.error("Invalid access token"
                       , e);
            }
            return descriptor;
        }

        @Override
        protected void onPostExecute(FileDescriptor2 descriptor)
        {
            deliverFile(descriptor);
        }

        protected void deliverFile(FileDescriptor2 descriptor)
        {
            callback.onFailure(descriptor);
        }

    }

    private static class MetaDataTask extends AsyncTask<String, Void, Map<String, String>>
    {

        private String accountId;
        private Context context;
        private ResultCallback callback;

        public MetaDataTask(String accountId, Context context, ResultCallback callback)
        {
            this.accountId = accountId;
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected Map<String, String> doInBackground(String... paths)
        {
            return loadMetaData(paths);
        }

        @Override
        protected void onPostExecute(Map<String, String> metaData)
        {
            deliverMetaData(metaData);
        }

        /**
         * The transfer-type preference is read on the background thread when the task runs. It
         * chooses between fetching headers and fetching metadata, with the same ids and account id
         * either way.
         */
        protected Map<String, String> loadMetaData(String[] ids)
        {
            Map<String, String> metaData = null;
            try
            {
                if (AppPreferences.isTransferTypeWindowsPhone(context))
                {
                    metaData = CloudTransfer.fetchHeaders(context, accountId, ids);
                }
                else
                {
                    metaData = CloudTransfer.fetchMetadata(context, accountId, ids);
                }
            }
            catch (IOException e)
            {
                TransferLogger.error("Failed to get meta-data, " + e.getMessage());
            }
            catch (AuthException e)
            {
                TransferLogger.error("Invalid access token");
            }
            return metaData;
        }

        /**
         * A null map, which the catch blocks leave behind, ends in onDone instead of onResult. So
         * onDone with no preceding onResult means no metadata was obtained.
         */
        protected void deliverMetaData(Map<String, String> metaData)
        {
            if (metaData != null)
            {
                callback.onResult(metaData);
            }
            else
            {
                callback.onDone();
            }
        }

    }

}
