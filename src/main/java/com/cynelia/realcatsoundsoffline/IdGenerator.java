package com.cynelia.realcatsoundsoffline;

/** Distinct PendingIntent request codes, different across process restarts too. */
public final class IdGenerator
{
    private static int nextId = (int) (System.currentTimeMillis() & 0x3fffffff);

    private IdGenerator()
    {
    }

    public static synchronized int next()
    {
        return nextId++;
    }
}
