package se.evsavia.cs.util;

import java.awt.FontMetrics;

public class SwingAccess
{
    /**
     * The baseline at which a string drawn with the given metrics is centred vertically on y.
     */
    public static int verticallyAlignedStringY(int y, FontMetrics metrics)
    {
        return y + (metrics.getAscent() - metrics.getDescent()) / 2;
    }
}
