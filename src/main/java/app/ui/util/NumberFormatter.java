package app.ui.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Marks as text: whole numbers without decimals ("45"), others with up to two ("45.5").
 */
public class NumberFormatter {

    public static String format(double number) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(number);
    }
}
