/*
 * Swaps the app that an icon's launch intent points to when that package is not installed, picking
 * an installed app of the same kind from fixed candidate lists. findAvailableApplication returns
 * the element unchanged if its package is installed, and otherwise asks findMatchingApplication
 * for a substitute. Dialer and contacts apps are classed by the launching activity parsed from the
 * intent's component= part, and other kinds by package name alone. When a substitute is found, the
 * package name is replaced inside the intent string, and for dialer or contacts the activity tail
 * is replaced too. The JSON element is then updated in place.
 */
package com.velnenor.libxtadditionals.home;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for finding applications which are available on the user device by its type.
 */
public class HomeIconsMatcher {

    private static final String SOCIALPHONEBOOK_APP_PACKAGE_NAME = "com.sonyericsson.android.socialphonebook";
    /**
     * Launch activity values run from the component's slash to the closing ";end".
     * getLaunchingActivityFromIcon returns exactly that span, and the switch compares it with
     * these values.
     */
    private static final String SOCIALPHONEBOOK_APP_LAUNCH_CONTACTS_ACTIVITY = "/.LaunchActivity;end";
    private static final String SOCIALPHONEBOOK_APP_LAUNCH_DIALER_ACTIVITY = "/.DialerEntryActivity;end";
    private static final String DIALER_APP_PACKAGE_NAME = "com.velnenor.android.dialer";
    private static final String DIALER_APP_LAUNCH_ACTIVITY = "/com.android.dialer.app.DialtactsActivity;end";
    private static final String CONTACTS_APP_PACKAGE_NAME = "com.velnenor.android.contacts";
    private static final String CONTACTS_APP_LAUNCH_ACTIVITY = "/com.android.contacts.activities.PeopleActivity;end";
    /**
     * "/." is tried first for short activity names; the plain "/" is the fallback for fully
     * qualified ones.
     */
    private static final String LAUNCHING_ACTIVITY_POSSIBLE_PREFIX_1 = "/.";
    private static final String LAUNCHING_ACTIVITY_POSSIBLE_PREFIX_2 = "/";
    private static final String COMPONENT = "component=";
    private static final String CONVERSATIONS_APP_PACKAGE_NAME = "com.sonyericsson.conversations";
    private static final String MESSAGING_APP_PACKAGE_NAME = "com.google.android.apps.messaging";
    private static final String EMAIL_APP_PACKAGE_NAME_1 = "com.android.email";
    private static final String EMAIL_APP_PACKAGE_NAME_2 = "com.velnenor.email";
    private static final String CALENDAR_APP_PACKAGE_NAME_1 = "com.google.android.calendar";
    private static final String CALENDAR_APP_PACKAGE_NAME_2 = "com.velnenor.calendar";
    private static final String CALENDAR_APP_PACKAGE_NAME_3 = "com.android.calendar";
    private static final String VIDEO_APP_PACKAGE_NAME_1 = "com.sony.tvsideview.videoph";
    private static final String VIDEO_APP_PACKAGE_NAME_2 = "com.sonyericsson.video";
    private static final String CALCULATOR_APP_PACKAGE_NAME_1 = "com.android.calculator2";
    private static final String CALCULATOR_APP_PACKAGE_NAME_2 = "com.velnenor.exactcalculator";
    private static final String CALCULATOR_APP_PACKAGE_NAME_3 = "com.google.android.calculator";

    /**
     * Maps each contacts-role package to its activity tail, so the activity can be swapped when
     * one contacts app replaces another.
     */
    private static final HashMap<String, String> contactsApplicationMap = new HashMap<String, String>() {{
        put(SOCIALPHONEBOOK_APP_PACKAGE_NAME, SOCIALPHONEBOOK_APP_LAUNCH_CONTACTS_ACTIVITY);
        put(CONTACTS_APP_PACKAGE_NAME, CONTACTS_APP_LAUNCH_ACTIVITY);
    }};

    private static final HashMap<String, String> dialerApplicationMap = new HashMap<String, String>() {{
        put(SOCIALPHONEBOOK_APP_PACKAGE_NAME, SOCIALPHONEBOOK_APP_LAUNCH_DIALER_ACTIVITY);
        put(DIALER_APP_PACKAGE_NAME, DIALER_APP_LAUNCH_ACTIVITY);
    }};

    /**
     * Candidate lists are searched in order, so the earliest installed entry wins.
     */
    private static final List<String> DIALER_APPS_PACKAGES_LIST = Arrays
            .asList(SOCIALPHONEBOOK_APP_PACKAGE_NAME, DIALER_APP_PACKAGE_NAME);

    private static final List<String> CONTACTS_APPS_PACKAGES_LIST = Arrays
            .asList(SOCIALPHONEBOOK_APP_PACKAGE_NAME, CONTACTS_APP_PACKAGE_NAME);

    private static final List<String> MESSAGES_APPS_PACKAGES_LIST = Arrays
            .asList(CONVERSATIONS_APP_PACKAGE_NAME, MESSAGING_APP_PACKAGE_NAME);

    private static final List<String> EMAIL_APPS_PACKAGES_LIST = Arrays
            .asList(EMAIL_APP_PACKAGE_NAME_1, EMAIL_APP_PACKAGE_NAME_2);

    private static final List<String> CALENDAR_APPS_PACKAGES_LIST = Arrays
            .asList(CALENDAR_APP_PACKAGE_NAME_1, CALENDAR_APP_PACKAGE_NAME_2, CALENDAR_APP_PACKAGE_NAME_3);

    private static final List<String> VIDEO_APPS_PACKAGES_LIST = Arrays
            .asList(VIDEO_APP_PACKAGE_NAME_1, VIDEO_APP_PACKAGE_NAME_2);

    private static final List<String> CALCULATOR_APPS_PACKAGES_LIST = Arrays
            .asList(CALCULATOR_APP_PACKAGE_NAME_1, CALCULATOR_APP_PACKAGE_NAME_2, CALCULATOR_APP_PACKAGE_NAME_3);

    /**
     * Check the availability of the system application on the user device.
     * @param element
     *            contains the icon that will be used
     * @param iconPackageName
     *            the package name of the icon
     * @param iconIntent
     *            the launching intent of the icon
     * @param installedApplications
     *            the installed applications on the user device
     * @return the element that will be inserted in the layout
     * @throws JSONException
     *             an exception from JSONObject
     */
    public static JSONObject findAvailableApplication(JSONObject element, String iconPackageName, String iconIntent,
                                                      List<String> installedApplications) throws JSONException {

        if (installedApplications.contains(iconPackageName)) {
            return element;

        } else {
            //if layout provided system application which is not installed on the user device
            //it might be such of its types and in that case we could try to find the suitable one
            element = findMatchingApplication(element, iconIntent, iconPackageName,
                    installedApplications);
        }

        // Null when findMatchingApplication finds no installed substitute.
        return element;
    }

    private static JSONObject findMatchingApplication(JSONObject element, String intent, String packageName,
                                                      List<String> installedApplications) throws JSONException {

        String currentLaunchingActivity = null;
        String newLaunchingActivity = null;
        // The social phonebook package sits in both the dialer and contacts lists, so the package
        // alone cannot tell the role; getApplicationsListByType decides it from the intent.
        boolean isDialerOrContactsApp = DIALER_APPS_PACKAGES_LIST.contains(packageName)
                || CONTACTS_APPS_PACKAGES_LIST.contains(packageName);

        List<String> systemTypeApplications = getApplicationsListByType(packageName, intent,
                isDialerOrContactsApp);

        String newPackageName = null;
        // Example: a calendar icon for CALENDAR_APP_PACKAGE_NAME_1 on a device that has only
        // CALENDAR_APP_PACKAGE_NAME_3 skips the first two entries and picks the third.
        for (String availableApp : systemTypeApplications) {
            if (installedApplications.contains(availableApp)) {
                newPackageName = availableApp;

                if (isDialerOrContactsApp) {
                    // Comparing references is enough because getApplicationsListByType returns the
                    // shared constant list itself.
                    HashMap<String, String> appositeAppMap = systemTypeApplications == CONTACTS_APPS_PACKAGES_LIST ?
                            contactsApplicationMap : dialerApplicationMap;
                    // The old tail is null when packageName is not a key of the chosen map, for
                    // instance a dialer package whose intent names the contacts activity; then
                    // only the package name is replaced. The new tail is never null, because every
                    // package in each list is a key of the matching map.
                    currentLaunchingActivity = appositeAppMap.get(packageName);
                    newLaunchingActivity = appositeAppMap.get(newPackageName);
                }
                break;
            }
        }

        if (newPackageName != null) {
            return replaceIntentParameters(element, intent, packageName, newPackageName,
                    currentLaunchingActivity, newLaunchingActivity);
        }
        return null;
    }

    private static List<String> getApplicationsListByType(String packageName, String intent,
                                                          boolean isDialerOrContactsApp) {

        if (isDialerOrContactsApp) {
            String launchingActivity = getLaunchingActivityFromIcon(intent);
            // An intent without component= yields an empty list, so no substitute is found.
            if (launchingActivity == null) {
                return new ArrayList<String>();
            }

            // Worked case: for an intent ending in component=<dialer
            // package>/com.android.dialer.app.DialtactsActivity;end, the tail holds no "/.", so it
            // is cut at the "/" and equals DIALER_APP_LAUNCH_ACTIVITY, which selects the dialer
            // list.
            switch (launchingActivity) {

                case SOCIALPHONEBOOK_APP_LAUNCH_CONTACTS_ACTIVITY:
                    return CONTACTS_APPS_PACKAGES_LIST;

                case CONTACTS_APP_LAUNCH_ACTIVITY:
                    return CONTACTS_APPS_PACKAGES_LIST;

                case SOCIALPHONEBOOK_APP_LAUNCH_DIALER_ACTIVITY:
                    return DIALER_APPS_PACKAGES_LIST;

                case DIALER_APP_LAUNCH_ACTIVITY:
                    return DIALER_APPS_PACKAGES_LIST;

                default:
                    return new ArrayList<String>();
            }

        } else {
            // Outside the dialer and contacts roles the package name alone picks the list, checked
            // in this order; an unknown package gets an empty list.
            if (MESSAGES_APPS_PACKAGES_LIST.contains(packageName)) {
                return MESSAGES_APPS_PACKAGES_LIST;
            } else if (EMAIL_APPS_PACKAGES_LIST.contains(packageName)) {
                return EMAIL_APPS_PACKAGES_LIST;
            } else if (CALENDAR_APPS_PACKAGES_LIST.contains(packageName)) {
                return CALENDAR_APPS_PACKAGES_LIST;
            } else if (VIDEO_APPS_PACKAGES_LIST.contains(packageName)) {
                return VIDEO_APPS_PACKAGES_LIST;
            } else if (CALCULATOR_APPS_PACKAGES_LIST.contains(packageName)) {
                return CALCULATOR_APPS_PACKAGES_LIST;
            } else {
                return new ArrayList<String>();
            }
        }
    }

    private static String getLaunchingActivityFromIcon(String intent) {
        String launchingActivity = null;
        if (intent.contains(COMPONENT)) {
            String justActivity = intent.substring(intent.indexOf(COMPONENT)
                    + COMPONENT.length());
            // Takes everything from the first "/." (or the first "/" when there is none) to the
            // end of the intent, so text after the component such as ";end" stays in the result.
            launchingActivity = justActivity.substring(
                    justActivity.indexOf(justActivity.contains(LAUNCHING_ACTIVITY_POSSIBLE_PREFIX_1) ?
                            LAUNCHING_ACTIVITY_POSSIBLE_PREFIX_1 : LAUNCHING_ACTIVITY_POSSIBLE_PREFIX_2), justActivity.length());
        }
        return launchingActivity;
    }

    private static JSONObject replaceIntentParameters(JSONObject element, String elementIntent,
                                                      String oldPackageName, String newPackageName,
                                                      String oldLaunchingActivity, String newLaunchingActivity)
            throws JSONException {

        // String.replace swaps every occurrence, so the old package is rewritten both inside
        // component= and anywhere else in the intent.
        String intent = elementIntent.replace(oldPackageName, newPackageName);
        if (oldLaunchingActivity != null) {
            intent = intent.replace(oldLaunchingActivity, newLaunchingActivity);
        }
        // The element passed in is modified in place as well as returned.
        element.remove("intent");
        element.put("intent", intent);

        return element;
    }

}
