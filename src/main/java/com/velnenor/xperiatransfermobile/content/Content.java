package com.velnenor.xperiatransfermobile.content;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.TransferLog;

import java.security.InvalidParameterException;

/**
 * Content type enumeration.
 */
public enum Content {

    // Note! If a new content type is implemented, it must be added to existing
    // ContentCategories, or
    // a new must be created.

    /**
     * Conversations content type.
     */
    CONVERSATIONS(4458496,
            1,
            R.string.conversations,
            -1,
            -1,
            R.drawable.ic_messages,
            2,
            10,
            true,
            ContentCategory.COMMUNICATION,
            false),

    /**
     * Call log content type.
     */
    CALL_LOG(4458496,
            3,
            R.string.call_log,
            -1,
            -1,
            R.drawable.ic_calllog,
            4,
            20,
            ContentCategory.COMMUNICATION,
            false),

    /**
     * Contacts and call log content type.
     */
    CONTACTS_AND_CALL_LOG(4458496,
            10,
            -1,
            -1,
            -1,
            -1,
            11,
            10,
            ContentCategory.COMMUNICATION,
            false),

    /**
     * Calendar content type.
     */
    CALENDAR(4458496,
            2,
            R.string.calendar,
            R.string.calendar_local,
            R.string.unavailable_content_info_dialog_text_calendar,
            R.drawable.ic_calendar,
            3,
            10,
            true,
            ContentCategory.PERSONAL_INFORMATION,
            false),

    /**
     * Contacts (address book) content type.
     */
    CONTACTS(4458496,
            0,
            R.string.contacts,
            R.string.contacts_local,
            R.string.unavailable_content_info_dialog_text_contacts,
            R.drawable.ic_contacts,
            1,
            10,
            ContentCategory.PERSONAL_INFORMATION,
            false),

    /**
     * Bookmarks content type. No longer used.
     */
    @Deprecated
    BOOKMARKS(Content.NONE,
            Content.NONE,
            Content.NONE,
            Content.NONE,
            Content.NONE,
            Content.NONE,
            6,
            10,
            false,
            true,
            ContentCategory.PERSONAL_INFORMATION,
            false,
            false,
            false),

    /**
     * Notes content type. No longer used.
     */
    @Deprecated
    NOTES(Content.NONE,
            Content.NONE,
            Content.NONE,
            Content.NONE,
            Content.NONE,
            Content.NONE,
            5,
            10,
            true,
            ContentCategory.PERSONAL_INFORMATION,
            false),
    /**
     * Photos content type.
     */
    PHOTOS(4458496,
            6,
            R.string.photos,
            -1,
            -1,
            R.drawable.ic_photos,
            7,
            10,
            ContentCategory.MULTIMEDIA,
            false),

    /**
     * Music content type.
     */
    MUSIC(4458496,
            7,
            R.string.music,
            -1,
            -1,
            R.drawable.ic_music,
            8,
            10,
            ContentCategory.MULTIMEDIA,
            false),

    /**
     * Movies content type.
     */
    VIDEO(4458496,
            8,
            R.string.video,
            -1,
            -1,
            R.drawable.ic_movies,
            9,
            10,
            ContentCategory.MULTIMEDIA,
            false),
    /**
     * Applications content type. No longer used.
     */
    @Deprecated
    APPLICATIONS(Content.NONE,
            Content.NONE,
            R.string.applications,
            Content.NONE,
            Content.NONE,
            Content.NONE,
            11,
            10,
            ContentCategory.APPS_AND_SETTINGS,
            false),
    /**
     * Documents content type.
     */
    DOCUMENTS(4458496,
            11,
            R.string.documents,
            -1,
            -1,
            R.drawable.ic_documents,
            12,
            10,
            ContentCategory.PERSONAL_INFORMATION,
            false),
    /**
     * Device information content type.
     */
    DEVICE_INFORMATION(Content.NONE,
            Content.NONE,
            R.string.device_information,
            Content.NONE,
            Content.NONE,
            Content.NONE,
            10,
            10,
            ContentCategory.APPS_AND_SETTINGS,
            false),
    /**
     * Email accounts content type.
     */
    EMAIL_ACCOUNTS(4458496,
            12,
            R.string.email_accounts,
            -1,
            -1,
            R.drawable.ic_email,
            13,
            10,
            ContentCategory.COMMUNICATION,
            false),

    /**
     * Settings content type.
     */
    SETTINGS(4458496,
            13,
            R.string.settings,
            -1,
            -1,
            R.drawable.ic_settings,
            14,
            10,
            false,
            true,
            ContentCategory.APPS_AND_SETTINGS,
            false,
            false,
            false),

    /**
     * Wi-Fi networks content type.
     */
    WIFI_NETWORKS(4458496,
            14,
            R.string.wifi_networks,
            -1,
            -1,
            R.drawable.ic_wifi,
            15,
            10,
            ContentCategory.APPS_AND_SETTINGS,
            true),

    /**
     * Application data content type.
     */
    APPLICATION_DATA(4460581,
            15,
            R.string.application_data,
            R.string.application_data,
            true,
            R.string.unavailable_content_info_dialog_text_applications_app_list,
            R.drawable.ic_apps,
            16,
            10,
            ContentCategory.APPS_AND_SETTINGS,
            true),

    /**
     * Home screen layout content type.
     */
    HOME_SCREEN_LAYOUT(4458496,
            16,
            R.string.home_screen_layout,
            -1,
            -1,
            R.drawable.ic_homescreenlayout,
            17,
            10,
            ContentCategory.HOME_LAYOUT,
            true,
            false),

    /**
     * Podcasts content type. No longer used.
     */
    @Deprecated
    PODCASTS(Content.NONE,
            Content.NONE,
            Content.NONE,
            Content.NONE,
            Content.NONE,
            Content.NONE,
            18,
            10,
            ContentCategory.MULTIMEDIA,
            true,
            false),

    /**
     * Alarms content type.
     */
    ALARMS(4458496,
            18,
            R.string.alarms,
            -1,
            -1,
            R.drawable.ic_alarms,
            19,
            10,
            true,
            ContentCategory.PERSONAL_INFORMATION,
            false);

    /**
     * Constant to indicate there is no content type with the given value, or a content does not support the function
     * or such.
     */
    private static final int NONE = -1;

    /**
     * Set once per constant in the constructor; only mUnavailableInfoString has a setter, so every
     * other value is fixed for the process.
     */
    private ContentCategory mContentCategory;

    private int mDrawable;

    private int mString;

    private int mLocalString;

    private int mUnavailableInfoString;

    /**
     * Priorities are not all distinct: CONTACTS_AND_CALL_LOG and APPLICATIONS both use 11.
     */
    private int mPriority;

    /**
     * The id matched by valueOf(int) and getContentFromId, separate from the ordinal and from
     * mPriority. All constants built with NONE share -1 here.
     */
    private int mID;

    /**
     * Constants built with NONE hold -1; APPLICATION_DATA holds a higher value than every other
     * constant.
     */
    private int mMinVersionCode;

    /**
     * 10 for every constant except CALL_LOG, which uses 20.
     */
    private int mTimeoutEstimationMultiplier;

    /**
     * True only for CONVERSATIONS, CALENDAR, NOTES and ALARMS, the constants passing true just
     * before their category.
     */
    private boolean mCanContainEmoticons;

    /**
     * Defines if the content shall be merged to the provider directly if possible.
     */
    private boolean mMergeToProviderDirectly;

    /**
     * True only for WIFI_NETWORKS and APPLICATION_DATA.
     */
    private boolean mShouldCheckForBackupManagerCompatibility;

    /**
     * Value indicating whether the content type requires an opt-in, default value is false.
     */
    private boolean mRequiresOptIn;

    /**
     * Value indicating whether a content type has a selection list.
     */
    private boolean mHasSelectionList;

    /**
     * Full constructor; the overloads below fill in defaults. NONE (-1) marks an absent resource
     * or id. Only BOOKMARKS and SETTINGS call it directly, which is the only way
     * mergeToProviderDirectly becomes true.
     */
    private Content(int minVersionCode,
            int id,
            int string,
            int localString,
            int unavailableInfoString,
            int drawable,
            int priority,
            int timeoutEstimationMultiplier,
            boolean canContainEmoticons,
            boolean mergeToProviderDirectly,
            ContentCategory contentCategory,
            boolean requiresOptIn,
            boolean shouldCheckForBackupManagerCompatibility,
            boolean hasSelectionList) {
        mMinVersionCode = minVersionCode;
        mID = id;
        mString = string;
        mLocalString = localString;
        mUnavailableInfoString = unavailableInfoString;
        mDrawable = drawable;
        mPriority = priority;
        mTimeoutEstimationMultiplier = timeoutEstimationMultiplier;
        mCanContainEmoticons = canContainEmoticons;
        mMergeToProviderDirectly = mergeToProviderDirectly;
        mContentCategory = contentCategory;
        mRequiresOptIn = requiresOptIn;
        mShouldCheckForBackupManagerCompatibility = shouldCheckForBackupManagerCompatibility;
        mHasSelectionList = hasSelectionList;
    }

    /**
     * Defaults mergeToProviderDirectly, requiresOptIn and hasSelectionList to false. Told apart
     * from the requiresOptIn overload by its boolean coming before the category.
     */
    private Content(int minVersionCode,
            int id,
            int string,
            int localString,
            int unavailableInfoString,
            int drawable,
            int priority,
            int timeoutEstimationMultiplier,
            boolean canContainEmoticons,
            ContentCategory contentCategory,
            boolean shouldCheckForBackupManagerCompatibility) {
        this(minVersionCode, id, string, localString, unavailableInfoString, drawable, priority,
                timeoutEstimationMultiplier, canContainEmoticons, false, contentCategory, false,
                shouldCheckForBackupManagerCompatibility, false);
    }

    /**
     * Also defaults canContainEmoticons to false; for constants that pass only the backup flag
     * after the category.
     */
    private Content(int minProtocolVersion,
            int id,
            int string,
            int localString,
            int unavailableInfoString,
            int drawable,
            int priority,
            int timeoutEstimationMultiplier,
            ContentCategory contentCategory,
            boolean shouldCheckForBackupManagerCompatibility) {
        this(minProtocolVersion, id, string, localString, unavailableInfoString, drawable,
                priority, timeoutEstimationMultiplier, false, contentCategory,
                shouldCheckForBackupManagerCompatibility);
    }

    /**
     * requiresOptIn comes before the backup flag; HOME_SCREEN_LAYOUT and PODCASTS pass true,
     * false, so they require opt-in with no backup check.
     */
    private Content(int minProtocolVersion,
            int id,
            int string,
            int localString,
            int unavailableInfoString,
            int drawable,
            int priority,
            int timeoutEstimationMultiplier,
            ContentCategory contentCategory,
            boolean requiresOptIn,
            boolean shouldCheckForBackupManagerCompatibility) {
        this(minProtocolVersion, id, string, localString, unavailableInfoString, drawable,
                priority, timeoutEstimationMultiplier, false, false, contentCategory, requiresOptIn,
                shouldCheckForBackupManagerCompatibility, false);
    }

    /**
     * hasSubContent sits between localString and unavailableInfoString and becomes
     * mHasSelectionList. APPLICATION_DATA alone uses this overload, so it is the only constant
     * with a selection list.
     */
    private Content(int minVersionCode, int id, int string, int localString,
            boolean hasSubContent,
            int unavailableInfoString, int drawable, int priority,
            int timeoutEstimationMultiplier, ContentCategory contentCategory,
            boolean shouldCheckForBackupManagerCompatibility) {

        this(minVersionCode, id, string, localString, unavailableInfoString,
                drawable, priority, timeoutEstimationMultiplier, false, false,
                contentCategory, false, shouldCheckForBackupManagerCompatibility,
                hasSubContent);
    }


    /**
     * Searches in declaration order and returns null on no match, unlike getContentFromId, which
     * throws. For -1 the first holder, BOOKMARKS, is returned. This overloads the enum's
     * valueOf(String) without replacing it.
     */
    public static Content valueOf(int i) {
        for (Content content : Content.values()) {
            if (content.getID() == i) {
                TransferLog.d("content: " + content);
                return content;
            }
        }
        return null;
    }

    /**
     * Gets the drawable resource id.
     *
     * @return The drawable resource id.
     */
    public int getDrawable() {
        return mDrawable;
    }

    /**
     * Gets the string resource id.
     *
     * @param canLocalizedStringBeReturned
     *            indicating whether a localized string can be returned if
     *            localized version exists, the localized string is only
     *            returned if it is true and the localized version exists
     *
     * @return The string resource id.
     */
    public int getString(boolean canLocalizedStringBeReturned) {
        // Example: CALENDAR gives calendar_local when true and calendar when false. Constants with
        // a -1 local string always give mString, which is itself -1 for CONTACTS_AND_CALL_LOG,
        // BOOKMARKS, NOTES and PODCASTS.
        if (canLocalizedStringBeReturned && mLocalString != NONE) {
            return mLocalString;
        } else {
            return mString;
        }
    }

    /**
     * Gets the string resource id, that describes, why the ContentDetails dialog is unavailable.
     *
     * @return The string resource id.
     */
    public int getUnavailableInfoString() {
        return mUnavailableInfoString;
    }

    /**
     * Gets the priority.
     *
     * @return The priority.
     */
    public int getPriority() {
        return mPriority;
    }

    /**
     * Gets the timeout factor.
     *
     * @return The timeout factor.
     */
    public int getTimeoutEstimationMultiplier() {
        return mTimeoutEstimationMultiplier;
    }

    /**
     * Gets the ID.
     *
     * @return The Id.
     */
    public int getID() {
        return mID;
    }

    /**
     * Gets the minimum supported version code.
     *
     * @return The min version code.
     */
    public int getMinVersionCode() {
        return mMinVersionCode;
    }

    /**
     * Gets if the content can contain emoticons.
     *
     * @return True if the content can contain emoticons, false otherwise.
     */
    public boolean canContainEmoticons() {
        return mCanContainEmoticons;
    }

    /**
     * Gets if backup manager compatibility should be checked for content type.
     *
     * @return true if the check should be performed,
     */
    public boolean shouldCheckForBackupManagerCompatibility() {
        return mShouldCheckForBackupManagerCompatibility;
    }

    /**
     * Determines if the content type is media.
     *
     * @return True if it is a media content, false otherwise.
     */
    public boolean isMediaContent() {
        // DOCUMENTS and the deprecated PODCASTS do not count as media here.
        return this == MUSIC || this == PHOTOS || this == VIDEO;
    }

    /**
     * Determines if the content type is documents.
     *
     * @return True if it is a documents content, false otherwise.
     */
    public boolean isDocumentContent() {
        return this == DOCUMENTS;
    }

    /**
     * Determines if the content type is Application Data.
     *
     * @return True if it is a application content, false otherwise.
     */
    public boolean isApplicationContent() {
        return this == APPLICATION_DATA;
    }

    /**
     * Returns a value indicating whether the content should be merged to the provider directly if possible.
     *
     * @return true or false
     */
    public boolean shouldMergeToProviderIfPossible() {
        return mMergeToProviderDirectly;
    }

    /**
     * Returns the {@link ContentCategory} of this content.
     *
     * @return the {@link ContentCategory} of this content.
     */
    public ContentCategory getContentCategory() {
        return mContentCategory;
    }

    /**
     * Returns a value indicating whether the content type requires an opt-in.
     *
     * @return true if the content type requires an opt-in, else false
     */
    public boolean requiresOptIn() {
        return mRequiresOptIn;
    }

    /**
     * Tries to find the {@link Content} that match the string input.
     *
     * @param contentName
     *            {@link String} should be the string name from {@link Content}
     * @return {@link Content} if match otherwise, null
     */
    public static Content getContentFromName(String contentName) {
        for (Content content : values()) {
            // Exact, case-sensitive match on the constant name; a null or unknown name returns
            // null instead of throwing as Enum.valueOf(String) does.
            if (content.name().equals(contentName)) {
                return content;
            }
        }
        return null;
    }

    /**
     * Returns a reference to the {@link Content} that match the input id.
     *
     * @param contentId The id of the item.
     *
     * @return {@link Content}
     *
     * @throws InvalidParameterException
     *             if the content id is invalid.
     */
    public static Content getContentFromId(int contentId) {
        // Must match the id arguments of the constants. Id -1 (the deprecated constants and
        // DEVICE_INFORMATION) and unused ids such as 4, 5, 9 or 17 throw
        // InvalidParameterException.
        switch (contentId) {
            case 0:
                return Content.CONTACTS;
            case 1:
                return Content.CONVERSATIONS;
            case 3:
                return Content.CALL_LOG;
            case 2:
                return Content.CALENDAR;
            case 12:
                return Content.EMAIL_ACCOUNTS;
            case 6:
                return Content.PHOTOS;
            case 7:
                return Content.MUSIC;
            case 8:
                return Content.VIDEO;
            case 10:
                return Content.CONTACTS_AND_CALL_LOG;
            case 11:
                return Content.DOCUMENTS;
            case 15:
                return Content.APPLICATION_DATA;
            case 13:
                return Content.SETTINGS;
            case 14:
                return Content.WIFI_NETWORKS;
            case 16:
                return Content.HOME_SCREEN_LAYOUT;
            case 18:
                return Content.ALARMS;
            default:
                throw new InvalidParameterException("Content ID is not found in list");
        }
    }

    /**
     * Check if UnavailableInfoString is enabled or disabled.
     *
     * @return true or false
     */
    public boolean isUnavailableInfoStringEnabled() {
        // At first true only for CALENDAR, CONTACTS and APPLICATION_DATA; setUnavailableInfoString
        // can change that.
        return mUnavailableInfoString != NONE;
    }

    /**
     * Tells if the content type has a selection list.
     *
     * @return true if the content type has a selection list, else false.
     */
    public boolean hasSelectionList() {
        return mHasSelectionList;
    }

    /**
     * Sets the string resource id that describes why the content details are unavailable.
     *
     * @param value
     *            the string resource id.
     */
    public void setUnavailableInfoString(int value) {
        // Enum constants are single instances for the whole process, so every user of this
        // constant sees the change; passing -1 makes isUnavailableInfoStringEnabled return false.
        mUnavailableInfoString = value;
    }

}
