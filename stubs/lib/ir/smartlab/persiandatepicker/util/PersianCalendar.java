// Stand-in for PersianDatePicker (ir.smartlab.persiandatepicker), which no registry serves here:
// a day in the Persian (Jalali, solar hijri) calendar, converted to and from the Gregorian
// calendar by counting days. Jalali leap years follow the 33-year arithmetic rule
// ((25 * year + 11) mod 33 < 8); the first six months have 31 days, the next five 30, and
// Esfand 29, or 30 in a leap year. 1 Farvardin 1398 fell on 21 March 2019.
package ir.smartlab.persiandatepicker.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PersianCalendar {

    private static final int ANCHOR_YEAR = 1398;
    private static final long ANCHOR_DAY = daysFromCivil(2019, 3, 21);

    private final int persianYear;
    private final int persianMonth;
    private final int persianDay;

    /** A Jalali date: month 1 (Farvardin) to 12 (Esfand). */
    public PersianCalendar(int persianYear, int persianMonth, int persianDay) {
        this.persianYear = persianYear;
        this.persianMonth = persianMonth;
        this.persianDay = persianDay;
    }

    /** The Jalali date of the day on which date falls, in the default time zone. */
    public PersianCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        long day = daysFromCivil(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
        long offset = day - ANCHOR_DAY;
        int year = ANCHOR_YEAR;
        while (offset < 0) {
            year--;
            offset += yearLength(year);
        }
        while (offset >= yearLength(year)) {
            offset -= yearLength(year);
            year++;
        }
        int month = 1;
        while (offset >= monthLength(year, month)) {
            offset -= monthLength(year, month);
            month++;
        }
        persianYear = year;
        persianMonth = month;
        persianDay = (int) offset + 1;
    }

    public int getPersianYear() {
        return persianYear;
    }

    public int getPersianMonth() {
        return persianMonth;
    }

    public int getPersianDay() {
        return persianDay;
    }

    /** year/month/day, month and day with two digits, e.g. 1398/05/12. */
    public String getPersianShortDate() {
        return String.format(Locale.US, "%04d/%02d/%02d", persianYear, persianMonth, persianDay);
    }

    /** Midnight, in the default time zone, of the Gregorian day this date falls on. */
    public Date toDate() {
        long day = ANCHOR_DAY;
        for (int year = ANCHOR_YEAR; year < persianYear; year++) {
            day += yearLength(year);
        }
        for (int year = persianYear; year < ANCHOR_YEAR; year++) {
            day -= yearLength(year);
        }
        for (int month = 1; month < persianMonth; month++) {
            day += monthLength(persianYear, month);
        }
        day += persianDay - 1;
        int[] civil = civilFromDays(day);
        return new GregorianCalendar(civil[0], civil[1] - 1, civil[2]).getTime();
    }

    public static boolean isLeapYear(int persianYear) {
        int rest = (25 * persianYear + 11) % 33;
        return (rest < 0 ? rest + 33 : rest) < 8;
    }

    public static int monthLength(int persianYear, int persianMonth) {
        if (persianMonth <= 6) {
            return 31;
        }
        if (persianMonth <= 11) {
            return 30;
        }
        return isLeapYear(persianYear) ? 30 : 29;
    }

    private static int yearLength(int persianYear) {
        return isLeapYear(persianYear) ? 366 : 365;
    }

    /** Days from 1970-01-01 to the given proleptic Gregorian date. */
    private static long daysFromCivil(int year, int month, int day) {
        long y = month <= 2 ? year - 1 : year;
        long era = (y >= 0 ? y : y - 399) / 400;
        long yearOfEra = y - era * 400;
        long dayOfYear = (153L * (month > 2 ? month - 3 : month + 9) + 2) / 5 + day - 1;
        long dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear;
        return era * 146097 + dayOfEra - 719468;
    }

    /** The proleptic Gregorian {year, month, day} that lies the given days after 1970-01-01. */
    private static int[] civilFromDays(long days) {
        long z = days + 719468;
        long era = (z >= 0 ? z : z - 146096) / 146097;
        long dayOfEra = z - era * 146097;
        long yearOfEra = (dayOfEra - dayOfEra / 1460 + dayOfEra / 36524 - dayOfEra / 146096) / 365;
        long dayOfYear = dayOfEra - (365 * yearOfEra + yearOfEra / 4 - yearOfEra / 100);
        long mp = (5 * dayOfYear + 2) / 153;
        int day = (int) (dayOfYear - (153 * mp + 2) / 5 + 1);
        int month = (int) (mp < 10 ? mp + 3 : mp - 9);
        int year = (int) (yearOfEra + era * 400 + (month <= 2 ? 1 : 0));
        return new int[]{year, month, day};
    }
}
