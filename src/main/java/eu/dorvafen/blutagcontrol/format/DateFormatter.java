/*
 * Single shared formatter that renders a Date as a short date and short time in the default locale
 * captured when the instance is first created; a null date yields an empty string.
 */
package eu.dorvafen.blutagcontrol.format;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formatting of dates in the default locale using a fixed format
 */

public class DateFormatter
{
    private final DateFormat format;
    private static DateFormatter instance;

    public static DateFormatter getInstance()
    {
        if (instance == null)
            instance = new DateFormatter();
        return instance;
    }

    private DateFormatter()
    {
        format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    }

    public String formatDate(Date date)
    {
        if (null == date)
            return "";
        return format.format(date);
    }
}
