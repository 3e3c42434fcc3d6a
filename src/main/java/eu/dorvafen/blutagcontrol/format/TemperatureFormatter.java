/*
 * Shared formatter that turns tenths of a degree into a Celsius string in the default locale.
 */
package eu.dorvafen.blutagcontrol.format;

import java.text.NumberFormat;

public class TemperatureFormatter
{
    private final NumberFormat format;
    private static TemperatureFormatter instance;

    public static TemperatureFormatter getInstance()
    {
        if (instance == null)
            instance = new TemperatureFormatter();
        return instance;
    }

    private TemperatureFormatter()
    {
        format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(1);
    }

    public String formatTemperature(int tenthDegrees)
    {
        // Dividing by 10 and keeping at most one decimal turns 235 into 23.5°C and 230 into 23°C.
        String s = format.format(tenthDegrees / 10.0F);
        s += "\u00b0C";
        return s;
    }
}
