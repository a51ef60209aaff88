/*
 * Sorts an array of issues in place by one column. Number fields are compared as numbers here;
 * every other column goes to IssueComparator with a kind from getSortType, and for the date kinds
 * the direction is turned round. The direction is also written as one character, 'a' or 'd', and
 * read back from a string.
 */
package com.normenix.bean;

import com.normenix.util.StringComparator;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts the issues of a list by one column, either way.
 */
public final class Sorter implements Schema {
    private static final Comparator COMPARATOR = new StringComparator();

    private static final char ASCENDING = 'a';
    private static final char DESCENDING = 'd';

    private Sorter() {
    }

    public static Comparator getComparator() {
        return COMPARATOR;
    }

    public static char getDescAsChar(boolean descending) {
        return descending ? DESCENDING : ASCENDING;
    }

    public static String getDescAsString(boolean descending) {
        return String.valueOf(getDescAsChar(descending));
    }

    public static boolean getDescAsBoolean(String order) {
        // Only a string that starts with 'd' means descending; null, empty or anything else means
        // ascending.
        return order != null && order.length() > 0 && order.charAt(0) == DESCENDING;
    }

    public static void sort(Issue[] issues, String column, boolean descending) {
        // Fewer than two issues, or no column, leave the array as it is.
        if (issues == null || issues.length < 2 || column == null)
            return;

        // The first issue's project decides the field types for all the issues.
        Project project = issues[0].getProject();
        // ENTRY_ID stays out of this branch and is sorted as kind 0 below.
        if (project != null && !column.equals(ENTRY_ID) && project.getField(column).isNumberField()) {
            Arrays.sort(issues, new NumberComparator(column, descending));
            return;
        }
        FieldSet fieldSet = project != null ? project.getFieldSet() : null;
        // For LAST_MODIFIED the kind is 3, so an ascending sort passes true to IssueComparator.
        int type = getSortType(column, fieldSet);
        // IssueComparator puts the newest date first: ascending dates are the other way
        Arrays.sort(issues, new IssueComparator(column, type, fieldSet, type >= 2 ? !descending : descending));
    }

    public static void reverse(Issue[] issues) {
        if (issues == null)
            return;

        // Swaps from both ends inward; the middle element of an odd length stays put.
        for (int i = 0, j = issues.length - 1; i < j; i++, j--) {
            Issue issue = issues[i];
            issues[i] = issues[j];
            issues[j] = issue;
        }
    }

    // the values of a number field as numbers, the empty ones last
    private static final class NumberComparator implements Comparator, java.io.Serializable {
        private final String column;
        private final boolean descending;

        NumberComparator(String column, boolean descending) {
            this.column = column;
            this.descending = descending;
        }

        public int compare(Object o1, Object o2) {
            Double d1 = toNumber(((Issue) o1).get(column));
            Double d2 = toNumber(((Issue) o2).get(column));
            // Null, blank or non-numeric values sort after all numbers in either direction: "3",
            // "", "10" ascending give 3, 10, "".
            if (d1 == null || d2 == null)
                return d1 == d2 ? 0 : d1 == null ? 1 : -1;
            return descending ? d2.compareTo(d1) : d1.compareTo(d2);
        }

        private static Double toNumber(String value) {
            try {
                return value == null ? null : Double.valueOf(value.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    // the kinds of IssueComparator: -1 menu order, 0 number, 1 text, 2 to 4 the dates
    private static int getSortType(String column, FieldSet fieldSet) {
        if (column.equals(ENTRY_ID))
            return 0;
        if (column.equals(ARRIVED_DATE) || column.equals(DATE))
            return 2;
        if (column.equals(LAST_MODIFIED))
            return 3;
        if (column.equals(CLOSED_DATE))
            return 4;
        // Columns with menu items in the field set sort in menu order; all others sort as text.
        if (fieldSet != null && fieldSet.getItems(column) != null)
            return -1;
        return 1;
    }
}
