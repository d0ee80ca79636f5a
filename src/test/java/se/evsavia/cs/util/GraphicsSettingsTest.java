package se.evsavia.cs.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GraphicsSettingsTest
{
    @Test
    public void simulationRateComesFromItsProperty()
    {
        // pom.xml sets se.evsavia.cs.simulation_rate for the test JVM.
        assertEquals(2.5, GraphicsSettings.SIMULATION_RATE, 0);
    }
}
