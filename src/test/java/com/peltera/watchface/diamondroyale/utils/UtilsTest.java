/*
 * Checks two helpers against the current clock and the US locale. Utils.timeToCheck must answer
 * true when nothing is stored under the key or the stored time is older than the interval, and
 * false inside it. Two DateFormatter settings must give short month-first and long day-first
 * output.
 */
package com.peltera.watchface.diamondroyale.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void timeToCheckWhenNothingStoredOrTheIntervalHasPassed() {
        Context context = RuntimeEnvironment.getApplication();
        PelteraData data = new PelteraData(context, "data", "YOUR_DATA_KEY");
        // Nothing is stored under the key yet, so a check is due.
        assertTrue(Utils.timeToCheck(data, "weatherLastChecked", 2700000L));

        data.putLong("weatherLastChecked", System.currentTimeMillis() - 2600000L);
        // 2,600,000 ms ago is inside the 2,700,000 ms interval, so no check is due.
        assertFalse(Utils.timeToCheck(data, "weatherLastChecked", 2700000L));

        // Another key reads the same store.
        PelteraData other = new PelteraData(context, "data", "CHANGE_ME_KEY_16");
        // A second store made with another key over the same "data" name overwrites the value; the
        // first store then reads 2,800,000 ms ago, past the interval.
        other.putLong("weatherLastChecked", System.currentTimeMillis() - 2800000L);
        assertTrue(Utils.timeToCheck(data, "weatherLastChecked", 2700000L));
    }

    @Test
    public void dateFormatterPutsMonthOrDayFirst() {
        // Fixes the default locale so the formatter's names can be compared with names built for
        // Locale.US.
        Locale.setDefault(Locale.US);
        Calendar today = Calendar.getInstance();
        String day = String.valueOf(today.get(Calendar.DAY_OF_MONTH));

        // Slot 0 holds the short weekday name, and slot 1 holds the short month name, a space and
        // the day number.
        String[] monthFirst = new DateFormatter(2, 1, true).getDateStringArray();
        assertEquals(today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US), monthFirst[0]);
        assertEquals(today.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US) + " " + day, monthFirst[1]);

        String[] dayFirst = new DateFormatter(2, 2, false).getDateStringArray();
        assertEquals(today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US), dayFirst[0]);
        assertEquals(day + " " + today.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US), dayFirst[1]);
    }
}
