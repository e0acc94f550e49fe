/*
 * Backs a list of matched apps: getView inflates a row, collects its views into a ContentHolder,
 * and sets the name, icon and install-status label. Icons are looked up by URL in an LRU cache
 * whose size is measured in bytes. On a miss the row shows a shared placeholder and, when the
 * network is available, a DownloadIconTask fetches the image on a background thread, then caches
 * it and sets it on the view it captured. The cache and placeholder are adapter fields shared by
 * all rows.
 */
package com.velnenor.xperiatransfermobile.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ios.model.app.MatchedApp;
import com.velnenor.xperiatransfermobile.util.DeviceManager;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Lists {@link MatchedApp} items with their icon, name and install status.
 */
public class AppMatchAdapter extends ArrayAdapter<MatchedApp> {

    /**
     * Limit is in bytes, because sizeOf reports each bitmap's pixel memory rather than an entry
     * count.
     */
    private static final int ICON_CACHE_SIZE = 100000000;

    private static final String LOG_TAG = AppMatchAdapter.class.getPackage() + "/" + AppMatchAdapter.class.getSimpleName();

    private LruCache<String, Bitmap> mDownloadedIconsCache;

    /**
     * Decoded once on first need in setIconPlaceholder and reused by every row.
     */
    private Bitmap mIconPlaceholder = null;

    /**
     * Constructor.
     * 
     * @param context the associated activity context.
     */
    public AppMatchAdapter(Context context) {
        // Starts with an empty list; rows appear once items are added through ArrayAdapter.
        super(context, R.layout.list_item_app, new ArrayList<MatchedApp>());
        initIconCache(ICON_CACHE_SIZE);
    }

    /**
     * Gets a list item view that displays an app.
     * 
     * @param position The position of the item within the adapter's data set of the item whose view is wanted.
     * @param convertView The old view to reuse, if possible.
     * @param parent The parent that this view will eventually be attached to.
     * @return A view corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, so no label text, drawable or style from another
        // position carries over, which setContent relies on since the installed branch never
        // clears the Play drawable.
        View v = inflater.inflate(R.layout.list_item_app, parent, false);

        ContentHolder contentHolder = new ContentHolder();
        getContent(v, contentHolder);

        MatchedApp app = getItem(position);
        setContent(app, contentHolder);

        return v;
    }

    private void initIconCache(int iconCacheSize) {
        mDownloadedIconsCache = new LruCache<String, Bitmap>(iconCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Bytes per pixel row times height gives the bitmap's memory, matching the
                // byte-based cache limit.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    private void getContent(View view, ContentHolder contentHolder) {
        contentHolder.layout = (RelativeLayout) view.findViewById(R.id.list_item_layout);
        contentHolder.appIcon = (ImageView) view.findViewById(R.id.app_icon);
        contentHolder.appName = (TextView) view.findViewById(R.id.app_name);
        contentHolder.appInstallStatus = (TextView) view.findViewById(R.id.app_install_status);
    }

    private void setContent(MatchedApp app, ContentHolder contentHolder) {
        contentHolder.layout.setVisibility(View.VISIBLE);
        contentHolder.appName.setText(app.getDisplayName());
        setAppIcon(app.getIconUrl(), contentHolder.appIcon);

        // Installed apps get a mixed-case label with no icon; others get an upper-case label with
        // the Play drawable.
        if (app.isInstalled(getContext())) {
            contentHolder.appInstallStatus.setAllCaps(false);
            contentHolder.appInstallStatus
                    .setText(R.string.app_matching_app_already_installed);
            contentHolder.appInstallStatus.setTextAppearance(getContext(),
                    R.style.AppMatchingAppInstalled);
        } else {
            String installText = getContext().getResources().getString(
                    R.string.app_matching_app_install);

            contentHolder.appInstallStatus.setAllCaps(true);
            contentHolder.appInstallStatus.setText(installText);
            contentHolder.appInstallStatus.setTextAppearance(getContext(),
                    R.style.AppMatchingAppNotInstalled);
            // Arguments are left, top, right, bottom, so the drawable sits to the right of the
            // text.
            contentHolder.appInstallStatus.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.ic_googleplay, 0);
            contentHolder.appInstallStatus
                    .setCompoundDrawablePadding((int) getContext().getResources().getDimension(
                            R.dimen.list_item_image_margin));
        }
    }

    private void setAppIcon(String url, ImageView imgView) {
        // With an empty URL the image view keeps whatever the layout set.
        if (!url.isEmpty()) {
            Bitmap image = mDownloadedIconsCache.get(url);

            if (image == null) {
                // The placeholder is shown first so the row is not blank while a download runs or
                // when none can start.
                setIconPlaceholder(imgView);

                // Offline the placeholder stays; a later getView for this row checks again.
                if (DeviceManager.isInternetAvailable(getContext())) {
                    // Each cache miss starts its own task, so rows with the same URL that miss
                    // before the first download completes each download it.
                    new DownloadIconTask(imgView, url).execute();
                }
            } else {
                // Use cached icon
                imgView.setImageBitmap(image);
            }
        }
    }

    private void setIconPlaceholder(ImageView imgView) {
        if (mIconPlaceholder == null) {
            mIconPlaceholder = BitmapFactory.decodeResource(getContext().getResources(),
                    R.drawable.app_match_placeholder_icon);
        }
        imgView.setImageBitmap(mIconPlaceholder);
    }

    /**
     * doInBackground runs off the main thread; onPostExecute runs on the main thread, where
     * touching the cache and the view is done.
     */
    private class DownloadIconTask extends AsyncTask<Void, Void, Bitmap> {

        ImageView mAppIconView;
        String mUrl;

        protected DownloadIconTask(ImageView appIconView, String url) {
            mAppIconView = appIconView;
            mUrl = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap appIconBitmap = null;

            InputStream in = null;
            try {
                in = new URL(mUrl).openStream();

                // decodeStream returns null for data it cannot decode, and that null is what gets
                // returned.
                appIconBitmap = BitmapFactory.decodeStream(in);
            } catch (MalformedURLException e) {
                TransferLog.e(LOG_TAG, "Error when trying to download icon, wrong url.\n"
                        + e.getMessage());
            } catch (IOException e) {
                TransferLog.e(LOG_TAG, "Error when trying to download icon, can not read " +
                        "from input stream.\n" + e.getMessage());
            } finally {
                // Closes the stream in every case, including after a failed decode.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        TransferLog.e(LOG_TAG, "Error when closing the input stream");
                    }
                }
            }

            return appIconBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Failed downloads are not cached, so the next getView for that URL tries again.
            if (mUrl != null && result != null) {
                mDownloadedIconsCache.put(mUrl, result);
                mAppIconView.setImageBitmap(result);
            }
        }
    }

    /**
     * Holds all UI elements used for a single list item.
     */
    private static class ContentHolder {
        protected RelativeLayout layout;
        protected ImageView appIcon;
        protected TextView appName;
        protected TextView appInstallStatus;
    }
}
