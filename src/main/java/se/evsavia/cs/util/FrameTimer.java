package se.evsavia.cs.util;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Paces a render loop at a selected frame rate and records the length of each frame, for
 * FrameTimerView to show. The loop calls waitForNextFrame once a frame on its own thread, while
 * the EDT reads the statistics, so what they share is guarded by this object's lock.
 */
public class FrameTimer
{
    /**
     * How many frame periods simulateFramesDropped holds the next frame back.
     */
    private static final int DROPPED_FRAMES = 5;

    /**
     * A value taken at time t, in System.currentTimeMillis(): a frame's length in milliseconds,
     * or a 0..1 load in the load panels.
     */
    public static class Sample
    {
        public final long t = System.currentTimeMillis();
        public final double duration;

        public Sample(double duration)
        { this.duration = duration; }
    }

    /**
     * A histogram of frame times, with the buckets of the median and the 95th percentile.
     */
    public static class Statistics
    {
        public final int[] counts;
        public final int max;
        public final int median;
        public final int percentile95;

        Statistics(int[] counts)
        {
            this.counts = counts;
            int n = 0, max = 0, median = -1, percentile95 = -1;
            for (int c : counts)
            {
                n += c;
                max = Math.max(max, c);
            }
            // The first bucket in which the running count reaches half, and 95 %, of all frames.
            int sum = 0;
            for (int i = 0; i < counts.length && percentile95 < 0; i++)
            {
                sum += counts[i];
                if (median < 0 && 2 * sum >= n) median = i;
                if (20 * sum >= 19 * n) percentile95 = i;
            }
            this.max = max;
            this.median = median;
            this.percentile95 = percentile95;
        }
    }

    private final int selectedRate;
    private final long period; // nanos

    /**
     * Touched only by the render loop's thread.
     */
    private long lastFrame = System.nanoTime();
    private long nextFrame = lastFrame;
    private long secondStart = lastFrame;
    private int framesThisSecond = 0;

    private volatile boolean framesDropped = false;

    /**
     * Guarded by this.
     */
    private final Deque<Sample> frames = new LinkedList<>();
    private int measuredRate = -1;

    public FrameTimer(int selectedRate)
    {
        this.selectedRate = selectedRate;
        this.period = 1000000000L / selectedRate;
        nextFrame += period;
    }

    /**
     * Sleeps until the next frame is due and records the length of the frame that ends.
     */
    public void waitForNextFrame()
    {
        if (framesDropped)
        {
            framesDropped = false;
            nextFrame += DROPPED_FRAMES * period;
        }
        long delay = nextFrame - System.nanoTime();
        if (delay > 0)
            ThreadUtil.sleepUninterruptibly(delay / 1000000, (int) (delay % 1000000));

        long now = System.nanoTime();
        // A loop more than a frame late starts over from now instead of catching up.
        nextFrame = Math.max(nextFrame + period, now);
        Sample frame = new Sample((now - lastFrame) / 1e6);
        lastFrame = now;
        framesThisSecond++;
        synchronized (this)
        {
            frames.addLast(frame);
            removeOldFrames(frame.t);
            if (now - secondStart >= 1000000000L)
            {
                measuredRate = (int) Math.round(framesThisSecond * 1e9 / (now - secondStart));
                framesThisSecond = 0;
                secondStart = now;
            }
        }
    }

    private void removeOldFrames(long now)
    {
        while (!frames.isEmpty() && frames.getFirst().t < now - FrameTimerView.GRAPHICS_INSTRUMENTATION_PERIOD)
            frames.removeFirst();
    }

    /**
     * The frames of the last FrameTimerView.GRAPHICS_INSTRUMENTATION_PERIOD ms, in buckets of
     * 1/barsPerMillis ms up to maxMillis; longer frames count in the last bucket.
     */
    public synchronized Statistics collectFrameStatistics(int maxMillis, int barsPerMillis)
    {
        removeOldFrames(System.currentTimeMillis());
        int[] counts = new int[maxMillis * barsPerMillis];
        for (Sample frame : frames)
            counts[Math.min((int) (frame.duration * barsPerMillis), counts.length - 1)]++;
        return new Statistics(counts);
    }

    public int getSelectedRate()
    {
        return selectedRate;
    }

    /**
     * The frames per second over the last whole second, or -1 until a second has been measured.
     */
    public synchronized int getMeasuredRate()
    {
        return measuredRate;
    }

    /**
     * Holds the render loop's next frame back by several frame periods.
     */
    public void simulateFramesDropped()
    {
        framesDropped = true;
    }
}
