package com.velnenor.libxtadditionals.importers.conversation.data;

import com.velnenor.libxtadditionals.importers.conversation.Address;
import com.velnenor.libxtadditionals.importers.conversation.Child;
import com.velnenor.libxtadditionals.importers.conversation.ConversationThread;
import com.velnenor.libxtadditionals.importers.conversation.SmsChild;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What ConversationParser read: threads and addresses by id, and the SMS and MMS messages (by
 * id) that are not on the device yet.
 */
public class ParsedConversations {
    public final Map<Long, ConversationThread> threads = new LinkedHashMap<Long, ConversationThread>();
    public final Map<Long, Address> addresses = new LinkedHashMap<Long, Address>();
    public final List<SmsChild> smsList = new ArrayList<SmsChild>();
    public final Map<Long, Child> mmsMap = new LinkedHashMap<Long, Child>();

    public int getMessageCount() {
        return smsList.size() + mmsMap.size();
    }
}
