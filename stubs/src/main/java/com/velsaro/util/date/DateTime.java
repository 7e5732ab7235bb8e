/* Stand-in for the maker's helper library, which is outside this project and can't be had: only the members the library calls. */
package com.velsaro.util.date;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Dates as text in the pattern yyyy-MM-dd HH:mm:ss, in the machine's time zone.
 */
public class DateTime {

    private static final DateTimeFormatter PATTERN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Now. */
    public static Date parse() {
        return new Date();
    }

    public static Date parse(String text) {
        return Date.from(LocalDateTime.parse(text, PATTERN).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Now plus amount of unit (callers use "second"), as text. */
    public static String getAfterOrPreNowTime(String unit, long amount) {
        ChronoUnit chronoUnit = ChronoUnit.valueOf(unit.toUpperCase() + "S");
        return LocalDateTime.now().plus(amount, chronoUnit).format(PATTERN);
    }

    /** Now, as text. */
    public static String format() {
        return LocalDateTime.now().format(PATTERN);
    }
}
