/*
 * Builds a text listing of every live thread and thread group in the JVM, starting from the root
 * group. lists() climbs to the root and counts all threads and groups for a header line.
 * addGroupTree then walks the group hierarchy depth-first, writing each group and then its own
 * threads indented one step deeper. main prints the lines. Counts are snapshots, so threads can
 * start or end between enumerations.
 */
package com.normenix.util;

import java.util.ArrayList;
import java.util.List;

public class ThreadCounter
{
    public static String[] lists()
    {
        ThreadGroup root;
        // The loop body is empty; the loop only climbs parents until a group has none, so root
        // ends as the top of the hierarchy.
        for (root = Thread.currentThread().getThreadGroup(); root.getParent() != null; root = root.getParent())
            ;

        // The array gets twice the estimate because activeCount is only an estimate, and enumerate
        // drops threads that do not fit.
        int count = root.activeCount() * 2;
        Thread[] threads = new Thread[count];

        int n = root.enumerate(threads);

        // A full array may mean threads were cut off, so the size doubles and enumeration repeats.
        // For example, an estimate of 5 gives 10 slots, and a result of 10 retries with 20. The n
        // != 0 test ends the loop when count is 0, since doubling 0 would never grow the array.
        while (n != 0 && n == count)
        {
            count *= 2;
            threads = new Thread[count];
            n = root.enumerate(threads);
        }

        count = root.activeGroupCount() * 2;
        ThreadGroup[] groups = new ThreadGroup[count];

        int ngroups = root.enumerate(groups);

        while (ngroups != 0 && ngroups == count)
        {
            count *= 2;
            groups = new ThreadGroup[count];
            ngroups = root.enumerate(groups);
        }

        // enumerate(groups) counts only the root's descendants, so one is added for the root
        // itself: a root with 3 descendant groups reports 4.
        ++ngroups;

        List list = new ArrayList();
        list.add(new StringBuffer("Threads/groups: ").append(n).append('/').append(ngroups).toString());
        addGroupTree(list, root, 0);
        
        return (String[])list.toArray(new String[0]);
    }

    /**
     * Writes the group at 2*level spaces of indent and its threads two spaces deeper, then
     * recurses into its direct subgroups at level + 1. The non-recursive enumerate lists each
     * thread once, under its own group.
     */
    private static void addGroupTree(List list, ThreadGroup group, int level)
    {
        int count = group.activeCount() * 2;
        Thread[] threads = new Thread[count];
        int n = group.enumerate(threads, false);
        while (n != 0 && n == count)
        {
            count *= 2;
            threads = new Thread[count];
            n = group.enumerate(threads, false);
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < level; i++)
            sb.append(' ').append(' ');

        // off marks where the indent ends, so each appended name can be deleted again and the same
        // indent prefix reused.
        int off = sb.length();
        list.add(sb.append(group).toString());
        sb.delete(off, sb.length());
        sb.append(' ').append(' ');
        for (int i = 0; i < n; i++)
        {
            off = sb.length();
            list.add(sb.append(threads[i]).toString());
            sb.delete(off, sb.length());
        }

        count = group.activeGroupCount() * 2;
        ThreadGroup[] groups = new ThreadGroup[count];
        int ngroups = 0;
        
        // This is the same doubling retry as for threads: it stops when the result is empty or
        // leaves room to spare.
        do
        {
            ngroups = group.enumerate(groups, false);
            if (ngroups == 0 || ngroups != count)
                break;
            count *= 2;
            groups = new ThreadGroup[count];
        } while (true);

        for (int i = 0; i < ngroups; i++)
            addGroupTree(list, groups[i], level + 1);

    }

    public static void main(String argv[])
    {
        String list[] = lists();
        for (int i = 0; i < list.length; i++)
            System.out.println(list[i]);

    }

    private static String unmaskString(String str)
    {
        char charArray[] = str.toCharArray();
        for (int i = 0; i < charArray.length; i++)
        {
            switch (i % 5)
            {
            case 0: // '\0'
                charArray[i] ^= 'U';
                break;

            case 1: // '\001'
                charArray[i] ^= '\003';
                break;

            case 2: // '\002'
                charArray[i] ^= '*';
                break;

            case 3: // '\003'
                charArray[i] ^= '\021';
                break;

            default:
                charArray[i] ^= '[';
                break;
            }
        }
        return new String(charArray);
    }
}
