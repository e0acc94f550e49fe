/*
 * Orders attachment file names by the integer between the name prefix and the first '-'.
 * FileContentItem uses it to keep its file list sorted. compare casts both arguments to String, so
 * any other element type throws ClassCastException.
 */
package com.velnenor.xperiatransfermobile.content;

import java.util.Comparator;

class AttachmentNameComparator implements Comparator {
    final FileContentItem owner;

    AttachmentNameComparator(FileContentItem owner) {
        this.owner = owner;
    }

    @Override
    public int compare(Object left, Object right) {
        return compareNames((String) left, (String) right);
    }

    /**
     * Orders file names by the number following their "c" or "att_c" prefix.
     *
     * @param leftName First file name.
     * @param rightName Second file name.
     */
    public int compareNames(String leftName, String rightName) {
        // A name without a leading "c" is measured as if it had the "att_c" prefix, so its number
        // is read from index 5.
        int leftStart = leftName.startsWith("c") ? "c".length() : "att_c".length();
        int rightStart;

        // Numbers are parsed only when both names share a prefix: "c12-a" against "c3-b" parses 12
        // and 3 and returns 1. Text before the '-' that is not an integer makes parseInt throw
        // NumberFormatException.
        if (leftName.startsWith("c") && rightName.startsWith("c")
                || leftName.startsWith("att_c")
                && rightName.startsWith("att_c")) {
            String[] leftParts = leftName.split("-");
            String[] rightParts = rightName.split("-");

            int leftNumber = Integer.parseInt(leftParts[0].substring(leftStart, leftParts[0].length()));
            int rightNumber = Integer.parseInt(rightParts[0].substring(leftStart, rightParts[0].length()));

            if (leftNumber > rightNumber) {
                return 1;
            } else if (leftNumber == rightNumber) {
                return 0;
            }
        }

        rightStart = rightName.startsWith("c") ? "c".length() : "att_c".length();

        // Mixed prefixes put "c" names first: "c1" against "att_c1" gives 1 - 5 = -4. With equal
        // prefix lengths the result is -1, which is the smaller-left-number case when both names
        // had a known prefix.
        if (leftStart != rightStart) {
            return leftStart - rightStart;
        }

        return -1;
    }
}
