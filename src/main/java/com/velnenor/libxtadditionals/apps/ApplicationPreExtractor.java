/*
 * Gathers every installed application that the base class loads into one sorted list of entries
 * holding label, icon, backup-data flag, last-used time and storage sizes, and the user's transfer
 * selection over that list. extractContent starts a chain in which createExtractedAppInfo handles
 * the app at mCurrentAppIndex and asks for its storage stats, and StatsObserver's callback records
 * the stats, advances the index and calls createExtractedAppInfo again. After the last app the
 * list is sorted and the latch is released, which is what extractContent waits on before it
 * reports the count and the total size. The selection methods read and write the flags on that
 * same list.
 */
package com.velnenor.libxtadditionals.apps;

import android.annotation.TargetApi;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.UserInfo;
import android.os.Build;
import android.os.UserManager;

import com.velnenor.libxtadditionals.DeviceUtil;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.reflection.StorageStatsHelper;
import com.velnenor.libxtadditionals.reflection.UserManagerHelper;
import com.velnenor.xperiatransfer.libxt.ContentExtractor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class ApplicationPreExtractor extends ApplicationExtractorBase {

    private static final int ALLOW_BACKUP_FALSE = 0;

    private static final int DEFAULT_PRIMARY_USER_ID = 0;

    private static ApplicationPreExtractor sInstance;

    private static final String BEFORE_N_PACKAGE_SIZE_METHOD = "getPackageSizeInfo";

    private static final String N_PACKAGE_SIZE_METHOD = "getPackageSizeInfoAsUser";

    private Context mContext;

    /**
     * One observer serves every package query; its callback is what moves the chain on to the next
     * app.
     */
    private StatsObserver mStatsObserver = new StatsObserver();

    /**
     * Running total of getPackageSize over every app whose stats query succeeded; it is reported
     * as the content size.
     */
    private long mAppsSize;

    /**
     * Keyed by package name so the stats callback can find its entry from
     * PackageStats.packageName.
     */
    private Map<String, PreExtractedApplicationInfo> mApps;

    private List<ApplicationInfo> mApplicationInfos;

    private int mPrimaryUserId;

    /**
     * Cursor into mApplicationInfos. Only the stats callback advances it, and it is never rewound.
     */
    private int mCurrentAppIndex = 0;

    /**
     * Counted down once, when the chain passes the last app. A second extraction on the same
     * instance would not wait for it.
     */
    private final CountDownLatch mCountDownLatch = new CountDownLatch(1);

    /**
     * Stays empty before API 22, so lastUsedTime is then 0 for every app.
     */
    private Map<String, Long> mLastUsageStatsMap = new HashMap<>();

    /**
     * Filled only at the end of the chain and sorted by app label through compareTo.
     */
    private List<PreExtractedApplicationInfo> mPreExtractedAppsInfoList;

    /**
     * Singleton, private constructor.
     */
    private ApplicationPreExtractor() {
        mPreExtractedAppsInfoList = new ArrayList<>();
        mApps = new HashMap<>();
    }

    /**
     * Use this method to get the instance of this singleton.
     *
     * @return the non-null, unique instance of ApplicationPreExtractor.
     */
    public static ApplicationPreExtractor getInstance() {
        if (sInstance == null) {
            sInstance = new ApplicationPreExtractor();
        }
        return sInstance;
    }

    /**
     * Drops the singleton so the next getInstance builds one with a fresh latch, index and maps,
     * which a new extraction needs.
     */
    public static void resetApplicationPreExtractor() {
        sInstance = null;
    }

    @Override
    public ContentExtractor.Result extractContent(Context context) {
        LibLog.d("Extract applications");
        mContext = context;
        if (DeviceUtil.isAndroidVersionOrLater(Build.VERSION_CODES.LOLLIPOP_MR1)) {
            createLastUsedMap();
        }
        ContentExtractor.Result result = new ContentExtractor.Result();

        loadApplications(mContext);
        mApplicationInfos = getAllApplicationsList();
        LibLog.d("Applications extracted, number of applications: " + mApplicationInfos.size());
        // An empty list and a failed user lookup both end with result code 3 before any stats
        // query is made.
        if (mApplicationInfos.isEmpty()) {
            result.result = 3;
            return result;
        }

        try {
            // The user id is passed only to the reflective size call used on older releases.
            mPrimaryUserId = mIsXperiaPlatform ? retrievePrimaryUserId() : DEFAULT_PRIMARY_USER_ID;
        } catch (IllegalArgumentException e) {
            result.result = 3;
            return result;
        }

        // Only the first app is handled here; the rest follow from the stats callbacks, possibly
        // on another thread.
        createExtractedAppInfo();

        try {
            // Blocks until the chain reaches the end, so the size and list are complete when the
            // result is built. If interrupted, it goes on with partial totals.
            mCountDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        result.primaryRowCount = mApplicationInfos.size();
        result.contentSize = mAppsSize;
        result.addOutputFile(mOutputPath, mAppsSize, mApplicationInfos.size());
        result.result = 5;
        return result;
    }

    /**
     * Creates the map with package name as key and last used time as value.
     * The map is used to for easier access to the last time the app was used.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void createLastUsedMap() {
        Calendar calendar = Calendar.getInstance();
        // Queries from the epoch up to now, so every yearly bucket the service keeps is included.
        calendar.setTimeInMillis(0);
        UsageStatsManager usm =
                (UsageStatsManager)mContext.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm != null) {
            List<UsageStats> usageStatsList = usm.queryUsageStats(UsageStatsManager.INTERVAL_YEARLY,
                    calendar.getTimeInMillis(), System.currentTimeMillis());

            // A package can appear in several yearly buckets; the entry that comes later in the
            // returned list replaces the earlier one.
            for (UsageStats usageStats : usageStatsList) {
                mLastUsageStatsMap.put(usageStats.getPackageName(), usageStats.getLastTimeUsed());
            }
        }
    }

    private int retrievePrimaryUserId() {
        final Context context = mContext;
        UserManager manager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        List<UserInfo> users = UserManagerHelper.getUsers(manager);
        // Returns the id of the first user marked primary, or 0 when none is.
        for (UserInfo user : users) {
            if (user.isPrimary()) {
                return user.id;
            }
        }
        return DEFAULT_PRIMARY_USER_ID;
    }

    private void createExtractedAppInfo() {
        PackageManager pm = mContext.getPackageManager();

        // Either handles the next app, or, once the index reaches the list size, finishes the
        // chain.
        if (mCurrentAppIndex < mApplicationInfos.size()) {
            ApplicationInfo applicationInfo = mApplicationInfos.get(mCurrentAppIndex);
            String packageName = applicationInfo.packageName;
            // True when FLAG_STOPPED is clear, meaning the app has been launched at least once.
            boolean isStopped = AppsUtil.isApplicationStarted(applicationInfo);
            // On Xperia platforms, a launched app with FLAG_ALLOW_BACKUP set keeps that bit as its
            // flag, for example 0x8000. Any other app gets 0, so its data is neither sized nor
            // counted.
            int dataFlag = (mIsXperiaPlatform && isStopped) ? applicationInfo.flags
                    & ApplicationInfo.FLAG_ALLOW_BACKUP : ALLOW_BACKUP_FALSE;
            long lastUsedTime = DeviceUtil.isAndroidVersionOrLater(Build.VERSION_CODES
                    .LOLLIPOP_MR1) && mLastUsageStatsMap.containsKey(packageName)
                    ? mLastUsageStatsMap.get(packageName) : 0;
            mApps.put(packageName, new PreExtractedApplicationInfo(mContext, applicationInfo,
                    (String) pm.getApplicationLabel(applicationInfo),
                    pm.getApplicationIcon(applicationInfo), dataFlag, lastUsedTime));
            try {
                if (DeviceUtil.isLaterAndroidVersion(Build.VERSION_CODES.N_MR1)) {
                    StorageStatsHelper.queryStatsForPackage(mContext, applicationInfo,
                            mStatsObserver);
                } else {
                    // Example: SDK 24 is above M, so the AsUser variant is looked up. Both
                    // variants take the same package, user id and observer arguments.
                    String sizeMethod = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? N_PACKAGE_SIZE_METHOD :
                            BEFORE_N_PACKAGE_SIZE_METHOD;
                    Method getPackageSizeInfo = PackageManager.class.getMethod(sizeMethod,
                            String.class, int.class, IPackageStatsObserver.class);
                    getPackageSizeInfo.invoke(pm, packageName, mPrimaryUserId, mStatsObserver);
                }
            } catch (NoSuchMethodException e) {
                LibLog.e("Error: " + e.getMessage());
                mStatsObserver.onGetStatsCompleted(null, false);
            } catch (IllegalAccessException e) {
                LibLog.e("Error: " + e.getMessage());
                mStatsObserver.onGetStatsCompleted(null, false);
            } catch (InvocationTargetException e) {
                LibLog.e("Error: " + e.getMessage());
                mStatsObserver.onGetStatsCompleted(null, false);
            }
        } else {
            // The latch is released only after the list is sorted, so
            // getPreExtractedApplicationInfoList is complete once extractContent returns.
            populateAndSortExtractedAppInfoList();
            mCountDownLatch.countDown();
        }
    }

    private void populateAndSortExtractedAppInfoList() {
        for (String packageName : mApps.keySet()) {
            mPreExtractedAppsInfoList.add(mApps.get(packageName));
        }
        Collections.sort(mPreExtractedAppsInfoList);
    }

    /**
     * Returns a List containing all applications installed on the device. The list is sorted in
     * ascending order according to app name.
     *
     * @return List containing all PreExtractedApplicationInfo found during extract phase.
     */
    public List<PreExtractedApplicationInfo> getPreExtractedApplicationInfoList() {
        return mPreExtractedAppsInfoList;
    }

    public void setAppInfoList(
            ArrayList<PreExtractedApplicationInfo> appInfosList) {
        mPreExtractedAppsInfoList = appInfosList;
    }

    /**
     * indexOf finds an entry by equals, which PreExtractedApplicationInfo does not override, so
     * each selected entry maps to its own position.
     */
    public ArrayList<Integer> getSelectedAppIndexes() {
        ArrayList<Integer> indexes = new ArrayList<>();

        for (PreExtractedApplicationInfo appInfo : mPreExtractedAppsInfoList) {
            if (appInfo.isSelectedForTransfer()) {
                indexes.add(mPreExtractedAppsInfoList.indexOf(appInfo));
            }
        }

        return indexes;
    }

    /**
     * All flags are cleared first, so only the given positions stay selected. Each index must lie
     * within the list.
     */
    public void setSelectedAppIndexes(ArrayList<Integer> selectedAppIndexes) {
        resetAppInfos();
        for (Integer appIndex : selectedAppIndexes) {
            mPreExtractedAppsInfoList.get(appIndex).setSelectedForTransfer(true);
        }
    }

    private void resetAppInfos() {
        for (PreExtractedApplicationInfo appInfo : mPreExtractedAppsInfoList) {
            appInfo.setSelectedForTransfer(false);
        }
    }

    public List<ApplicationInfo> getSelectedApplicationInfos() {
        List<ApplicationInfo> selectedAppsList = new ArrayList<>();
        for (PreExtractedApplicationInfo extractedApp : getPreExtractedApplicationInfoList()) {
            if (extractedApp.isSelectedForTransfer()) {
                selectedAppsList.add(extractedApp.getApplicationInfo());
            }
        }
        return selectedAppsList;
    }

    public long getSelectedAppsSize() {
        long selectedAppsSize = 0;
        for (PreExtractedApplicationInfo packageApplicationInfo
                : getPreExtractedApplicationInfoList()) {
            if (packageApplicationInfo.isSelectedForTransfer()) {
                selectedAppsSize += packageApplicationInfo.getPackageSize();
            }
        }
        return selectedAppsSize;
    }

    /**
     * Counts only apps whose backup-data flag is nonzero. Their data size is set only when the
     * stats query succeeded.
     */
    public long getSelectedAppsDataSize() {
        long dataSize = 0;
        for (PreExtractedApplicationInfo packageApplicationInfo :
                getPreExtractedApplicationInfoList()) {
            if (packageApplicationInfo.isSelectedForTransfer()
                    && packageApplicationInfo.getAppDataIncludedValue() != 0) {
                dataSize += packageApplicationInfo.getDataSize();
            }
        }
        return dataSize;
    }

    public int getNumberOfSelectedApps() {
        return getSelectedApplicationInfos().size();
    }

    /**
     * An empty list gives true.
     */
    public boolean isAllAppsSelected() {
        for (PreExtractedApplicationInfo appInfo : getPreExtractedApplicationInfoList()) {
            if (!appInfo.isSelectedForTransfer()) {
                return false;
            }
        }
        return true;
    }

    private class StatsObserver extends android.content.pm.IPackageStatsObserver.Stub {
        public StatsObserver() {
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
            // On failure the entry keeps no stats, adds nothing to mAppsSize, and its data size
            // stays 0.
            if (succeeded) {
                PreExtractedApplicationInfo app = mApps.get(pStats.packageName);
                app.setPackageStats(pStats);
                app.calculateDataSize();
                mAppsSize += app.getPackageSize();
            }
            // Advancing and recursing on both outcomes keeps the chain moving, so every app is
            // visited once before the latch opens.
            mCurrentAppIndex++;
            createExtractedAppInfo();
        }
    }
}
