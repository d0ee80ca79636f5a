/*
 * Tests FrameTimerView through the component tree of the shared "Graphics measurements" window.
 * find walks that tree depth first to collect components of a type. paints renders a component off
 * screen on the EDT and looks for a pixel of one colour. The tests check the panels display adds,
 * that the drop-frames button holds a FrameTimer back, and that probes colour the load bars. They
 * also check that old probe events are dropped while a probe that is still on keeps its event.
 */
package se.evsavia.cs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Runs under Xvfb, with se.evsavia.cs.instrument_graphics set by pom.xml. The window is shared by
 * the tests, so each counts panels before and after its own display.
 */
public class FrameTimerViewTest
{
    /**
     * Searches every open frame with this title, adding parents before their children, so index 0
     * is the first component in tree order.
     */
    private static <T> List<T> find(Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Frame frame : Frame.getFrames())
            if (frame.getTitle().equals("Graphics measurements"))
                find(frame, type, found);
        return found;
    }

    private static <T> void find(Component c, Class<T> type, List<T> found)
    {
        if (type.isInstance(c))
            found.add(type.cast(c));
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                find(child, type, found);
    }

    /**
     * The image takes the component's current size, so a component of width or height 0 makes the
     * BufferedImage constructor throw. Only an exact RGB match counts.
     */
    private static boolean paints(Component c, Color colour) throws Exception
    {
        BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> c.paint(image.createGraphics()));
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if (image.getRGB(x, y) == colour.getRGB())
                    return true;
        return false;
    }

    @Test
    public void displayAddsAStatisticsPanelWhoseButtonDropsFrames() throws Exception
    {
        int before = find(FrameTimerView.StatisticsPanel.class).size();
        FrameTimer timer = new FrameTimer(60);
        SwingUtilities.invokeAndWait(() -> FrameTimerView.display("test", timer));
        // Two load panels are expected however many displays earlier tests made, while statistics
        // panels grow by one per labelled display.
        assertEquals(2, find(FrameTimerView.LoadPanel.class).size());
        List<FrameTimerView.StatisticsPanel> panels = find(FrameTimerView.StatisticsPanel.class);
        assertEquals(before + 1, panels.size());

        List<JButton> buttons = new ArrayList<>();
        // Takes the new panel to be the one at index before, so display must add it after the
        // earlier ones.
        find(panels.get(before), JButton.class, buttons);
        assertEquals("drop frames", buttons.get(0).getText());
        // Moves nextFrame to about one period from now, so the held-back frame is counted from
        // here and not from when the timer was made.
        timer.waitForNextFrame();
        long t0 = System.nanoTime();
        // doClick(0) presses the button without the usual visible delay.
        SwingUtilities.invokeAndWait(() -> buttons.get(0).doClick(0));
        timer.waitForNextFrame();
        // Held back from the last frame by several 16.7 ms frame periods, however long the click
        // took.
        assertTrue(System.nanoTime() - t0 > 60000000L);
    }

    @Test
    public void displayWithoutLabelAddsNoStatisticsPanel() throws Exception
    {
        int before = find(FrameTimerView.StatisticsPanel.class).size();
        SwingUtilities.invokeAndWait(() -> FrameTimerView.display(null, new FrameTimer(60)));
        assertEquals(2, find(FrameTimerView.LoadPanel.class).size());
        assertEquals(before, find(FrameTimerView.StatisticsPanel.class).size());
    }

    @Test
    public void probeThatIsOnColoursTheLoadBars() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> FrameTimerView.display(null, null));
        FrameTimerView.Probe probe = new FrameTimerView.Probe(Color.MAGENTA);
        probe.on();
        // Keeps the CPU busy over several load samples, so that their bars have a height.
        long end = System.nanoTime() + 400000000L;
        while (System.nanoTime() < end)
            ;
        probe.off();

        FrameTimerView.LoadPanel cpuLoad = find(FrameTimerView.LoadPanel.class).get(0);
        assertTrue(paints(cpuLoad, Color.MAGENTA));
    }

    @Test
    public void probeEventsOlderThanEveryBarAreDroppedButAProbeStillOnStays() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> FrameTimerView.display(null, null));
        FrameTimerView.Probe stillOn = new FrameTimerView.Probe(Color.CYAN);
        FrameTimerView.Probe toggled = new FrameTimerView.Probe(Color.ORANGE);
        stillOn.on();
        for (int i = 0; i < 1000; i++)
        {
            toggled.on();
            toggled.off();
        }
        // The panels keep 179 bars 50 ms apart, so within about 9 s every bar is newer than these
        // events.
        long deadline = System.nanoTime() + 30000000000L;
        // A one-element array lets the lambda on the EDT hand the size back to this thread.
        int[] size = new int[1];
        do
        {
            Thread.sleep(500);
            // probeEvents is read on the EDT, the thread on which the panels use it.
            SwingUtilities.invokeAndWait(() -> size[0] = FrameTimerView.probeEvents.size());
        }
        while (size[0] > 1 && System.nanoTime() < deadline);
        try
        {
            // The single event left is stillOn's, since it was never switched off.
            assertEquals(1, size[0]);
            long end = System.nanoTime() + 400000000L;
            while (System.nanoTime() < end)
                ;
            assertTrue(paints(find(FrameTimerView.LoadPanel.class).get(0), Color.CYAN));
        }
        finally
        {
            // Switching the probe off in finally keeps it from colouring the window that later
            // tests share.
            stillOn.off();
        }
    }
}
