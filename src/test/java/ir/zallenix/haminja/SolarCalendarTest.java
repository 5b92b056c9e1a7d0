/*
 * Checks SolarCalendar.getShamsiDate on fixed "yyyy-MM-dd HH:mm:ss" timestamps, expecting Solar
 * Hijri dates as "yyyy/MM/dd" in Persian digits. The cases cover the first day of three years, the
 * last day of the year before each one, and the turn from month 6 to month 7.
 */
package ir.zallenix.haminja;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ir.zallenix.haminja.common.SolarCalendar;

public class SolarCalendarTest {
    /** Guards Gregorian to Solar Hijri dates around the new year, the leap years and the half-year turn. */
    @Test
    public void convertsKnownDates() {
        assertEquals("۱۴۰۲/۰۱/۰۱", SolarCalendar.getShamsiDate("2023-03-21 10:00:00"));
        assertEquals("۱۴۰۲/۱۲/۲۹", SolarCalendar.getShamsiDate("2024-03-19 10:00:00"));
        assertEquals("۱۴۰۳/۰۱/۰۱", SolarCalendar.getShamsiDate("2024-03-20 10:00:00"));
        assertEquals("۱۴۰۳/۰۶/۳۱", SolarCalendar.getShamsiDate("2024-09-21 10:00:00"));
        assertEquals("۱۴۰۳/۰۷/۰۱", SolarCalendar.getShamsiDate("2024-09-22 10:00:00"));
        assertEquals("۱۴۰۳/۱۰/۱۲", SolarCalendar.getShamsiDate("2025-01-01 10:00:00"));
        assertEquals("۱۴۰۳/۱۲/۳۰", SolarCalendar.getShamsiDate("2025-03-20 10:00:00"));
        assertEquals("۱۴۰۴/۰۱/۰۱", SolarCalendar.getShamsiDate("2025-03-21 10:00:00"));
    }
}
