package com.peltera.watchface.diamondroyale.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the date slot's lines for today: the weekday, then month and day. dateFormat 1 puts the
 * month first ("Dec 16"), 2 the day first ("16 Dec"); isAbrev picks the short names. With one
 * line both parts share it and the second line is null.
 */
public class DateFormatter {

    private final int dateLines;
    private final int dateFormat;
    private final boolean isAbrev;

    public DateFormatter(int dateLines, int dateFormat, boolean isAbrev) {
        this.dateLines = dateLines;
        this.dateFormat = dateFormat;
        this.isAbrev = isAbrev;
    }

    public String[] getDateStringArray() {
        Date today = new Date();
        String month = isAbrev ? "MMM" : "MMMM";
        String weekday = format(isAbrev ? "EEE" : "EEEE", today);
        String monthDay = format(dateFormat == 2 ? "d " + month : month + " d", today);
        if (dateLines < 2) {
            return new String[] {weekday + ", " + monthDay, null};
        }
        return new String[] {weekday, monthDay};
    }

    private String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
