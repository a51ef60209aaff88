package com.normenix.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A simple utility class for arrays.
 */
public class ArrayUtil
{
    /**
     * Remove elements from an array and return the new array.
     *
     * @param a Array to remove from.
     * @param removeList List of elements to remove.
     * @return A new array with the elements removed.
     */
    public static String[] remove(String[] a, String[] removeList)
    {
        if ( a == null || a.length == 0 || removeList == null ||
             removeList.length == 0 )
        {
            // Nothing to do.
            return a;
        }

        // Convert the original array into a list.  This is easier to
        // manipulate.
        List l = new ArrayList(a.length);

        for ( int i = 0; i < a.length; i++ )
        {
            l.add(a[i]);
        }
        for ( int i = 0; i < removeList.length; i++ )
        {
            l.remove(removeList[i]);
        }

        // Must do a case insentive check to capture the values in the
        // exact case as in the original list.
        for ( Iterator i = l.iterator(); i.hasNext(); )
        {
            String obj = (String) i.next();

            for ( int j = 0; j < removeList.length; j++ )
            {
                if ( StringUtil.equalsIgnoreCase(obj, removeList[j]) )
                {
                    i.remove();

                    // Replace the original list entry so that the caller can
                    // eliminate further compares.
                    removeList[j] = obj;

                    break;
                }
            }
        }

        return (String[]) l.toArray(new String[0]);
    }

    /**
     * Remove one element from an array and return the new array.
     *
     * @param a Array to remove from.
     * @param removeItem Element to remove.
     * @return A new array with the elements removed.
     */
    public static String[] remove(String[] a, String removeItem)
    {
        if ( a == null || a.length == 0 || removeItem == null )
        {
            // Nothing to do.
            return a;
        }

        boolean removed = false;

        // Convert the original array into a list.  This is easier to
        // manipulate.
        List l = new ArrayList(a.length);

        for ( int i = 0; i < a.length; i++ )
        {
            if ( StringUtil.equalsIgnoreCase(removeItem, a[i]) )
            {
                removed = true;

                continue;
            }

            l.add(a[i]);
        }

        if ( removed )
        {
            return (String[]) l.toArray(new String[0]);
        }

        return a;
    }

    /**
     * Return the elements that are common to both arrays.
     *
     * @param a First array.
     * @param b Second array.
     * @return A new array with the elements common to both arrays.
     */
    public static String[] common(String[] a, String[] b)
    {
        if ( a == null || a.length == 0 )
        {
            // Nothing to do.
            return b;
        }

        if ( b == null || b.length == 0 )
        {
            // Nothing to do.
            return a;
        }

        // Must support duplicates.
        List al = new ArrayList(a.length);

        for ( int i = 0; i < a.length; i++ )
        {
            String obj = a[i];

            for ( int x = 0; x < b.length; x++ )
            {
                if ( StringUtil.equals(obj, b[x]) )
                {
                    al.add(obj);
                }
            }
        }

        return (String[]) al.toArray(new String[0]);
    }

    /**
     * Sort the elements in the input set according the order in the preferred
     * list.  The unmatched elements are sorted lexcally before being added to
     * the end of the array.  Preferred elements that are not in the input set
     * are appended last, up to the limit.
     *
     * @param in Input set to sort.
     * @param preferred Preferred sort order.
     * @param limit Limit the number of non matching preferred elements or -1
     *  for no limit or 0 to add none of them.
     * @return An array containing the sorted elements or null if input set is
     *  null or empty.
     */
    public static String[] sort(Set in, String[] preferred, int limit)
    {
        if ( in == null || in.isEmpty() )
        {
            return null;
        }

        List out = new ArrayList();
        List tmp = new ArrayList(in.size());

        tmp.addAll(in);

        List unmatched = null;

        if ( preferred != null )
        {
            for ( int i = 0; i < preferred.length; i++ )
            {
                String str = preferred[i];

                // Save the matching elements.
                if ( str != null && tmp.contains(str) )
                {
                    out.add(str);

                    tmp.remove(str);
                }
                else if ( limit == -1 || limit > 0 )
                {
                    // Save the preferred elements if there is room for them.
                    if ( str != null )
                    {
                        if ( unmatched == null )
                        {
                            unmatched = new ArrayList();
                        }

                        if ( limit == -1 ||  unmatched.size() < limit )
                        {
                            unmatched.add(str);
                        }
                    }
                }
            }
        }

        // Sort the list.
        if ( tmp.isEmpty() == false )
        {
            Collections.sort(tmp, Collator.getInstance());

            out.addAll(tmp);
        }

        // Add the unmatcehd elements to the end of the list.
        if ( unmatched != null && unmatched.isEmpty() == false )
        {
            out.addAll(unmatched);
        }

        return (String[]) out.toArray(new String[0]);
    }

    /**
     * Add the elements in one array to another.
     *
     * @param a First array.
     * @param b Second array.
     * @return A new array with the elements combined.
     */
    public static String[] add(String[] a, String[] b)
    {
        if ( a == null || a.length == 0 )
        {
            // Nothing to do.
            return b;
        }

        if ( b == null || b.length == 0 )
        {
            // Nothing to do.
            return a;
        }

        String[] out = new String[a.length + b.length];

        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);

        return out;
    }

    /**
     * Add unique elements in one array to another.
     *
     * @param a First array.
     * @param b Second array.
     * @return A new array with the elements combined.
     */
    public static String[] addUniques(String[] a, String[] b)
    {
        if ( a == null || a.length == 0 )
        {
            // Nothing to do.
            return b;
        }

        if ( b == null || b.length == 0 )
        {
            // Nothing to do.
            return a;
        }

        ArrayList al = new ArrayList();

        for ( int i = 0; i < a.length; i++ )
        {
            al.add(a[i]);
        }

        for ( int i = 0; i < b.length; i++ )
        {
            if ( al.contains(b[i]) == false )
            {
                al.add(b[i]);
            }
        }

        return (String[]) al.toArray(new String[0]);
    }

    /**
     * Clone a string array.
     *
     * @param in Array to clone.
     * @return A new string array or the input array if it is either null or
     *  zero length.
     */
    public static String[] clone(String[] in)
    {
        if ( in == null || in.length == 0 )
        {
            // Nothing to do.
            return in;
        }

        String[] out = new String[in.length];

        System.arraycopy(in, 0, out, 0, in.length);

        return out;
    }

    /**
     * Convert a string array to a list of strings.
     *
     * @param in Array to convert.
     * @return A list of strings or null if input array is null or zero length.
     */
    public static List toList(String[] in)
    {
        if ( in == null || in.length == 0 )
        {
            // Nothing to do.
            return null;
        }

        List out = new ArrayList(in.length);

        for ( int i = 0; i < in.length; i++ )
        {
            out.add(in[i]);
        }

        return out;
    }

    /**
     * Perform a case sensitive comparision of string array elements.
     *
     * @param a First array to compare.
     * @param b Second array to compare.
     * @return true if both arrays have the same elements in the exact
     *  order.
     */
    public static boolean equals(String[] a, String[] b)
    {
        boolean same = false;

        // Both are null.
        if ( a == null && b == null )
        {
            same = true;
        }
        else if ( a != null && b != null && a.length == b.length )
        {
            // Arrays are of equal size.
            same = true;

            for ( int i = 0; i < a.length; i++ )
            {
                if ( StringUtil.equals(a[i], b[i]) == false )
                {
                    same = false;

                    break;
                }
            }
        }

        return same;
    }

    /**
     * Convience method to test if a value exists in a String array.
     *
     * @param a Array to search.
     * @param value Value to search.
     * @return true if the specified value exists in the specified
     *  String array, otherwise return false.
     */
    public static boolean contains(String[] a, String value)
    {
        if ( a != null && value != null )
        {
            for ( int i = 0; i < a.length; i++ )
            {
                if ( value.equals(a[i]) )
                {
                    return true;
                }
            }
        }

        return false;
    }
}
