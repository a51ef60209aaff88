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
        return order != null && order.length() > 0 && order.charAt(0) == DESCENDING;
    }

    public static void sort(Issue[] issues, String column, boolean descending) {
        if (issues == null || issues.length < 2 || column == null)
            return;

        FieldSet fieldSet = issues[0].getProject() != null ? issues[0].getProject().getFieldSet() : null;
        Arrays.sort(issues, new IssueComparator(column, getSortType(column, fieldSet), fieldSet, descending));
    }

    public static void reverse(Issue[] issues) {
        if (issues == null)
            return;

        for (int i = 0, j = issues.length - 1; i < j; i++, j--) {
            Issue issue = issues[i];
            issues[i] = issues[j];
            issues[j] = issue;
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
        if (fieldSet != null && fieldSet.getItems(column) != null)
            return -1;
        return 1;
    }
}
