package com.velnenor.xperiatransfermobile.ios.mbdb;

import java.util.Comparator;

/**
 * Orders MBDBEntry objects by name hash; an entry without a hash sorts first.
 */
class MBDBEntryComparator implements Comparator<MBDBParser.MBDBEntry> {
    final MBDBParser parser;

    MBDBEntryComparator(MBDBParser parser) {
        this.parser = parser;
    }

    @Override
    public int compare(MBDBParser.MBDBEntry a, MBDBParser.MBDBEntry b) {
        if (a.getNameHash() == null) {
            return b.getNameHash() == null ? 0 : -1;
        }
        if (b.getNameHash() == null) {
            return 1;
        }
        return a.getNameHash().compareTo(b.getNameHash());
    }

}
