/*
 * Works as a ThreadLocal that also records each thread's non-null value in a shared concurrent map
 * keyed by thread, so that the values of all threads can be iterated.
 */
package com.ibm.license.mgmt.dao.util;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class IterableThreadLocal<T> extends ThreadLocal<T>
        implements Iterable<T>
{
    private final ConcurrentHashMap<Thread, T> map =
            new ConcurrentHashMap<Thread, T>();

    /**
     * Reads only the map, so a thread that has not set a value gets null instead of the inherited
     * initial value.
     */
    @Override public T get()
    {
        T val = null;
        if (map.containsKey(Thread.currentThread()))
        {
            val = map.get(Thread.currentThread());
        }
        return val;
    }

    /**
     * Setting null removes the thread's entry from the map, which keeps iteration limited to
     * threads that hold a value.
     */
    @Override public void set(T value)
    {
        if (value != null)
        {
            map.put(Thread.currentThread(), value);
        }
        else
        {
            map.remove(Thread.currentThread());
        }
        super.set(value);
    }

    @Override public Iterator<T> iterator()
    {
        return map.values().iterator();
    }

    public void remove(T value)
    {
        if (value != null)
        {
            // the map is keyed by thread, so the value is removed from the values view
            map.values().remove(value);
        }
    }
}
