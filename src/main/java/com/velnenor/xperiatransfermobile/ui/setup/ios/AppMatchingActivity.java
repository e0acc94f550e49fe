/*
 * Shows the apps matched from an iOS source, read from a JSON string in the launch intent, in a
 * list with titles that highlight how many apps were found and how many are installed. Apps
 * already installed when the screen opens are kept apart, so that pressing Next records only apps
 * installed afterwards as imported before the reminder screen opens. onCreate also schedules a
 * one-time reminder alarm, guarded by a stored flag, and records the matching event and its
 * counter under iOS or iCloud keys chosen by the transfer type. A posted runnable and a scroll
 * listener drive the bounce arrow hint.
 */
package com.velnenor.xperiatransfermobile.ui.setup.ios;

import com.velnenor.xperiatransfermobile.util.AppPreferences;
import com.velnenor.xperiatransfermobile.util.TransferLogger;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.libxtadditionals.TransferredContent;
import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.ios.model.app.MatchedApp;
import com.velnenor.xperiatransfermobile.ios.parser.MatchedAppsParser;
import com.velnenor.xperiatransfermobile.ui.adapter.AppMatchAdapter;
import com.velnenor.xperiatransfermobile.ui.custom.AppMatchList;
import com.velnenor.xperiatransfermobile.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile.util.ColoredTypefaceSpan;
import com.velnenor.xperiatransfermobile.util.ConnectionUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that shows a list of the apps matched from the user's iOS device.
 */
public class AppMatchingActivity extends TransitionActivity {

    /* package */ ListView appListView;
    /* package */ AppMatchAdapter appAdapter;
    /**
     * All apps parsed from the JSON. It is set to an empty list if the extras or JSON are missing,
     * so later loops and counts never see null.
     */
    private ArrayList<MatchedApp> matchedApps;
    /**
     * Apps that were already installed when onCreate ran. importInstalledApps skips these, so only
     * apps installed while this screen was in use are reported.
     */
    private ArrayList<MatchedApp> installedApps;
    private int highlightColor;
    private Typeface typeface;
    /**
     * Gates the lounge button in onLaunchXperiaLounge and defaults to false when the extra is
     * absent.
     */
    private boolean voucherStatus;
    /**
     * Defaults to 1 when the extra is missing. The value 1 selects the iOS event keys, and any
     * other value selects the iCloud keys.
     */
    private int transferType;
    private String loungeUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        setContentView(R.layout.activity_app_matching);

        loadResources();

        // Created before parsing so the installed snapshot exists even when there are no extras or
        // the JSON fails.
        installedApps = new ArrayList<>();

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String response = extras.getString(
                        "EXTRA_MATCHED_APPS",
                        null);
                transferType = extras.getInt("EXTRA_TRANSFER_TYPE",
                        1);
                voucherStatus = extras.getBoolean("EXTRA_VOUCHER_STATUS", false);
                if (response != null) {
                    try {
                        JSONObject jsonMessage = new JSONObject(response);
                        this.loungeUrl = MatchedAppsParser
                                .parseLoungeUrl(jsonMessage);
                        matchedApps = MatchedAppsParser
                                .parseMatchedApps(jsonMessage);
                        for (MatchedApp app : matchedApps) {
                            if (app.isInstalled(getApplicationContext())) {
                                installedApps.add(app);
                            }
                        }
                        if (voucherStatus) {
                            this.loungeUrl = MatchedAppsParser
                                    .parseLoungeUrl(jsonMessage);
                        }
                    } catch (JSONException e) {
                        TransferLogger.error("Failed to load matched apps JSON data", e);
                    }
                }
            }
        }

        setHelpAnchor(this, 10);

        // The text always shows 30 days, while scheduleReminder fires after 29 days, one day
        // before this shown end.
        int voucherAvailableForDays = 30;
        TextView availableForDays = (TextView) findViewById(R.id.textView_apps_available);
        String formatString = getResources().getString(R.string.app_matching_remaining_days);
        availableForDays.setText(String.format(formatString, voucherAvailableForDays));

        // Runs on each creation, but scheduleReminder checks a stored flag, so the alarm is set
        // only once.
        scheduleReminder();

        AppMatchList appList = (AppMatchList) findViewById(R.id.matched_apps_list);
        appList.setVisibility(View.VISIBLE);

        appListView = appList.getListView();

        appAdapter = new AppMatchAdapter(this);

        appListView.setAdapter(appAdapter);

        // Placed before addAll because the adapter, the titles and the later loops all iterate
        // this list.
        if (matchedApps == null) {
            matchedApps = new ArrayList<>();
        }

        appAdapter.addAll(matchedApps);
        updateFoundTitle();
        initItemClickListener();
        // Example: with no transfer-type extra, transferType is 1, so the status is written to
        // apps_ios_matching_status and apps_ios_matching_occurrences is incremented.
        String statusKey;
        String occurrencesKey;
        if (transferType == 1) {
            statusKey = "apps_ios_matching_status";
            occurrencesKey = "apps_ios_matching_occurrences";
        } else {
            statusKey = "apps_icloud_matching_status";
            occurrencesKey = "apps_icloud_matching_occurrences";
        }
        ConnectionUtils.setEventStatus(this, statusKey, "accepted");
        AppPreferences.incrementTransferCounter(this, occurrencesKey);

        // Must come after the adapter is filled, because the posted check reads the list's visible
        // positions and count.
        showScrollArrow();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts installs again on return, since the user may have installed matched apps from the
        // list while away. Then the adapter is refreshed so rows can show the new state.
        updateInstalledTitle();
        appAdapter.notifyDataSetChanged();
        initItemClickListener();
    }

    public void onLaunchXperiaLounge(View view) {
        // Opens the lounge page only when a voucher is active and the JSON gave a non-empty URL.
        // Otherwise the tap does nothing.
        if (voucherStatus && loungeUrl != null && !loungeUrl.isEmpty()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(loungeUrl));
            startActivity(i);
        }
    }

    public void onNextButton(View view) {
        ConnectionUtils.setStep(this, 1);
        // Must run before the next screen is started, while matchedApps still matches what the
        // user saw.
        importInstalledApps();
        launchReminder(false);
    }

    /**
     * Subclasses pass true to tell the reminder screen the transfer came from iCloud.
     */
    protected void launchReminder(boolean isICloud) {
        Intent intent = new Intent(this, IMessageReminderActivity.class);
        intent.putExtra("isICloud", isICloud);
        startActivity(intent);
    }

    /**
     * Load the typeface and colour used to highlight the numbers in the titles.
     */
    private void loadResources() {
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
        highlightColor = getResources().getColor(R.color.green);
    }

    @Override
    protected int getStepNumber() {
        return 4;
    }

    /**
     * Set an alarm to remind the user to transfer the voucher. This alarm should be sent the day
     * before the voucher will expire.
     */
    private void scheduleReminder() {
        if (!ConnectionUtils.isAppMatchingReminderScheduled(this)) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(
                    "action_app_matching_reminder");
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(
                            this, 1,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // 29 days × 86,400,000 ms per day = 2,505,600,000 ms.
            long twentyNineDaysInMillis = 2505600000L;
            // AlarmManager.RTC does not wake the device, so the broadcast may be delivered late if
            // the device is asleep at that time.
            alarmManager.set(
                    AlarmManager.RTC, System.currentTimeMillis() + twentyNineDaysInMillis,
                    pendingIntent);
            // Stored after the alarm is set so later onCreate calls skip scheduling.
            ConnectionUtils.setAppMatchingReminderScheduled(this, true);
        }
    }

    /**
     * Posts the check for the scroll arrow to the app list.
     */
    private void showScrollArrow() {
        appListView.post(new ScrollArrowRunnable(this));
    }

    /**
     * Checks if the user is able to scroll further in the list
     * @return if the list can scroll further
     */
    final boolean canScrollMore() {
        // True when the last visible row is past index 1 and at least two rows lie beyond it.
        // Example: with 10 rows and the last visible row at index 5, 10 − 5 − 2 = 3 > 0, so the
        // result is true. With the last visible row at index 8, 10 − 8 − 2 = 0, so the result is
        // false.
        return (appListView.getLastVisiblePosition() > 1) &&
               (appListView.getCount() - appListView.getLastVisiblePosition() - 2 > 0);
    }

    /**
     * Starts the bounce animation to invite users to scroll through the list and see all the apps.
     * Also sets up the scroll listener of the list.
     */
    final void startArrowAnimation() {
        ImageView arrow = (ImageView) findViewById(R.id.arrow);

        arrow.setColorFilter(getResources().getColor(R.color.receiver_main_color),
                PorterDuff.Mode.MULTIPLY);
        arrow.setAnimation(AnimationUtils.loadAnimation(this, R.anim.bounce));
        arrow.setVisibility(View.VISIBLE);

        // The arrow is hidden or stopped by this listener as the user scrolls, so it is only
        // attached once the animation starts.
        appListView.setOnScrollListener(new ArrowScrollListener(this));
    }

    /**
     * Update the title for the list of the number of apps installed
     */
    private void updateInstalledTitle() {
        int appsInstalled = 0;
        for (MatchedApp app : matchedApps) {
            if (app.isInstalled(getApplicationContext())) {
                appsInstalled++;
            }
        }
        String title = String.format(
                getResources().getString(R.string.app_matching_nbr_of_apps_installed),
                appsInstalled);
        SpannableStringBuilder installedTitle = buildTitleSpan(appsInstalled, title);
        ((TextView) findViewById(R.id.textView_apps_installed_title)).setText(installedTitle);
    }

    /**
     * Update the title for the list of the number of apps found
     */
    private void updateFoundTitle() {
        String title = String.format(
                getResources().getString(R.string.app_matching_nbr_of_apps_found),
                matchedApps.size());
        SpannableStringBuilder foundTitle = buildTitleSpan(matchedApps.size(), title);
        ((TextView) findViewById(R.id.textView_apps_found_title)).setText(foundTitle);
    }

    /**
     * Builds a span which goal is to highlight the number of apps found or installed
     * @param number       apps found or installed
     * @param prefilledStr the title containing the number
     * @return the prefilled string with the colorized span
     */
    private SpannableStringBuilder buildTitleSpan(int number, String prefilledStr) {
        SpannableStringBuilder span = new SpannableStringBuilder(prefilledStr);

        // The span starts at the first digit in the text, so the count is highlighted when it is
        // the first digit in the formatted title.
        int offset = findFirstDigitIndex(prefilledStr);

        // If the title has no digits, the text is returned without any span.
        if (offset != -1) {
            // Example: for the title "Found 12 apps" the first digit is at index 6 and "12" has
            // length 2, so the span covers indexes 6 to 8 (end exclusive).
            int length = String.valueOf(number).length();
            span.setSpan(
                    new ColoredTypefaceSpan(typeface,
                            highlightColor), offset, (offset + length) ,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return span;
    }

    /**
     * Find the index of the first digit in a string. It returns -1 if it fails.
     * @param stringToFindOccurrenceIn the string to find in
     * @return     int index
     */
    private int findFirstDigitIndex(String stringToFindOccurrenceIn) {
        int offset = -1;
        int strLength = stringToFindOccurrenceIn.length();
        for (int index = 0; index < strLength; index += 1) {
            if (Character.isDigit(stringToFindOccurrenceIn.charAt(index))) {
                offset = index;
                break;
            }
        }
        return offset;
    }

    private void initItemClickListener() {
        // A new listener is set on each resume as well as in onCreate, which replaces the previous
        // one.
        appListView.setOnItemClickListener(new AppItemClickListener(this));
    }

    protected void importInstalledApps() {
        for (MatchedApp app : matchedApps) {
            if (app.isInstalled(getApplicationContext())) {
                // Only apps that are installed now but were not in the onCreate snapshot are
                // recorded, as judged by the list's contains check.
                if(!installedApps.contains(app)) {
                    TransferredContent.addImportedApplicationPackage(app.getPackageName());
                }
            }
        }
    }
}
