import java.awt.Color;

import javax.swing.SwingUtilities;

import se.evsavia.cs.util.FrameTimer;
import se.evsavia.cs.util.FrameTimerView;

/**
 * Does the host program's part: a render loop at 60 fps with a few milliseconds of work a frame,
 * part of it under a probe. The window opens with -Dse.evsavia.cs.instrument_graphics=2000.
 */
public class FrameTimerExample
{
    public static void main(String[] args) throws Exception
    {
        FrameTimer timer = new FrameTimer(60);
        FrameTimerView.Probe probe = new FrameTimerView.Probe(Color.BLUE);
        SwingUtilities.invokeAndWait(() -> FrameTimerView.display("render loop", timer));
        while (true)
        {
            work(2);
            probe.on();
            work(4);
            probe.off();
            timer.waitForNextFrame();
        }
    }

    private static void work(long ms)
    {
        long end = System.nanoTime() + ms * 1000000;
        while (System.nanoTime() < end)
            ;
    }
}
