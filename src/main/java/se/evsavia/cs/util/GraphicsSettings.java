/*
 * Reads JVM system properties once, at class initialization, into constants: a simplified-graphics
 * flag, a simulation rate, and whether the default screen has a non-identity transform and
 * simplified graphics is off.
 */
package se.evsavia.cs.util;

import java.awt.GraphicsEnvironment;
import java.util.Locale;

/**
 * Common graphics configuration settings.
 */
public class GraphicsSettings
{
    private static final String SIMPLIFIED_GRAPHICS_KEY = "se.evsavia.cs.simplified_graphics";
    private static final String SIMULATION_RATE_KEY = "se.evsavia.cs.simulation_rate";

    /**
     * Whether to use simplified graphics. Defaults to false; activate using -Dse.evsavia.cs.simplified_graphics.
     */
    public static final boolean SIMPLIFIED_GRAPHICS = Boolean.getBoolean(SIMPLIFIED_GRAPHICS_KEY);

    /**
     * Rate to do real-time simulation.
     */
    public static final double SIMULATION_RATE = getSimulationRate();

    /**
     * Whether program has detected pixel-double display.
     */
    public static final boolean PIXEL_DOUBLE_DISPLAY_DETECTED =
            !GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                                .getDefaultConfiguration().getDefaultTransform().isIdentity()
                         && !SIMPLIFIED_GRAPHICS;

    /**
     * Parses the property, with 1 as the default. Any failure, such as a non-numeric value, prints
     * the stack trace and returns 1.
     */
    private static double getSimulationRate()
    {
        try
        {
            double simulation_rate = Double.parseDouble(System.getProperty(
                    SIMULATION_RATE_KEY, "1"));
            // Rates within 1E-6 of 1 print nothing; 2.5 prints x2.50.
            if (Math.abs(simulation_rate-1.0) > 1E-6)
                System.err.printf(Locale.US, "NOTE: selected simulation rate x%.2f\n", simulation_rate);
            return simulation_rate;
        }
        catch (Throwable t)
        {
            t.printStackTrace(System.err);
            return 1;
        }
    }

}
