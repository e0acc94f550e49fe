/*
 * Restores calendar data from an XML collection into the Android calendar provider. restore first
 * looks up a calendar with the local account type and creates one through a sync-adapter URI if
 * none exists. It keeps that calendar's ID in mCalendarID for the later inserts and duplicate
 * checks. createEventList then reads event, attendee and reminder elements into CalendarEvent
 * objects, attaching each attendee and reminder to the event whose id it names.
 * insertContentToProvider writes each event not already present as a batch: the event insert
 * first, then its attendee and reminder inserts.
 */
package com.velnenor.libxtadditionals.importers;

import static android.content.ContentProviderOperation.newInsert;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.TransferUtils;
import com.velnenor.libxtadditionals.importers.parser.XmlParserHelper;
import com.velnenor.xperiatransfer.libxt.v2.ContentSink;
import com.velnenor.xperiatransfer.libxt.v2.ContentType;
import com.velnenor.xperiatransfer.libxt.v2.XT2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CalendarImporter extends ContentProviderBaseImporter {

    private static final String CALENDAR_FILE_NAME = "calendar.xml";

    /**
     * Row ID of the target local calendar, or -1 when none is known. restore sets it before
     * insertContentToProvider and eventExists read it, so restore must run first.
     */
    private int mCalendarID = -1;

    public CalendarImporter(final Integer contentId,
                            final Context context,
                            final Encryption encryption,
                            final byte[] cipherState,
                            final String transferId,
                            final boolean isXteto) {
        super(contentId, context, encryption, cipherState, transferId, isXteto);
    }

    @Override
    protected ContentSink createIosXmlOutput() {
        return XT2.CreateLegacyXMLOutput(getFilePath());
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.Calendar;
    }

    @Override
    protected String getFilePath() {
        // Calendar data is always read from calendar.xml inside the current content directory.
        return mCurrentContentFilePath + File.separator + CALENDAR_FILE_NAME;
    }

    @Override
    public boolean restore(final XmlPullParser parser) throws IOException,
                                                              XmlPullParserException {

        // An existing local calendar is reused. A new one is created only when the query finds
        // none, and if creation fails the restore stops before any XML is read.
        mCalendarID = getCalendarID();

        if (mCalendarID == -1) {
            mCalendarID = createLocalCalendar();
            if (mCalendarID == -1) {
                return false;
            }
        }
        List<CalendarEvent> localCalendar = createEventList(parser);

        // A collection with no events is reported as a failed restore, not as an empty success.
        // This includes a collection cut short by a tolerated Windows Phone error before any event
        // was read.
        if (localCalendar == null || localCalendar.size() == 0) {
            return false;
        }

        return insertContentToProvider(localCalendar);

    }

    /**
     * Reads the children of the collection element in document order. Attendees and reminders are
     * attached by looking up an event already in the list. One that appears before its event, or
     * names an id with no event, is dropped without notice. For example, a reminder naming event 7
     * is kept only if an event with id 7 was read earlier.
     */
    private List<CalendarEvent> createEventList(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        List<CalendarEvent> list = new ArrayList<CalendarEvent>();

        try {
            // The parser must be on the collection start tag, or require throws.
            parser.require(XmlPullParser.START_TAG, XmlParserHelper.NS, "collection");
            while (parser.next() != XmlPullParser.END_TAG
                    && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String elementName = parser.getName();
                switch (elementName) {
                    case "event":
                        // A missing id attribute yields null, which Integer.parseInt rejects with
                        // NumberFormatException. The catch below does not handle that exception,
                        // so it propagates.
                        int eventId = Integer.parseInt(
                                parser.getAttributeValue(XmlParserHelper.NS, "id"));
                        list.add(new CalendarEvent(eventId, parser));
                        break;
                    case "attendee":
                        Attendee attendee = new Attendee(parser);
                        CalendarEvent event = findEventById(attendee.eventId, list);
                        if (event != null) {
                            event.attendeesList.add(attendee);
                        }
                        break;
                    case "reminder":
                        Reminder reminder = new Reminder(parser);
                        event = findEventById(reminder.eventId, list);
                        if (event != null) {
                            event.remindersList.add(reminder);
                        }
                        break;
                    default:
                        // Elements other than event, attendee and reminder are skipped together
                        // with their children.
                        XmlParserHelper.skip(parser);
                        break;
                }

            }

        } catch (IOException | XmlPullParserException e) {
            /* On Windows Phone transfers a cipher finalization error or a stray
             * end tag is tolerated and the events parsed so far are kept.
             */
            if (TransferUtils.isWindowsPhoneTransfer() && e.getMessage() != null
                    && (e.getMessage().contains("Error while finalizing cipher")
                    || e.getMessage().contains("position:END_TAG "))) {
                /* Do nothing */
            } else {
                // Any other parse or I/O error propagates out of restore, so nothing is inserted.
                throw e;
            }
        }

        return list;
    }

    /**
     * Writes events one at a time, applying a separate batch for each. Events committed before a
     * failure or a cancellation stay in the provider, and the remaining events are not written.
     * Returns false on cancellation or on the first failed batch. Otherwise it returns true, even
     * when every event was skipped. Each list element must be a CalendarEvent, or the cast throws
     * ClassCastException.
     */
    protected boolean insertContentToProvider(List<?> list) {
        ArrayList<ContentProviderOperation> eventsBatch = new ArrayList<ContentProviderOperation>();

        for (Object eventObject : list) {
            // Cancellation is checked before each event, so a batch already applied is never
            // interrupted.
            if (isCancelled()) {
                LibLog.d("Calendar restore has been cancelled");
                return false;
            }
            CalendarEvent event = (CalendarEvent)eventObject;

            // Events that match an existing row in the target calendar are skipped, so a repeated
            // restore does not duplicate them.
            if (eventExists(mCalendarID, event)) {
                continue;
            }

            // Both flags are parsed as integers, so non-numeric text throws NumberFormatException.
            // Only the value 1 counts as true.
            boolean hasAlarm = Integer.parseInt(event.hasAlarm) == 1;
            boolean hasAttendeeData = Integer.parseInt(event.hasAttendeeData) == 1;

            // The event insert is always operation 0 of the batch, because the attendee and
            // reminder inserts below take their event ID from result 0 by back reference. An empty
            // timezone falls back to the device's default zone ID.
            ContentProviderOperation.Builder builder = newInsert(Events.CONTENT_URI)
                    .withValue(Events.CALENDAR_ID, mCalendarID)
                    .withValue(Events.ALL_DAY, event.allDay)
                    .withValue(Events.TITLE, event.title)
                    .withValue(Events.ORGANIZER, event.organizer)
                    .withValue(Events.EVENT_LOCATION, event.location)
                    .withValue(Events.DESCRIPTION, event.description)
                    .withValue(Events.DTSTART, event.startTimestamp)
                    .withValue(Events.HAS_ATTENDEE_DATA, hasAttendeeData)
                    .withValue(Events.LAST_DATE, event.lastTimestamp)
                    .withValue(Events.EVENT_TIMEZONE,
                            TextUtils.isEmpty(event.timezone) ? TimeZone.getDefault().getID()
                                                              : event.timezone);
            /* This is a single case event */
            if (TextUtils.isEmpty(event.recurrenceRule)
                    || TextUtils.isEmpty(event.duration)) {

                // The recurrence rule and duration are written only when both are present. In
                // every other case the event is stored as a single occurrence and must have an
                // explicit end time. For example, an event with a rule but no duration is stored
                // as one event ending at endTimestamp.
                if (TextUtils.isEmpty(event.endTimestamp)) {
                    /* If we don't have any end date we will not be able to insert this event */
                    LibLog.e("DTEND and DURATION cannot both be null for an event. "
                                    + "We will not import: "
                                    + event);
                    // Nothing has been added to the batch for this event yet, so skipping it
                    // applies nothing and leaves the batch empty.
                    continue;
                }
                builder.withValue(Events.DTEND, event.endTimestamp);
            } else {
                builder.withValue(Events.RRULE, event.recurrenceRule)
                        .withValue(Events.DURATION, event.duration);
            }
            // The yield point goes on the last operation of each event's group, so the provider
            // may yield only between whole events. With no attendees and no reminders, that last
            // operation is the event insert itself.
            if (!hasAlarm && !hasAttendeeData) {
                builder.withYieldAllowed(true);
            }

            eventsBatch.add(builder.build());

            if (hasAttendeeData) {
                ArrayList<Attendee> attendees = event.attendeesList;
                for (Attendee attendee : attendees) {

                    // Each attendee row takes its event ID from the result of operation 0 in this
                    // batch.
                    builder = newInsert(Attendees.CONTENT_URI)
                            .withValueBackReference(Attendees.EVENT_ID, 0)
                            .withValue(Attendees.ATTENDEE_NAME, attendee.attendeeName)
                            .withValue(Attendees.ATTENDEE_EMAIL, attendee.email)
                            .withValue(Attendees.ATTENDEE_RELATIONSHIP,
                                       attendee.relationship)
                            .withValue(Attendees.ATTENDEE_TYPE, attendee.type)
                            .withValue(Attendees.ATTENDEE_STATUS, attendee.status);
                    // indexOf compares by identity here, since Attendee does not override equals,
                    // so this finds the last attendee. It is the group's final operation only when
                    // no reminders follow.
                    if (!hasAlarm && attendees.indexOf(attendee) == attendees.size() - 1) {
                        builder.withYieldAllowed(true);
                    }

                    eventsBatch.add(builder.build());
                }
            }

            // Reminders are inserted only when hasAlarm is 1. Reminders attached to an event
            // without that flag are not written.
            if (hasAlarm) {
                ArrayList<Reminder> reminders = event.remindersList;

                for (Reminder reminder : reminders) {

                    builder = newInsert(Reminders.CONTENT_URI)
                            .withValueBackReference(Reminders.EVENT_ID, 0)
                            .withValue(Reminders.METHOD, reminder.method)
                            .withValue(Reminders.MINUTES, reminder.minutes);

                    // When reminders exist, the last one always closes the event's group and so
                    // carries the yield point.
                    if (reminders.indexOf(reminder) == reminders.size() - 1) {
                        builder.withYieldAllowed(true);
                    }

                    eventsBatch.add(builder.build());
                }
            }

            try {
                // The event and its attendee and reminder rows are sent to the provider in a
                // single applyBatch call.
                mContentResolver.applyBatch(CalendarContract.AUTHORITY, eventsBatch);
            } catch (RemoteException | OperationApplicationException e) {
                LibLog.d("Importing of calendar event in content provider failed");
                return false;
            } finally {
                // Clearing in finally empties the shared list whether or not the apply succeeded,
                // so the next event starts with an empty batch.
                eventsBatch.clear();
            }
        }

        return true;
    }

    /**
     * Returns the _ID of the first calendar whose account type is the local type. It returns -1
     * when the query gives no cursor or no rows. No sort order is passed, so when several local
     * calendars exist, the provider decides which comes first.
     */
    private int getCalendarID() {
        int calID = -1;
        Cursor cursor = mContentResolver.query(Calendars.CONTENT_URI, new String[]{
                Calendars._ID
        }, Calendars.ACCOUNT_TYPE + "=?", new String[]{CalendarContract.ACCOUNT_TYPE_LOCAL}, null);

        if (cursor != null && cursor.getCount() >= 1) {
            cursor.moveToFirst();
            calID = cursor.getInt(cursor.getColumnIndex(Calendars._ID));
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }

        }
        return calID;
    }

    /**
     * Looks for an event in the given calendar with the same title and start time. When
     * endTimestamp is set, the end time must match too. Otherwise, when recurrenceRule is set, the
     * rule must match. A null cursor counts as no match.
     */
    private boolean eventExists(int calendarId, CalendarEvent event) {
        String[] projection = new String[]{Events.TITLE};

        String[] args;
        String whereClause;
        if (event.endTimestamp != null) {
            whereClause = "((calendar_id =? ) AND (title =? ) AND (dtstart =? ) "
                    + " AND  (dtend =? ))";
            // A null title is bound as the literal text " ISNULL ", so it matches only a stored
            // event with exactly that title.
            args = new String[]{
                    String.valueOf(calendarId),
                    event.title != null ? event.title : " ISNULL ",
                    event.startTimestamp,
                    event.endTimestamp
            };
        } else if (event.recurrenceRule != null) {
            whereClause = "((calendar_id =? ) AND (title =? ) AND (dtstart =? ) "
                    + " AND  (rrule =? ))";
            args = new String[]{
                    String.valueOf(calendarId),
                    event.title != null ? event.title : " ISNULL ",
                    event.startTimestamp,
                    event.recurrenceRule
            };
        } else {
            // With neither an end time nor a rule, any event in the calendar with the same title
            // and start time counts as a duplicate.
            whereClause = "((calendar_id =? ) AND (title =? ) AND (dtstart =? ) " + ")";
            args = new String[]{
                    String.valueOf(calendarId),
                    event.title != null ? event.title : " ISNULL ",
                    event.startTimestamp
            };
        }

        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(Events.CONTENT_URI, projection, whereClause, args,
                    null);

            if (cursor != null) {
                return cursor.getCount() > 0;

            } else {
                return false;
            }
        } finally {
            // The cursor is closed on every path, including when getCount throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Creates the local calendar and returns its row ID, parsed from the last segment of the
     * returned URI, or -1 when the insert returns null. The insert uses a sync-adapter URI because
     * the calendar provider lets only sync adapters create calendars. The account name and type in
     * that URI match those in the values.
     */
    private int createLocalCalendar() {
        ContentValues values = new ContentValues();

        values.put(Calendars.NAME, "Device calendar");
        values.put(Calendars.CALENDAR_DISPLAY_NAME, "Device calendar");
        values.put(Calendars.ACCOUNT_NAME, "SYNCML-ORPHANED");
        values.put(Calendars.OWNER_ACCOUNT, " ");
        values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(Calendars.SYNC_EVENTS, "1");
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, "5000");

        Uri uri = CalendarImporter.buildUri(Calendars.CONTENT_URI,
                "SYNCML-ORPHANED", CalendarContract.ACCOUNT_TYPE_LOCAL);

        Uri resultUri = mContentResolver.insert(uri, values);

        return resultUri != null ? Integer.parseInt(resultUri.getLastPathSegment()) : -1;

    }

    /**
     * Adds the caller-is-sync-adapter flag together with the account name and type. The calendar
     * provider requires these for a sync-adapter write.
     */
    static Uri buildUri(Uri uri, String account, String accountType) {

        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, String.valueOf(true))
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType)
                .build();
    }

    /**
     * Linear search that returns the first event with the given id, or null. If ids repeat, later
     * events with the same id never receive attendees or reminders.
     */
    private CalendarEvent findEventById(int eventId, List<CalendarEvent> list) {
        for (CalendarEvent event : list) {
            if (event.eventId == eventId) {
                return event;
            }
        }
        return null;
    }

    /**
     * Holds one event's fields as raw strings exactly as read from the XML, plus the attendees and
     * reminders attached to it while the collection is parsed.
     */
    private class CalendarEvent {
        private int eventId;

        private String allDay;

        private String description;

        private String endTimestamp;

        private String hasAlarm;

        private String hasAttendeeData;

        private String lastTimestamp;

        private String location;

        private String organizer;

        private String selfAttendeeStatus;

        private String startTimestamp;

        private String timezone;

        private String title;

        private String duration;

        private String recurrenceRule;

        private ArrayList<Reminder> remindersList = new ArrayList<Reminder>();

        private ArrayList<Attendee> attendeesList = new ArrayList<Attendee>();

        /**
         * Reads the child elements of one event element. Element names taken from Events constants
         * are the provider's column names, and the others are names used only in this file. Fields
         * whose elements are absent stay null, except the two flags below.
         */
        public CalendarEvent(int eventId, XmlPullParser parser) throws IOException,
                XmlPullParserException {

            this.eventId = eventId;
            /*
             * hasAttendeeData and hasAlarm default to 0 when the elements are missing.
             */
            this.hasAttendeeData = "0";
            this.hasAlarm = "0";

            // The parser must be on the event start tag, or require throws.
            parser.require(XmlPullParser.START_TAG, XmlParserHelper.NS, "event");
            while (parser.next() != XmlPullParser.END_TAG
                    && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String elementName = parser.getName();
                switch (elementName) {
                    case Events.ALL_DAY:
                        allDay = XmlParserHelper.readNode(parser, elementName);
                        break;
                    case Events.DESCRIPTION:
                        description = XmlParserHelper.readNode(parser, elementName);
                        break;
                    case "endTimestamp":
                        endTimestamp = XmlParserHelper.readNode(parser, elementName);
                        break;
                    case Events.HAS_ALARM:
                        hasAlarm = XmlParserHelper.readNode(parser, elementName);
                        break;
                    case Events.HAS_ATTENDEE_DATA:
                        hasAttendeeData = XmlParserHelper.readNode(parser, elementName);
                        break;
                    case "lastTimestamp":
                        lastTimestamp = XmlParserHelper.readNode(parser, elementName);
                        break;
                    case "location":
                        location = XmlParserHelper.readNode(parser, elementName);
                        break;
                    case Events.ORGANIZER:
                        organizer = XmlParserHelper.readNode(parser, elementName);
                        break;
                    case "selfAttendeeStatus":
                        selfAttendeeStatus = XmlParserHelper.readNode(parser, elementName);
                        break;
                    case "startTimestamp":
                        startTimestamp = XmlParserHelper.readNode(parser, elementName);
                        break;
                    case "timezone":
                        timezone = XmlParserHelper.readNode(parser, elementName);
                        break;
                    case Events.TITLE:
                        title = XmlParserHelper.readNode(parser, elementName);
                        break;
                    case "durationString":
                        duration = XmlParserHelper.readNode(parser, elementName);
                        break;
                    case "recurrenceRule":
                        recurrenceRule = XmlParserHelper.readNode(parser, elementName);
                        break;
                    default:
                        XmlParserHelper.skip(parser);
                        break;
                }

            }
        }

        /**
         * Used in the log message when an event without an end time is skipped. The attached
         * reminders and attendees are appended after the event fields.
         */
        @Override
        public String toString() {
            String result = "Event: " + "eventId: " + eventId + " " + "allDay: " + allDay + " "
                    + "description: " + description + " " + "endTimestamp: " + endTimestamp + " "
                    + "hasAlarm: " + hasAlarm + " " + "hasAttendeeData: " + hasAttendeeData + " "
                    + "lastTimestamp: " + lastTimestamp + " " + "location: " + location + " "
                    + "organizer: " + organizer + " " + "selfAttendeeStatus: " + selfAttendeeStatus
                    + " " + "startTimestamp: " + startTimestamp + " " + "timezone: " + timezone
                    + " " + "title: " + title + " " + "duration: " + duration + " "
                    + "recurrenceRule: " + recurrenceRule;
            for (Reminder reminder : remindersList) {
                result += " " + reminder;
            }

            for (Attendee attendee : attendeesList) {
                result += " " + attendee;
            }
            return result;
        }
    }

    /**
     * One reminder; eventId links it to the event it belongs to.
     */
    private class Reminder {
        private int eventId;

        private String minutes;

        private String method;

        /**
         * Reads child elements until an end tag. If the event child is missing, eventId stays 0,
         * so the reminder attaches to an event with id 0 if one exists. A non-integer event value
         * throws NumberFormatException.
         */
        public Reminder(XmlPullParser parser) throws IOException, XmlPullParserException {

            while (parser.next() != XmlPullParser.END_TAG
                    && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String elementName = parser.getName();
                switch (elementName) {
                    case "event":
                        eventId = Integer.parseInt(XmlParserHelper.readNode(parser, elementName));
                        break;
                    case "minutes":
                        minutes = XmlParserHelper.readNode(parser, elementName);
                        break;
                    case "method":
                        method = XmlParserHelper.readNode(parser, elementName);
                        break;
                    default:
                        XmlParserHelper.skip(parser);
                        break;
                }

            }
        }

        @Override
        public String toString() {
            return "Reminder " + "eventId: " + eventId + " " + "method: "
                    + method + " " + "minutes: " + minutes;
        }

    }

    /**
     * One attendee; eventId links it to its event in the same way as for reminders.
     */
    private class Attendee {
        private int eventId;

        private String status;

        private String type;

        private String relationship;

        private String attendeeName;

        private String email;

        /**
         * The parser must be on the attendee start tag. As with reminders, a missing event child
         * leaves eventId at 0, and a non-integer one throws NumberFormatException.
         */
        public Attendee(XmlPullParser parser) throws IOException, XmlPullParserException {

            parser.require(XmlPullParser.START_TAG, XmlParserHelper.NS, "attendee");

            while (parser.next() != XmlPullParser.END_TAG
                    && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String elementName = parser.getName();
                switch (elementName) {
                    case "event":
                        eventId = Integer.parseInt(XmlParserHelper.readNode(parser, elementName));
                        break;
                    case "name":
                        attendeeName = XmlParserHelper.readNode(parser, elementName);
                        break;
                    case "email":
                        email = XmlParserHelper.readNode(parser, elementName);
                        break;
                    case "relationship":
                        relationship = XmlParserHelper.readNode(parser, elementName);
                        break;
                    case "type":
                        type = XmlParserHelper.readNode(parser, elementName);
                        break;
                    case "status":
                        status = XmlParserHelper.readNode(parser, elementName);
                        break;
                    default:
                        XmlParserHelper.skip(parser);
                        break;
                }
            }
        }

        @Override
        public String toString() {
            return "Attendee eventId: " + eventId + " attendeeName: " + attendeeName
                    + " email: " + email + " relationship: " + relationship
                    + " type: " + type + " status: " + status;
        }
    }
}
