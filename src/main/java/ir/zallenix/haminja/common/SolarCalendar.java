/*
 * Converts a Gregorian java.util.Date into the year, month and day of a calendar whose first six
 * months have 31 days and the rest 30, plus a fixed label for that month and for the weekday. The
 * constructors run the conversion once and keep the result in fields. The static helpers build an
 * instance and format its year, month and day with HaminjaApplication.appLocale as two-digit parts
 * joined by slashes. String inputs are parsed as "yyyy-MM-dd HH:mm:ss", and getTimeAgo turns a
 * timestamp into a relative label.
 */
package ir.zallenix.haminja.common;

import ir.zallenix.haminja.core.HaminjaApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SolarCalendar {
    /**
     * Only calcSolarCalendar sets these; they are package-private, so the static formatters read
     * them directly.
     */
    int date;
    int month;
    int year;
    public String strWeekDay = "";
    public String strMonth = "";

    public SolarCalendar() {
        calcSolarCalendar(new Date());
    }

    public SolarCalendar(Date dt) {
        calcSolarCalendar(dt);
    }

    private void calcSolarCalendar(Date pdate) {
        int leap = 0;
        int ptdate = 0;
        // The deprecated Date getters work in the default time zone; getYear counts from 1900 and
        // getMonth from 0, hence the adjustments, and getDay gives 0 for Sunday through 6.
        int syear = pdate.getYear() + 1900;
        int smonth = pdate.getMonth() + 1;
        int sdate = pdate.getDate();
        int sdayofWeek = pdate.getDay();

        int gdm[] = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };// gdm: gergori days of month
        int gdm2[] = { 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335 };// gdm2: gergori days of month for leap year

        // A year divisible by 4 uses the gdm2 table, which counts 29 days for February; every
        // other year uses gdm.
        leap = syear % 4;

        if (leap != 0) {
            // ptdate is the day of the Gregorian year. Example: 1 April 2021 gives 90 + 1 = 91,
            // which is above 79, so it becomes 12, falls in the first six months, and yields month
            // 1, day 12, year 2021 - 621 = 1400.
            ptdate = gdm[smonth - 1] + sdate;
            if (ptdate > 79) {
                ptdate = ptdate - 79;
                if (ptdate <= 186)// first six months have 31 days
                {
                    // A zero remainder means the last day of a month: ptdate 31 gives month 1, day
                    // 31 rather than month 2, day 0.
                    if (ptdate % 31 != 0) {
                        month = ptdate / 31 + 1;
                        date = ptdate % 31;
                    } else {
                        month = ptdate / 31;
                        date = 31;
                    }
                    year = syear - 621;
                } else {
                    // Past day 186, months 7 onward are 30 days long; for example ptdate 200
                    // becomes 14, giving month 7, day 14.
                    ptdate -= 186;
                    if (ptdate % 30 != 0) {
                        month = (ptdate / 30) + 7;
                        date = (ptdate % 30);
                    } else {
                        month = (ptdate / 30) + 6;
                        date = 30;
                    }
                    year = syear - 621;
                }
            } else {
                // Days up to 79 fall in the last three months of the previous year, counted from
                // month 10. Example: 15 January 2021 has ptdate 15 and gets 11 added, since 2021
                // is after 1996 with remainder 1, giving 26, so month 10, day 26, year 1399.
                if (syear > 1996 && leap == 1)
                    ptdate += 11;
                else
                    ptdate += 10;

                if (ptdate % 30 != 0) {
                    month = ((ptdate / 30) + 10);
                    date = (ptdate % 30);
                } else {
                    month = ((ptdate / 30) + 9);
                    date = 30;
                }

                year = syear - 622;
            }
        } else {
            ptdate = gdm2[smonth - 1] + sdate;
            int gDaysDiff = 79;
            // Before 1996 the cutoff in divisible-by-4 years moves one day later, to 80.
            if (syear < 1996) {
                gDaysDiff = 80;
            }

            // Example: 20 March 2020 gives 60 + 20 = 80, which is above 79, so ptdate 1 yields
            // month 1, day 1, year 1399.
            if (ptdate > gDaysDiff) {
                ptdate -= gDaysDiff;
                if (ptdate <= 186)// first six months have 31 days
                {
                    if (ptdate % 31 != 0) {
                        month = ptdate / 31 + 1;
                        date = ptdate % 31;
                    } else {
                        month = ptdate / 31;
                        date = 31;
                    }
                    year = syear - 621;
                } else {
                    ptdate -= 186;
                    if (ptdate % 30 != 0) {
                        month = (ptdate / 30) + 7;
                        date = (ptdate % 30);
                    } else {
                        month = (ptdate / 30) + 6;
                        date = 30;
                    }
                    year = syear - 621;
                }
            } else {
                ptdate += 10;
                if (ptdate % 30 != 0) {
                    month = ((ptdate / 30) + 10);
                    date = (ptdate % 30);
                } else {
                    month = ((ptdate / 30) + 9);
                    date = 30;
                }

                year = syear - 622;
            }
        }

        // Month numbers 1 to 12 each pick a fixed label; any other value leaves strMonth empty.
        switch (month) {
            case 1:
                strMonth = "\u0641\u0631\u0648\u0631\u062f\u064a\u0646";
                break;
            case 2:
                strMonth = "\u0627\u0631\u062f\u064a\u0628\u0647\u0634\u062a";
                break;
            case 3:
                strMonth = "\u062e\u0631\u062f\u0627\u062f";
                break;
            case 4:
                strMonth = "\u062a\u064a\u0631";
                break;
            case 5:
                strMonth = "\u0645\u0631\u062f\u0627\u062f";
                break;
            case 6:
                strMonth = "\u0634\u0647\u0631\u064a\u0648\u0631";
                break;
            case 7:
                strMonth = "\u0645\u0647\u0631";
                break;
            case 8:
                strMonth = "\u0622\u0628\u0627\u0646";
                break;
            case 9:
                strMonth = "\u0622\u0630\u0631";
                break;
            case 10:
                strMonth = "\u062f\u064a";
                break;
            case 11:
                strMonth = "\u0628\u0647\u0645\u0646";
                break;
            case 12:
                strMonth = "\u0627\u0633\u0641\u0646\u062f";
                break;
        }

        // The weekday comes from the Gregorian Date itself, indexed by getDay, not from the
        // converted date.
        switch (sdayofWeek) {
            case 0:
                strWeekDay = "\u064a\u06a9\u0634\u0646\u0628\u0647";
                break;

            case 1:
                strWeekDay = "\u062f\u0648\u0634\u0646\u0628\u0647";
                break;

            case 2:
                strWeekDay = "\u0633\u0647 \u0634\u0646\u0628\u0647";
                break;

            case 3:
                strWeekDay = "\u0686\u0647\u0627\u0631\u0634\u0646\u0628\u0647";
                break;

            case 4:
                strWeekDay = "\u067e\u0646\u062c \u0634\u0646\u0628\u0647";
                break;

            case 5:
                strWeekDay = "\u062c\u0645\u0639\u0647";
                break;

            case 6:
                strWeekDay = "\u0634\u0646\u0628\u0647";
                break;
        }
    }

    public static String getCurrentShamsiDate() {
        Locale faLocale = HaminjaApplication.appLocale;
        SolarCalendar sc = new SolarCalendar();
        // %02d pads month and day to two digits, so 1400/1/5 becomes 1400/01/05. The digits follow
        // appLocale.
        String sDate = String.format(faLocale, "%02d", sc.year) + "/" + String.format(faLocale, "%02d", sc.month) + "/" + String.format(faLocale, "%02d", sc.date);
        return sDate;
    }

    public static String getShamsiDate(Date d) {
        Locale faLocale = HaminjaApplication.appLocale;
        SolarCalendar sc = new SolarCalendar(d);
        String sDate = String.format(faLocale, "%02d", sc.year) + "/" + String.format(faLocale, "%02d", sc.month) + "/" + String.format(faLocale, "%02d", sc.date);
        return sDate;
    }

    public static String getShamsiDate(String d) {
        try {
            // Parses with the default locale and time zone. Any failure, including null input,
            // falls back to today's date instead of throwing.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = simpleDateFormat.parse(d);
            return getShamsiDate(date);
        } catch (Exception e) {
            return getCurrentShamsiDate();
        }
    }

    public static String getShamsiDateTime(String d) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = simpleDateFormat.parse(d);
            String sDate = getShamsiDate(date);
            // Hour and minute come from the parsed Date on a 24-hour clock, so "2021-04-01
            // 09:05:00" ends in 09:05 after the converted date.
            String hour = String.format(HaminjaApplication.appLocale, "%02d", date.getHours());
            String minute = String.format(HaminjaApplication.appLocale, "%02d", date.getMinutes());
            return sDate + " " + hour + ":" + minute;
        } catch (Exception e) {
            // A failed parse returns only today's date, with no time part.
            return getCurrentShamsiDate();
        }
    }

    public static String getTimeAgo(long date) {
        // Values below 10^12 are treated as seconds and scaled, so 1,600,000,000 becomes
        // 1,600,000,000,000 milliseconds.
        if (date < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            date *= 1000;
        }

        long now = (new Date()).getTime();
        // Future timestamps and zero or negative values give an empty string.
        if (date > now || date <= 0) {
            return "";
        }

        final long diff = now - date;
        try {


            // Each band gives either a fixed label or a count from integer division. A diff of 3
            // hours 10 minutes is past the 90-minute band and shows 3 hours, while 70 minutes gets
            // the fixed label of the band below 90 minutes.
            if (diff < MINUTE_MILLIS) {
                return "\u0647\u0645 \u0627\u06a9\u0646\u0648\u0646";
            } else if (diff < 2 * MINUTE_MILLIS) {
                return "\u0644\u062d\u0638\u0627\u062a\u06cc \u067e\u06cc\u0634";
            } else if (diff < 50 * MINUTE_MILLIS) {
                return String.format(HaminjaApplication.appLocale, "%d \u062f\u0642\u06cc\u0642\u0647 \u067e\u06cc\u0634", (diff / MINUTE_MILLIS));
            } else if (diff < 90 * MINUTE_MILLIS) {
                return "\u0633\u0627\u0639\u062a\u06cc \u0642\u0628\u0644";
            } else if (diff < 24 * HOUR_MILLIS) {
                return String.format(HaminjaApplication.appLocale, "%d \u0633\u0627\u0639\u062a \u067e\u06cc\u0634", (diff / HOUR_MILLIS));
            } else if (diff < 48 * HOUR_MILLIS) {
                return "\u062f\u06cc\u0631\u0648\u0632";
            } else {
                // From 48 hours on the count is in whole days, so 50 hours gives 2.
                return String.format(HaminjaApplication.appLocale, "%d \u0631\u0648\u0632 \u067e\u06cc\u0634", (diff / DAY_MILLIS));
            }
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * These are declared after getTimeAgo, but they are compile-time constants, so they are
     * already set on any call.
     */
    private static final long SECOND_MILLIS = 1000;
    private static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;
}
