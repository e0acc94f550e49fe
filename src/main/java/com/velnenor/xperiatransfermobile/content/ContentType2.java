/*
 * Enum of content kinds. Each constant fixes a minimum version code, a numeric type id, string and
 * icon resource ids, a next index, a limit, a ContentCategory and five flags. Constants use
 * shortened constructors that all delegate to the fourteen-argument one, which fills any flag they
 * don't take with false. A value of -1 marks an absent id or resource. fromId and fromName scan
 * values() in declaration order and return null when nothing matches. infoRes is the only field
 * with a setter.
 */
package com.velnenor.xperiatransfermobile.content;

import com.velnenor.xperiatransfermobile.R;
import com.velnenor.xperiatransfermobile.util.TransferLogger;

public enum ContentType2 {

    /**
     * Flags traced through the constructors: selectable is true only for CONVERSATIONS, CALENDAR,
     * NOTES and ALARMS; sharable only for BOOKMARKS and SETTINGS; local only for
     * HOME_SCREEN_LAYOUT and PODCASTS; skippable only for APPLICATION_DATA; transferable only for
     * WIFI_NETWORKS and APPLICATION_DATA.
     */
    CONVERSATIONS(4458496, 1,
            R.string.conversations, -1, -1,
            R.drawable.ic_messages, 2, 10, true, ContentCategory.COMMUNICATION, false),

    /**
     * The only constant with a limit of 20; every other constant uses 10.
     */
    CALL_LOG(4458496, 3,
            R.string.call_log, -1, -1,
            R.drawable.ic_calllog, 4, 20, ContentCategory.COMMUNICATION, false),

    /**
     * Has no title, icon or info resource, so getTitleRes returns -1 for either argument and
     * hasInfo is false.
     */
    CONTACTS_AND_CALL_LOG(4458496, 10,
            -1, -1, -1,
            -1, 11, 10, ContentCategory.COMMUNICATION, false),

    CALENDAR(4458496, 2,
            R.string.calendar, R.string.calendar_local, R.string.unavailable_content_info_dialog_text_calendar,
            R.drawable.ic_calendar, 3, 10, true, ContentCategory.PERSONAL_INFORMATION, false),

    CONTACTS(4458496, 0,
            R.string.contacts, R.string.contacts_local, R.string.unavailable_content_info_dialog_text_contacts,
            R.drawable.ic_contacts, 1, 10, ContentCategory.PERSONAL_INFORMATION, false),

    @Deprecated
    BOOKMARKS(-1, -1, -1, -1, -1, -1, 6, 10,
            false, true, ContentCategory.PERSONAL_INFORMATION, false, false, false),

    @Deprecated
    NOTES(-1, -1, -1, -1, -1, -1, 5, 10, true, ContentCategory.PERSONAL_INFORMATION, false),

    PHOTOS(4458496, 6,
            R.string.photos, -1, -1,
            R.drawable.ic_photos, 7, 10, ContentCategory.MULTIMEDIA, false),

    MUSIC(4458496, 7,
            R.string.music, -1, -1,
            R.drawable.ic_music, 8, 10, ContentCategory.MULTIMEDIA, false),

    VIDEO(4458496, 8,
            R.string.video, -1, -1,
            R.drawable.ic_movies, 9, 10, ContentCategory.MULTIMEDIA, false),

    @Deprecated
    APPLICATIONS(-1, -1,
            R.string.applications, -1, -1,
            -1, 11, 10, ContentCategory.APPS_AND_SETTINGS, false),

    DOCUMENTS(4458496, 11,
            R.string.documents, -1, -1,
            R.drawable.ic_documents, 12, 10, ContentCategory.PERSONAL_INFORMATION, false),

    DEVICE_INFORMATION(-1, -1,
            R.string.device_information, -1, -1,
            -1, 10, 10, ContentCategory.APPS_AND_SETTINGS, false),

    EMAIL_ACCOUNTS(4458496, 12,
            R.string.email_accounts, -1, -1,
            R.drawable.ic_email, 13, 10, ContentCategory.COMMUNICATION, false),

    SETTINGS(4458496, 13,
            R.string.settings, -1, -1,
            R.drawable.ic_settings, 14, 10, false, true, ContentCategory.APPS_AND_SETTINGS, false, false, false),

    WIFI_NETWORKS(4458496, 14,
            R.string.wifi_networks, -1, -1,
            R.drawable.ic_wifi, 15, 10, ContentCategory.APPS_AND_SETTINGS, true),

    /**
     * The only constant built with the skippable constructor. Its local title is the same resource
     * as its title, so getTitleRes returns that id either way. Its minVersionCode differs from the
     * value the other versioned constants share.
     */
    APPLICATION_DATA(4460581, 15,
            R.string.application_data, R.string.application_data,
            true, R.string.unavailable_content_info_dialog_text_applications_app_list,
            R.drawable.ic_apps, 16, 10, ContentCategory.APPS_AND_SETTINGS, true),

    HOME_SCREEN_LAYOUT(4458496, 16,
            R.string.home_screen_layout, -1, -1,
            R.drawable.ic_homescreenlayout, 17, 10, ContentCategory.HOME_LAYOUT, true, false),

    @Deprecated
    PODCASTS(-1, -1, -1, -1, -1, -1, 18, 10, ContentCategory.MULTIMEDIA, true, false),

    ALARMS(4458496, 18,
            R.string.alarms, -1, -1,
            R.drawable.ic_alarms, 19, 10, true, ContentCategory.PERSONAL_INFORMATION, false);

    /**
     * Takes skippable as the fifth argument, before infoRes, so its argument order differs from
     * the other shortened constructors. selectable, sharable and local become false.
     */
    private ContentType2(int minVersionCode,
                         int typeId,
                         int titleRes,
                         int localTitleRes,
                         boolean skippable,
                         int infoRes,
                         int iconRes,
                         int nextIndex,
                         int limit,
                         ContentCategory category,
                         boolean transferable) {
        this(minVersionCode, typeId, titleRes, localTitleRes, infoRes, iconRes, nextIndex, limit, false, false, category, false, transferable, skippable);
    }

    /**
     * Every other constructor ends here. It only copies each argument into its field, with no
     * validation.
     */
    private ContentType2(int minVersionCode,
                         int typeId,
                         int titleRes,
                         int localTitleRes,
                         int infoRes,
                         int iconRes,
                         int nextIndex,
                         int limit,
                         boolean selectable,
                         boolean sharable,
                         ContentCategory category,
                         boolean local,
                         boolean transferable,
                         boolean skippable) {
        this.minVersionCode = minVersionCode;
        this.typeId = typeId;
        this.titleRes = titleRes;
        this.localTitleRes = localTitleRes;
        this.infoRes = infoRes;
        this.iconRes = iconRes;
        this.nextIndex = nextIndex;
        this.limit = limit;
        this.selectable = selectable;
        this.sharable = sharable;
        this.category = category;
        this.local = local;
        this.transferable = transferable;
        this.skippable = skippable;
    }

    /**
     * For constants that pass selectable; sharable, local and skippable become false.
     */
    private ContentType2(int minVersionCode,
                         int typeId,
                         int titleRes,
                         int localTitleRes,
                         int infoRes,
                         int iconRes,
                         int nextIndex,
                         int limit,
                         boolean selectable,
                         ContentCategory category,
                         boolean transferable) {
        this(minVersionCode, typeId, titleRes, localTitleRes, infoRes, iconRes, nextIndex, limit, selectable, false, category, false, transferable, false);
    }

    /**
     * Leaves every flag false except transferable.
     */
    private ContentType2(int minVersionCode,
                         int typeId,
                         int titleRes,
                         int localTitleRes,
                         int infoRes,
                         int iconRes,
                         int nextIndex,
                         int limit,
                         ContentCategory category,
                         boolean transferable) {
        this(minVersionCode, typeId, titleRes, localTitleRes, infoRes, iconRes, nextIndex, limit, false, false, category, false, transferable, false);
    }

    /**
     * Adds the local flag; selectable, sharable and skippable become false.
     */
    private ContentType2(int minVersionCode,
                         int typeId,
                         int titleRes,
                         int localTitleRes,
                         int infoRes,
                         int iconRes,
                         int nextIndex,
                         int limit,
                         ContentCategory category,
                         boolean local,
                         boolean transferable) {
        this(minVersionCode, typeId, titleRes, localTitleRes, infoRes, iconRes, nextIndex, limit, false, false, category, local, transferable, false);
    }

    /**
     * Resource and id fields hold -1 where a constant has none.
     */
    private int titleRes;
    private int localTitleRes;
    private int iconRes;
    private int nextIndex;
    private int limit;
    private boolean selectable;
    private int typeId;
    private int minVersionCode;
    private boolean sharable;
    private boolean local;
    private boolean transferable;
    private boolean skippable;
    private int infoRes;

    public int getIconRes() {
        return iconRes;
    }

    /**
     * Returns the local title when {@code localized} is set and a local title exists,
     * otherwise the regular title.
     *
     * @return Title resource of the content type.
     */
    public int getTitleRes(boolean localized) {
        // CALENDAR with true gives calendar_local. PHOTOS with true falls back to photos because
        // its localTitleRes is -1.
        return localized && localTitleRes != -1 ? localTitleRes : titleRes;
    }

    public int getInfoRes() {
        return infoRes;
    }

    public int getNextIndex() {
        return nextIndex;
    }

    public int getLimit() {

        return limit;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getMinVersionCode() {
        return minVersionCode;
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Checks if content is transferable.
     *
     * @return {@code true} if content type is transferable and {@code false} otherwise.
     */
    public boolean isTransferable() {
        return transferable;
    }

    /**
     * Returns whether a give content type is a media type.
     * A media type is considered to be photos, music or video.
     *
     * @return {@code true} if content type is photos, music or video and {@code false} otherwise.
     */
    public boolean isMedia() {
        return this == MUSIC
                || this == PHOTOS
                || this == VIDEO;
    }

    public boolean isDocuments() {
        return this == DOCUMENTS;
    }

    public boolean isApplicationData() {
        return this == APPLICATION_DATA;
    }

    public boolean isSharable() {
        return sharable;
    }

    private ContentCategory category;

    public ContentCategory getCategory() {
        return category;
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * Linear scan that logs the first match. Ids are not unique, since five constants hold -1, so
     * fromId(-1) returns BOOKMARKS as the first declared; an unknown id returns null.
     */
    public static ContentType2 fromId(int id) {
        for (ContentType2 val : values()) {
            if (val.getTypeId() == id) {
                TransferLogger.debug("content: " + val);
                return val;
            }
        }

        return null;
    }

    /**
     * Returns the content type which matches the input {@code String}.
     *
     * @param name Name as a {@code String}.
     * @return {@code ContentType2} matching input value and {@code null} if there is no such type related to the input value.
     */
    public static ContentType2 fromName(String name) {
        // Exact, case-sensitive match on the constant name. Unlike valueOf it returns null instead
        // of throwing, including for a null name.
        for (ContentType2 val : values()) {
            if (val.name().equals(name)) {
                return val;
            }
        }

        return null;
    }

    public boolean hasInfo() {
        // With the declared values, true only for CALENDAR, CONTACTS and APPLICATION_DATA, unless
        // setInfoRes has changed a constant.
        return infoRes != -1;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public void setInfoRes(int infoRes) {
        // Enum constants are single shared instances, so this change is seen by every caller for
        // the rest of the process and can turn hasInfo on or off.
        this.infoRes = infoRes;
    }
}
