/*
 * Sleeps where an interrupt becomes an Error, so callers handle no checked exception.
 */
package se.evsavia.cs.util;

public class ThreadUtil
{
    private static boolean USE_NANOSECOND_TIMER = Boolean.getBoolean("se.evsavia.cs.nanosecond_timer");

    public static void sleepUninterruptibly(long ms)
    {
        sleepUninterruptibly(ms, 0);
    }

    public static void sleepUninterruptibly(long ms, int nsubms)
    {
        try
        {
            if (USE_NANOSECOND_TIMER)
                Thread.sleep(ms, nsubms);
            else
            {
                if (ms < 0 || nsubms < 0 || nsubms > 999999) throw new IllegalArgumentException();
                // The sub-millisecond part rounds up: (2, 500000) sleeps 3 ms. The MAX_VALUE check
                // keeps ms++ from overflowing.
                if (nsubms > 0 && ms < Long.MAX_VALUE) ms++;
                Thread.sleep(ms);
            }
        }
        catch (InterruptedException ex)
        { throw new Error("unexpected interruption", ex); }
    }
}
