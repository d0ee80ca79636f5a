/*
 * Checks the contract of sleepUninterruptibly: bad arguments, a pending interrupt, and a sleep
 * shorter than a millisecond.
 */
package se.evsavia.cs.util;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ThreadUtilTest
{
    @Test
    public void argumentErrorsThrow()
    {
        assertThrows(IllegalArgumentException.class, () -> ThreadUtil.sleepUninterruptibly(-1));
        // The nanosecond part must stay below 1000000.
        assertThrows(IllegalArgumentException.class, () -> ThreadUtil.sleepUninterruptibly(0, 1000000));
    }

    @Test
    public void interruptedSleepThrowsError()
    {
        Thread.currentThread().interrupt();
        try
        {
            assertThrows(Error.class, () -> ThreadUtil.sleepUninterruptibly(1000));
        }
        finally
        {
            // Clears the interrupt flag so that it cannot carry into later tests.
            Thread.interrupted();
        }
    }

    @Test
    public void subMillisecondPartIsNotLost()
    {
        long t0 = System.nanoTime();
        ThreadUtil.sleepUninterruptibly(0, 1);
        // A single nanosecond still makes the call sleep at least a whole millisecond.
        assertTrue(System.nanoTime() - t0 >= 1000000);
    }
}
