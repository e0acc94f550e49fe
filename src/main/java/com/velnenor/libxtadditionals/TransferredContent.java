package com.velnenor.libxtadditionals;

import android.content.Context;
import android.content.pm.PackageManager;

import com.velnenor.android.vcard.VCardEntry;
import com.velnenor.libxtadditionals.apps.Application;
import com.velnenor.libxtadditionals.apps.AppsUtil;
import com.velnenor.xperiatransfer.libxt.MergedContact;
import com.velnenor.xperiatransfer.libxt.MergedMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class responsible for storing data about imported contents. It allows to store information about installed applications so it can be easily retrieved
 * later.
 */
public class TransferredContent {

    /**
     * Describes the stage of importing of application package file along with results of this operation.
     */
    public enum AppInstallState {
        /**
         * Indicates that package file hasn't been processed at all.
         */
        NOT_PROCESSED,
        /**
         * Indicates that package file has been successfully installed.
         */
        INSTALLED,
        /**
         * Indicates that package file has been skipped by copying or installing process intentionally.
         */
        SKIPPED,
        /**
         * Indicates that error occurred during package installation.
         */
        FAILED
    }

    /**
     * Keyed by package name, so two APK files with the same extracted package name share one
     * entry. All of these fields are static and shared across the process.
     */
    private static Map<String, AppInstallState> sAppInstallStates = new HashMap<String, AppInstallState>();
    private static MergedMessage sLastImportedMessage;
    private static List<MergedContact> sImportedContacts = new ArrayList<MergedContact>();
    private static boolean sEnoughContactsStored;

    /**
     * Initialize internal table that stores all {@link AppInstallState}.
     *
     * @param apks List of {@link File} objects containing paths to application package files.
     */
    public static void addAllApplications(List<File> apks) {
        // Starts a fresh table. States from an earlier transfer are dropped, and every listed
        // package begins as NOT_PROCESSED.
        sAppInstallStates.clear();
        for (File apk : apks) {
            String packageName = AppsUtil.extractPackageName(apk.getName());
            sAppInstallStates.put(packageName, AppInstallState.NOT_PROCESSED);
        }
    }

    /**
     * Adds the package if it was not among those passed to addAllApplications.
     */
    public static void setApplicationPackageState(String packageName, AppInstallState appInstallState) {
        sAppInstallStates.put(packageName, appInstallState);
    }

    /**
     * Get the installed applications, sorted, and clear the stored application states.
     */
    public static List<Application> getImportedApplications(Context context) {
        // Call getFailedApplicationPackages and getAppsNumberByState before this, since this
        // method clears the states they read.
        List<Application> importedApplications = new ArrayList<Application>();
        // Only INSTALLED packages become Application objects. If the constructor throws
        // NameNotFoundException, the package is logged and left out.
        for (Map.Entry<String, AppInstallState>  entry : sAppInstallStates.entrySet()) {
            if (entry.getValue() == AppInstallState.INSTALLED) {
                try {
                    importedApplications.add(new Application(context, entry.getKey()));
                } catch (PackageManager.NameNotFoundException nameNotFound){
                    LibLog.e("Error when creating Application class with package name " + entry.getKey());
                }

            }
        }
        // the app states are not kept once the imported apps are collected
        sAppInstallStates.clear();
        // Sorted by the natural ordering of Application.
        Collections.sort(importedApplications);
        return importedApplications;
    }
    /**
     * Get names of all failed to install or not installed applications.
     *
     * @return Set with packages of all applications that failed during import.
     */
    public static Set<String> getFailedApplicationPackages() {
        // NOT_PROCESSED counts as failed, so packages never reached before the transfer ended are
        // reported too. SKIPPED and INSTALLED packages are not.
        Set<String> failedPackages = new HashSet<String>();
        for (Map.Entry<String, AppInstallState> entry : sAppInstallStates.entrySet()) {
            String packageName = entry.getKey();
            AppInstallState state = sAppInstallStates.get(packageName);
            if (state == AppInstallState.NOT_PROCESSED || state == AppInstallState.FAILED) {
                failedPackages.add(packageName);
            }
        }
        return failedPackages;
    }

    /**
     * Get total number of application that is in {@link AppInstallState} stated passed in parameters.
     */
    public static int getAppsNumberByState(AppInstallState... state) {
        int matchingNumber = 0;
        for (Map.Entry<String, AppInstallState> entry : sAppInstallStates.entrySet()) {
            // The break counts each package once even if the same state is passed twice. With no
            // states passed, the result is 0.
            for (AppInstallState s : state) {
                if (entry.getValue() == s) {
                    matchingNumber++;
                    break;
                }
            }
        }
        return matchingNumber;
    }

    /**
     * Store the last imported message.
     *
     * @param text      TEXT content of a message encoded as basic string.
     * @param recipient The phone number where to send the message.
     */
    public static void addImportedMessage(String text, String recipient) {
        // Only the latest message is kept. Each call replaces the previous one, with a single
        // recipient.
        sLastImportedMessage = new MergedMessage();
        sLastImportedMessage.messageText = text;
        sLastImportedMessage.recipients.add(recipient);
    }

    public static MergedMessage getImportedMessage() {
        return sLastImportedMessage;
    }

    /**
     * Store basic information about imported contact.
     *
     * @param importedContact Contact object parsed from backup.
     */
    public static void addImportedContact(VCardEntry importedContact) {
        // Only the first five contacts are kept. Later calls return here without reading the
        // contact.
        if (sEnoughContactsStored) {
            return;
        }

        MergedContact mergedContact = new MergedContact();
        MergedContact.Name name = new MergedContact.Name();
        name.first = importedContact.getNameData().getGiven();
        name.last = importedContact.getNameData().getFamily();
        name.middle = importedContact.getNameData().getMiddle();
        name.prefix = importedContact.getNameData().getPrefix();
        name.suffix = importedContact.getNameData().getSuffix();
        mergedContact.name = name;

        // Only the first entry of each list is copied. A null or empty list leaves that part of
        // the merged contact empty.
        if (importedContact.getEmailList() != null && importedContact.getEmailList().size() > 0) {
            MergedContact.Email eMail = new MergedContact.Email();
            eMail.address = importedContact.getEmailList().get(0).getAddress();
            eMail.label = importedContact.getEmailList().get(0).getLabel();
            mergedContact.emails.add(eMail);
        }

        if (importedContact.getPhoneList() != null && importedContact.getPhoneList().size() > 0) {
            MergedContact.PhoneNumber phoneNumber = new MergedContact.PhoneNumber();
            phoneNumber.phoneNumber = importedContact.getPhoneList().get(0).getNumber();
            phoneNumber.label = importedContact.getPhoneList().get(0).getLabel();
            mergedContact.phoneNumbers.add(phoneNumber);
        }

        if (importedContact.getPhotoList() != null && importedContact.getPhotoList().size() > 0) {
            mergedContact.photoData = importedContact.getPhotoList().get(0).getBytes();
        }
        sImportedContacts.add(mergedContact);
        // Set after the add, so the fifth contact is still stored and the sixth call is the first
        // to return early.
        sEnoughContactsStored = sImportedContacts.size() >= 5;
    }

    /**
     * Provides access to all imported contacts that have been roughly parsed by {@link #addImportedContact(VCardEntry)} method.
     *
     * @return List containing imported contact objects.
     */
    public static List<MergedContact> getImportedContacts() {
        // Returns the stored list itself, not a copy. Callers see later additions, and
        // clearTransferredContents empties it under them.
        return sImportedContacts;
    }

    /**
     * Clear the stored package statuses, imported contacts and latest imported message.
     */
    public static void clearTransferredContents() {
        sAppInstallStates.clear();
        if (sImportedContacts != null) {
            sImportedContacts.clear();
        }
        sEnoughContactsStored = false;
        sLastImportedMessage = null;
    }
}
