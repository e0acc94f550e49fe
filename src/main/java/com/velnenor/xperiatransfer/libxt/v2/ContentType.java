/*
 * Converts ContentType to and from integer codes. fromInt maps every unlisted code, including 2
 * and 0, to CallLog, so the two methods round-trip.
 */
package com.velnenor.xperiatransfer.libxt.v2;

public enum ContentType {
	Calendar, CallLog, Contacts, Messages;

	public static ContentType fromInt(int code)
	{
		switch (code) {
		case 1:
			return Contacts;
		case 4:
			return Calendar;
		case 5:
			return Messages;
		default:
			return CallLog;
		}
	}

	public static int toInt(ContentType type) {
		switch (type) {
		case Contacts:
			return 1;
		case CallLog:
			return 2;
		case Calendar:
			return 4;
		case Messages:
			return 5;
		}
		return 0;
	}
}
