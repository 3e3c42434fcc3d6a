// Stand-in for MPAndroidChart's Utils: formatNumber with a decimal comma and, when asked, dots
// between thousands.
package com.github.mikephil.charting.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public abstract class Utils {

    public static String formatNumber(float number, int digitCount, boolean separateThousands) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator('.');
        DecimalFormat format = new DecimalFormat(separateThousands ? "#,##0" : "0", symbols);
        format.setMinimumFractionDigits(digitCount);
        format.setMaximumFractionDigits(digitCount);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(number);
    }
}
