/*
 * Runs background tasks either on a shared fixed thread pool or as plain threads that share one
 * random name, and shuts them down. It also clears chosen ThreadLocal values in all threads by
 * reflection. The static initializer chooses the mode once from "thread.pool.size". A positive
 * size, or 0 (mapped to 6), creates the pool; otherwise executor stays null and threadNamePrefix
 * is generated. startNewThread and cleanupChildThreads both branch on executor, and in plain mode
 * the threads are found again only by that shared name through getAllThreads.
 */
package com.normenix.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ThreadUtil
{
    /**
     * This is set only in plain-thread mode, and every plain thread gets exactly this name, which
     * is how findPrefixedThreads recognizes them.
     */
    private static String threadNamePrefix = null;
    /**
     * A null value means plain-thread mode; the static initializer is the only place that assigns
     * it.
     */
    private static ExecutorService executor = null;
    /**
     * This holds the Thread class, filled the first time cleanupThreadLocals runs.
     */
    static Class threadClass;
    
    static {
        // An Error thrown while reading the property or creating the pool is caught, so executor
        // stays null and the class falls back to plain threads.
        try
        {
            int numberOfThreads = SystemProperties.getPropertyAsInteger("thread.pool.size", -1);
            if (numberOfThreads == 0)
            {
                // default
                numberOfThreads = 6;
            }
            // Negative sizes, including the -1 fallback passed above, leave executor null.
            if (numberOfThreads > 0)
            {
                executor = Executors.newFixedThreadPool(numberOfThreads);
            }
        }
        catch (Error ex) {
            // no pool; plain threads are used instead
        }
        
        if (executor == null)
        {
            Random random = new Random();
            StringBuffer s = new StringBuffer(6);
            // thread name: 'T' followed by five random digits
            s.append('T');
            while (s.length() < 6)
            {
                // Adding 0 to 9 to '0' gives a digit character, so the name is like T04719.
                s.append((char)('0' + random.nextInt(10) ));
            }
            threadNamePrefix = s.toString();
        }
    }

    /**
     * Cleans every thread of the root group. The loop stops at the first null because
     * getAllThreads packs threads at the front with a null tail. A reflection failure on any
     * thread propagates and skips the threads after it.
     */
    public static void cleanupThreadLocals(ThreadLocal[] tlv)
        throws NoSuchFieldException, ClassNotFoundException,
            IllegalArgumentException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        Thread[] threads = getAllThreads();
        for (int i = 0; i < threads.length; i++) {
            Thread t = threads[i];
            if (t == null) break;
            cleanupThreadLocals(t, tlv);
        }
    }

    /** Uses reflection to reach the given thread's internal table of
     * entries and clears every entry whose key is one of the given
     * thread locals.
     */
    public static void cleanupThreadLocals(Thread t, ThreadLocal[] tlv)
        throws NoSuchFieldException, ClassNotFoundException,
            IllegalArgumentException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        // thread locals of this thread
        Class clazz = threadClass;
        // loadClass turns a missing class into NoClassDefFoundError.
        if (clazz == null) {
            clazz = loadClass("java.lang.Thread");
            threadClass = clazz;
        }
        Field f = clazz.getDeclaredField("threadLocals");
        f.setAccessible(true);
        Object ttlmap = f.get(t);
        // The map is null for a thread that has never used a thread local.
        if (ttlmap == null) return;
        f = Class.forName("java.lang.ThreadLocal$ThreadLocalMap").getDeclaredField("table");

        f.setAccessible(true);
        Object table = f.get(ttlmap);
        // The table's element type is private, so java.lang.reflect.Array reads its length and
        // slots.
        int len = Array.getLength(table);
        for (int i = 0; i < len; i++) {
            Object entry = Array.get(table, i);
            if (entry == null) continue;

            clazz = entry.getClass();
            Method m = clazz.getMethod("get", (Class[])null);
            // Each entry is a weak reference whose get() returns its ThreadLocal key, or null once
            // the key is collected; a null key matches nothing in containsLocal.
            Object tl = m.invoke(entry, (Object[])null);
            // if the key is one of our thread locals
            if (containsLocal(tlv, tl)) {
                // reset that entry
                f = clazz.getDeclaredField("value");
                f.setAccessible(true);
                // The value is cleared first so it is released even though the entry object stays
                // in the table.
                f.set(entry, null);
                // the entry stays in its slot as a stale one, so the entries probed after it stay reachable
                ((java.lang.ref.Reference) entry).clear();
            }
        }
    }

    /**
     * In plain mode every thread gets the same name, so cleanupChildThreads can find them all
     * later.
     */
    public static void startNewThread(Runnable runnable)
    {
        if (executor == null)
        {
            (new Thread(runnable, threadNamePrefix)).start();
        }
        else
        {
            executor.execute(runnable);
        }
    }

    /**
     * In plain mode, this repeatedly interrupts the named threads that are still alive, sleeping 1
     * ms between rounds, for up to 100 rounds. It returns early once none are alive, and otherwise
     * leaves threads that ignore interrupts running. In pool mode, it shuts the pool down in an
     * orderly way and escalates to shutdownNow if tasks outlast the wait.
     */
    public static void cleanupChildThreads()
    {
        if (executor == null)
        {
            Thread[] children = findPrefixedThreads();
            if (children == null || children.length == 0) {
                return;
            }
            int tries = 0;
            boolean flag = true;
            while (tries++ < 100 && flag) {
                flag = false;
                for (int i = 0; i < children.length; i++)
                    {
                        Thread child = children[i];
                        if (child == null) continue;
                        if (child.isAlive()) {
                            flag = true;
                            // A thread whose interrupt flag is still set is not interrupted again.
                            if (!child.isInterrupted())
                                child.interrupt();
                        }
                    }
                if (flag) {
                    try {
                        // An interrupt of the caller during this sleep is swallowed, and the loop
                        // goes on.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {}
                }
            }
        }
        else
        {
            executor.shutdown();
            try
            {
                // The worst case waits 60 s for an orderly finish, then another 60 s after
                // shutdownNow.
                if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                    executor.awaitTermination(60, TimeUnit.SECONDS);
                }
            }
            catch (InterruptedException e)
            {
                executor.shutdownNow();
                // This restores the caller's interrupt status, which catching the exception
                // cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Matching threads are compacted to the front of the same array and then copied out. The
     * method returns null rather than an empty array when none match. It needs threadNamePrefix to
     * be non-null, which holds in plain mode.
     */
    private static Thread[] findPrefixedThreads() {
        Thread[] all = getAllThreads();
        int nbchildren = 0;
        for (int i = 0; i < all.length; i++) {
            Thread t = all[i];
            if (t == null) break;
            if (threadNamePrefix.equals(t.getName())) all[nbchildren++] = t;
        }
        if (nbchildren == 0) return null;
        Thread[] children = new Thread[nbchildren];
        System.arraycopy(all, 0, children, 0, nbchildren);
        return children;
    }
    

    /** Returns true if the given value is an element of tlv. */
    private static boolean containsLocal(ThreadLocal[] tlv, Object value) {
        // A null tlv matches nothing.
        if (tlv != null) {
            for (int i = 0; i < tlv.length; i++) {
                if (tlv[i].equals(value)) return true;
            }
        }
        return false;
    }

    /** 
    * Returns all threads of the root thread group; the array may
    * end with null elements.
    */
    private static Thread[] getAllThreads() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        // The empty loop climbs to the root group, as in ThreadCounter.
        for (; root.getParent() != null; root = root.getParent());
        int count = root.activeCount() * 2;
        Thread[] threads = new Thread[count];
        // The update step enumerates into the newly doubled array, and the loop repeats while the
        // array comes back full and non-empty.
        for (int n = root.enumerate(threads); n != 0 && n == count;
            n = root.enumerate(threads)) {
            count *= 2;
            threads = new Thread[count];
        }
        return threads;
    }

    /**
     * The checked ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError that
     * keeps it as the cause.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

    private static String unmaskString(String str)
    {
        char charArray[] = str.toCharArray();
        for (int i = 0; i < charArray.length; i++)
        {
            switch (i % 5)
            {
            case 0: // '\0'
                charArray[i] ^= 'a';
                break;

            case 1: // '\001'
                charArray[i] ^= 'B';
                break;

            case 2: // '\002'
                charArray[i] ^= 'R';
                break;

            case 3: // '\003'
                charArray[i] ^= '#';
                break;

            default:
                charArray[i] ^= '\034';
                break;
            }
        }
        return new String(charArray);
    }
   
}
