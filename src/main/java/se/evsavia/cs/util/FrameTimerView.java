/*
 * Opens one window, once the se.evsavia.cs.instrument_graphics property holds a positive period in
 * milliseconds. The window charts JVM CPU load, the event dispatch thread's CPU load and a
 * frame-time histogram for each FrameTimer passed to display. A 50 ms Swing timer appends a sample
 * to both load panels and then prunes probe events older than their oldest bar. A 16 ms timer
 * repaints the histogram panels. Probes queue on/off events on the EDT, and load bars take the
 * colour of an active probe. Painting time is summed in overhead and subtracted from the next EDT
 * sample.
 */
package se.evsavia.cs.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

public class FrameTimerView
{
    private static final String GRAPHICS_INSTRUMENTATION_KEY = "se.evsavia.cs.instrument_graphics";
    /**
     * A missing, non-numeric or non-positive value leaves instrumentation off, and then
     * Probe.on/off and display return at once. The value also appears in each histogram title as
     * the window length.
     */
    public static final int GRAPHICS_INSTRUMENTATION_PERIOD =
    		Integer.getInteger(GRAPHICS_INSTRUMENTATION_KEY, -1);

    /**
     * One on or off transition of a probe, stamped with the wall-clock millisecond at which it was
     * requested.
     */
    private static class ProbeEvent
    {
        public final Probe p;
        public final long timestamp;
        public final boolean active;
        public ProbeEvent(Probe p, long timestamp, boolean active)
        { this.p = p; this.timestamp = timestamp; this.active = active; }
    }

    /**
     * Probe.on/off add events only through invokeLater, and the panels read them while painting,
     * so the deque is touched only on the EDT. The load timer prunes it with pruneProbeEvents.
     */
    static final Deque<ProbeEvent> probeEvents = new LinkedList<>();

    /**
     * The histogram covers 18 ms in 10 bins per millisecond: 180 bins of 3 px make 540 px, the
     * width left of the 30 px label strip.
     */
    private static final int MAX_MILLIS = 18;
    private static final int BARS_PER_MILLIS = 10;
    private static final int BAR_WIDTH = 3;

    private static final int WINDOW_DEFAULT_WIDTH = 500;

    /**
     * Integer division gives 16 ms.
     */
    private static final int FRAMETIMES_REFRESH_PERIOD = 1000/60; // millis

    private static final int LOAD_REFRESH_PERIOD = 50; // millis

    /**
     * Marks a stretch of work: load bars whose sample time falls between on and off are painted in
     * this colour instead of light gray.
     */
    public static class Probe
    {
        public final Color color;
        public Probe(Color color)
        { this.color=color; }

        public void on()
        {
            // Without the window nothing reads or prunes the events.
            if (GRAPHICS_INSTRUMENTATION_PERIOD <= 0)
                return;
            // The time is read on the calling thread before the hand-off, so the event records
            // when on was called rather than when the EDT runs the task.
            long now = System.currentTimeMillis();
            SwingUtilities.invokeLater(() -> {  probeEvents.addLast(new ProbeEvent(Probe.this, now, true)); });
        }

        public void off()
        {
            // Without the window nothing reads or prunes the events.
            if (GRAPHICS_INSTRUMENTATION_PERIOD <= 0)
                return;
            long now = System.currentTimeMillis();
            SwingUtilities.invokeLater(() -> {  probeEvents.addLast(new ProbeEvent(Probe.this, now, false)); });
        }
    }

    static final Dimension PANEL_SIZE = new Dimension(570, 300);

    /**
     * Filled by display; the 16 ms timer repaints each entry.
     */
    private static final java.util.List<StatisticsPanel> statisticsPanels = new java.util.ArrayList<>();

    private static final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
    private static final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();

    /**
     * Stays null until the first enabled display call builds the window; later calls reuse it.
     */
    private static Container grid = null;

    /**
     * Shared by createFrame and display so that gridy keeps counting: rows 1 and 2 hold the load
     * panels, and each labelled display call adds the next row.
     */
    private static final GridBagConstraints constraints = new GridBagConstraints();

    /**
     * Milliseconds spent painting any panel since the last EDT sample; EdtLoadPanel subtracts it
     * from the EDT's CPU time and resets it.
     */
    private static long overhead = 0;

    private static JPanel createFrame()
    {
        JFrame frame = new JFrame("Graphics measurements");

        EdtLoadPanel edtLoad = new EdtLoadPanel();
        CpuLoadPanel cpuLoad = new CpuLoadPanel();

        JPanel grid = new JPanel(new GridBagLayout());
        frame.add(grid, BorderLayout.CENTER);

        constraints.gridy = 1;
        constraints.gridx = 1;
        constraints.weighty = 1.0;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = 1;
        JPanel p = new JPanel(new BorderLayout());
        p.add(cpuLoad);
        p.setBorder(BorderFactory.createTitledBorder("JVM load on CPU (100% = " + Runtime.getRuntime().availableProcessors() + " cores busy)"));
        grid.add(p, constraints);
        constraints.gridy++;
        p = new JPanel(new BorderLayout());
        p.add(edtLoad);
        p.setBorder(BorderFactory.createTitledBorder("EDT load (100% = one core busy running EDT)"));
        grid.add(p, constraints);

        // Both panels are sampled in the same tick, then events that no remaining bar can show are
        // dropped from the probe deque.
        new Timer(LOAD_REFRESH_PERIOD, ev -> {
            edtLoad.addSample();
            cpuLoad.addSample();
            // The EDT panel's first tick only takes a baseline, so it may still be empty.
            long oldest = cpuLoad.samples.getFirst().t;
            if (!edtLoad.samples.isEmpty())
                oldest = Math.min(oldest, edtLoad.samples.getFirst().t);
            pruneProbeEvents(oldest);
        }).start();

        new Timer(FRAMETIMES_REFRESH_PERIOD, ev -> {
            for (StatisticsPanel panel : statisticsPanels)
                panel.repaint();
        }).start();

        frame.setPreferredSize(new Dimension(WINDOW_DEFAULT_WIDTH, Toolkit.getDefaultToolkit().getScreenSize().height));
        frame.setExtendedState(Frame.MAXIMIZED_VERT);
        // Closing this window ends the whole JVM.
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.pack();
        frame.setLocation(0, 0);
        frame.setVisible(true);

        return grid;
    }

    /**
     * Events before t are all applied before the panels' first bar, so only each probe's last such
     * event matters, and not even that when it is an off. Walks from the newest and drops the rest.
     */
    private static void pruneProbeEvents(long t)
    {
        java.util.Set<Probe> seen = new java.util.HashSet<>();
        java.util.Iterator<ProbeEvent> events = probeEvents.descendingIterator();
        while (events.hasNext())
        {
            ProbeEvent e = events.next();
            // Because of the short-circuit, seen.add runs only for old events, so it returns false
            // for every old event after a probe's newest one. With t=20 and A on@5, off@8, on@12,
            // on@12 stays and the other two go. Had the newest been off@12, all three would go.
            if (e.timestamp < t && (!seen.add(e.p) || !e.active))
                events.remove();
        }
    }

    /**
     * Adds a histogram row for frameTimer under label and opens the window on first use; with a
     * null label it only opens the window.
     */
    public static void display(String label, FrameTimer frameTimer)
    {
        if (GRAPHICS_INSTRUMENTATION_PERIOD <= 0)
            return;

        if (grid == null)
            grid = createFrame();

        // getCurrentThreadCpuTime, read by the EDT load timer, returns -1 while this is disabled.
        threadBean.setThreadCpuTimeEnabled(true);

        if (label != null)
        {
            constraints.gridwidth = 1;
            constraints.weightx = constraints.weighty = 1;
            constraints.anchor = GridBagConstraints.CENTER;
            constraints.ipady = 0;
            constraints.gridy++;

            StatisticsPanel sp = new StatisticsPanel(frameTimer);
            statisticsPanels.add(sp);

            JPanel p = new JPanel(new BorderLayout());
            // Whole seconds when the period divides by 1000, else milliseconds: 2000 shows last
            // 2s, 1500 shows last 1500ms.
            p.setBorder(BorderFactory
                                .createTitledBorder(label + ": "
                                                        + "last " + (
                    (GRAPHICS_INSTRUMENTATION_PERIOD %
                            1000 == 0) ?
                            (GRAPHICS_INSTRUMENTATION_PERIOD /
                                    1000) + "s" :
                            GRAPHICS_INSTRUMENTATION_PERIOD + "ms") +
                                                        " (black=median, " +
                                                        "red=top 5%)"));
            p.add(sp, BorderLayout.CENTER);
            grid.add(p, constraints);
        }
    }

    /**
     * Scrolling load bar chart drawn in fixed 570x300 units and scaled to the panel's real size; a
     * sample value of 1.0 fills the full height.
     */
    abstract static class LoadPanel extends JPanel
    {
        protected static final int LABEL_WIDTH = 30;
        /**
         * (570 - 30) / 3 = 180 bar slots.
         */
        protected static final int MAX_NBR_SAMPLES = (PANEL_SIZE.width-LABEL_WIDTH) / BAR_WIDTH;
        protected final Deque<FrameTimer.Sample> samples = new LinkedList<>();

        protected double xscale = 1;
        protected double yscale = 1;

        protected LoadPanel()
        {
            this.setPreferredSize(PANEL_SIZE);
            this.setBackground(Color.WHITE);
            this.setOpaque(true);
            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent componentEvent)
                {
                    // A panel resized to 1140x150 gives xscale 2.0 and yscale 0.5.
                    xscale = (double) getWidth() / PANEL_SIZE.width;
                    yscale = (double) getHeight() / PANEL_SIZE.height;
                    repaint();
                }
            });
        }

        public abstract void addSample();

        protected void paintComponent(Graphics graphics)
        {
            long t0 = System.currentTimeMillis();

            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D)graphics;
            g.scale(xscale, yscale);

            java.util.List<Probe> activeProbes = new java.util.ArrayList<>();
            java.util.Iterator<ProbeEvent> events = probeEvents.iterator();
            ProbeEvent e = events.hasNext() ? events.next() : null;
            // Bars are right-aligned: with 179 samples the oldest sits in slot 1 and the newest
            // ends at x=540.
            int x = MAX_NBR_SAMPLES - samples.size();
            for (FrameTimer.Sample sample : samples)
            {
                // Events are applied in deque order up to each sample's time; events after the
                // newest sample wait for a later paint. A probe turned on twice stays listed until
                // it is turned off twice.
                while (e != null && e.timestamp < sample.t)
                {
                    if (e.active) activeProbes.add(e.p);
                    else activeProbes.remove(e.p);
                    e = events.hasNext() ? events.next() : null;
                }
                // When several probes are on, the one turned on earliest sets the colour.
                g.setColor(activeProbes.isEmpty() ? Color.LIGHT_GRAY : activeProbes.get(0).color);

                // A load of 0.5 gives a 150-unit bar; a negative value gives a negative height,
                // and fillRect then draws nothing.
                int h = (int)Math.round(sample.duration*PANEL_SIZE.height);
                g.fillRect(BAR_WIDTH * x, PANEL_SIZE.height -h, BAR_WIDTH, h);

                x += 1;
            }

            FontMetrics metrics = g.getFontMetrics();

            for (int l = 10; l < 100; l += 10)
            {
                // l=10 gives y=270 and l=90 gives y=30.
                int y = (100-l) * PANEL_SIZE.height / 100;
                graphics.setColor(Color.GRAY);
                g.drawLine(0, y, PANEL_SIZE.width -LABEL_WIDTH - 1, y);
                graphics.setColor(Color.BLACK);
                g.drawString(String.format("%2d%%", l),
                                 PANEL_SIZE.width-LABEL_WIDTH,
                                 SwingAccess.verticallyAlignedStringY(y,
                                                                      metrics));
            }

            overhead += System.currentTimeMillis()-t0;
        }
    }

    private static class CpuLoadPanel extends LoadPanel
    {
        public void addSample()
        {
            // The com.sun bean gives the process share of all cores, 0.0 to 1.0 or negative if
            // unavailable; the fallback is the system load average, which can exceed 1.
            double cpu = osBean instanceof com.sun.management.OperatingSystemMXBean
                             ?((com.sun.management.OperatingSystemMXBean) osBean).getProcessCpuLoad()
                             : osBean.getSystemLoadAverage();
            // Trimming while the size is at least 180 leaves 179 samples.
            samples.addLast(new FrameTimer.Sample(cpu));
            while (samples.size() >= MAX_NBR_SAMPLES) samples.removeFirst();
            repaint();
        }
    }

    /**
     * Its addSample runs on the Swing timer, so the thread measured is the EDT: CPU nanoseconds
     * divided by elapsed nanoseconds between two ticks.
     */
    private static class EdtLoadPanel extends LoadPanel
    {
        private long lastSample = -1;
        private long timeOfLastSample = -1;

        public void addSample()
        {
            long now = System.nanoTime();
            long cpu = threadBean.getCurrentThreadCpuTime();
            // The first call only stores a baseline.
            if (timeOfLastSample >= 0)
            {
                long t = now - timeOfLastSample;
                // overhead is in milliseconds, hence the factor 10^6. For example, 50 ms elapsed,
                // 30 ms CPU and 5 ms overhead give (30-5)/50 = 0.5.
                long dcpu = (cpu - lastSample) - overhead * 1000000;
                overhead = 0;
                double load = (double)dcpu/t;

                samples.addLast(new FrameTimer.Sample(load));
                while (samples.size() >= MAX_NBR_SAMPLES) samples.removeFirst();
                repaint();
            }
            this.lastSample = cpu;
            this.timeOfLastSample = now;
        }
    }

    private static final Color DISTRIBUTION_COLOR = new Color(0.9f, 0.9f, 0.9f);
    private static final Font FPS_FONT = new Font("SansSerif", Font.PLAIN, 20);

    /**
     * Draws one FrameTimer's frame-time histogram with millisecond gridlines, an fps readout and a
     * button that calls simulateFramesDropped.
     */
    static class StatisticsPanel extends JPanel
    {
        private static final int SCALE_DISPLAY_HEIGHT = 16;

        private final java.util.List<FrameTimer.Sample> samples = new LinkedList<>();

        private final FrameTimer timer;

        double xscale = 1;
        double yscale = 1;

        StatisticsPanel(FrameTimer timer)
        {
            // Without a layout manager the button has no size until componentResized sets its
            // bounds.
            super(null);

            this.setPreferredSize(PANEL_SIZE);
            this.setBackground(Color.WHITE);
            this.setOpaque(true);

            this.timer = timer;

            JButton button = new JButton("drop frames");
            button.addActionListener(e -> timer.simulateFramesDropped());

            add(button);

            addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent componentEvent)
                {
                    xscale = (double) getWidth() / PANEL_SIZE.width;
                    yscale = (double) getHeight() / PANEL_SIZE.height;
                    button.setBounds(getWidth()-120, 50, 100, 40);
                    repaint();
                }
            });

        }

        public void paintComponent(Graphics graphics)
        {
            long t0 = System.currentTimeMillis();

            super.paintComponent(graphics);
            Graphics2D g = (Graphics2D)graphics;
            // graphics and g are the same object, so the scale applies to both; the saved
            // transform is put back at the end so later painting through it, such as the button,
            // is not scaled.
            AffineTransform saveTransform = g.getTransform();
            g.scale(xscale, yscale);

            samples.removeIf(s -> s.t < t0-GRAPHICS_INSTRUMENTATION_PERIOD); // sliding window analysis - clean up

            if (timer != null)
            {
                FrameTimer.Statistics s = timer.collectFrameStatistics(MAX_MILLIS, BARS_PER_MILLIS);

                graphics.setColor(Color.LIGHT_GRAY);
                for (int m = 1; m <= MAX_MILLIS; m++)
                    graphics.drawLine(m * BAR_WIDTH * BARS_PER_MILLIS, 0,
                                      m * BAR_WIDTH * BARS_PER_MILLIS,
                                      PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT -
                                          1);

                // Avoids dividing by a zero s.max; with no counted frame only the gridlines and
                // labels are drawn.
                if (s.max > 0)
                {
                    for (int i = 0; i < s.counts.length; i++)
                    {
                        // The fullest bin reaches the 284-unit plot height: a count of 5 with max
                        // 20 gives 71.
                        int h = (int) Math.round((double) (s.counts[i] *
                            (PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT)) /
                                                     s.max);
                        // The median bin is black, and bins from percentile95 upward are red; when
                        // percentile95 equals the median, no bin is red.
                        if (i == s.median)
                            graphics.setColor(Color.BLACK);
                        else if (i >= s.percentile95 &&
                                     s.percentile95 != s.median)
                            graphics.setColor(Color.RED);
                        else
                            graphics.setColor(DISTRIBUTION_COLOR);
                        graphics.fillRect(i * BAR_WIDTH,
                                          PANEL_SIZE.height - SCALE_DISPLAY_HEIGHT - h, BAR_WIDTH - 1, h);
                    }
                }

                graphics.setColor(Color.BLACK);
                FontMetrics metrics = graphics.getFontMetrics();
                for (int m = 1; m <= MAX_MILLIS; m++)
                {
                    // Each label is centred on its gridline at m*30 and vertically centred in the
                    // 16-unit strip below the plot.
                    String label = Integer.toString(m);
                    graphics.drawString(label,
                                        m * BAR_WIDTH * BARS_PER_MILLIS - metrics.stringWidth(label) / 2,
                                        SwingAccess.verticallyAlignedStringY(PANEL_SIZE
                                                                                 .height - SCALE_DISPLAY_HEIGHT / 2,
                                                                             metrics));
                }

                // A negative measured rate hides the readout; Locale.US keeps ASCII digits.
                int actual = timer.getMeasuredRate();
                if (actual >= 0)
                {
                    int desired = timer.getSelectedRate();
                    String text = String.format(Locale.US, "%d / %d fps", actual, desired);
                    g.setFont(FPS_FONT);
                    metrics = g.getFontMetrics();
                    g.drawString(text, PANEL_SIZE.width - metrics.stringWidth(text) - 20, metrics.getHeight());
                }
            }

            g.setTransform(saveTransform);

            overhead += System.currentTimeMillis()-t0;

        }
    }

}
