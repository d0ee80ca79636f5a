/*
 * Drives a real FrameTimer at 100 fps, so each waitForNextFrame sleeps about 10 ms. It checks the
 * measured rate, the histogram and a dropped frame, and that a timer with no frames gives an empty
 * histogram.
 */
package se.evsavia.cs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class FrameTimerTest
{
    private static final int RATE = 100;
    /**
     * Index 179: collectFrameStatistics(18, 10) makes 180 buckets of 0.1 ms, and frames of 17.9 ms
     * or more count in the last one.
     */
    private static final int LAST_BUCKET = 18 * 10 - 1;

    @Test
    public void recordsFramesMeasuresRateAndShowsDroppedFrames()
    {
        FrameTimer timer = new FrameTimer(RATE);
        for (int i = 0; i < RATE / 2; i++)
            timer.waitForNextFrame();
        assertTrue(timer.getMeasuredRate() < 0);
        for (int i = 0; i < RATE; i++)
            timer.waitForNextFrame();
        int measured = timer.getMeasuredRate();
        assertTrue("measured " + measured, measured >= RATE * 8 / 10 && measured <= RATE + 1);

        FrameTimer.Statistics s = timer.collectFrameStatistics(18, 10);
        assertEquals(RATE * 3 / 2, Arrays.stream(s.counts).sum());
        assertEquals(Arrays.stream(s.counts).max().getAsInt(), s.max);
        // 10 ms frames fall in bucket 100, give or take a millisecond.
        assertTrue("median " + s.median, Math.abs(s.median - 100) <= 10);
        assertTrue(s.median <= s.percentile95);

        timer.simulateFramesDropped();
        timer.waitForNextFrame();
        // Five extra 10 ms periods make this frame about 60 ms long, so it is clamped into the
        // last bucket.
        assertEquals(s.counts[LAST_BUCKET] + 1, timer.collectFrameStatistics(18, 10).counts[LAST_BUCKET]);
    }

    @Test
    public void noFramesGiveAnEmptyHistogram()
    {
        assertEquals(0, new FrameTimer(60).collectFrameStatistics(18, 10).max);
    }
}
