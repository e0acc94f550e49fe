package com.velnenor.xperiatransfermobile.content;

import java.util.Comparator;

class AttachmentNameComparator implements Comparator {
    final FileContentItem owner;

    AttachmentNameComparator(FileContentItem owner) {
        this.owner = owner;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareNames((String) o1, (String) o2);
    }

    /**
     * Orders file names by the number following their "c" or "att_c" prefix.
     *
     * @param s1 First file name.
     * @param s2 Second file name.
     */
    public int compareNames(String s1, String s2) {
        // The number sits between the prefix and the first "-". Example: "c12-a" and "c3-b" give
        // 12 and 3, so "c3-b" sorts first. Non-numeric text there throws NumberFormatException.
        int startPos1 = s1.startsWith("c") ? "c".length() : "att_c".length();
        int startPos2;

        if (s1.startsWith("c") && s2.startsWith("c")
                || s1.startsWith("att_c")
                && s2.startsWith("att_c")) {
            String[] temp1 = s1.split("-");
            String[] temp2 = s2.split("-");

            int n1 = Integer.parseInt(temp1[0].substring(startPos1, temp1[0].length()));
            int n2 = Integer.parseInt(temp2[0].substring(startPos1, temp2[0].length()));

            if (n1 > n2) {
                return 1;
            } else if (n1 == n2) {
                return 0;
            }
        }

        startPos2 = s2.startsWith("c") ? "c".length() : "att_c".length();

        // With mixed prefixes the comparison uses prefix length: 1 - 5 = -4, so "c" names sort
        // before "att_c" names.
        if (startPos1 != startPos2) {
            return startPos1 - startPos2;
        }

        return -1;
    }
}
