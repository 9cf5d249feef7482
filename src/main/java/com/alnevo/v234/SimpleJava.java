/*
 * Formats the current date and time from the default Calendar, distances as metres or kilometres,
 * and compact digit-only date and time strings into dash- and colon-separated forms.
 */
package com.alnevo.v234;

import java.util.Calendar;
import java.util.IllegalFormatException;

public class SimpleJava {
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so the first entry is Sunday.
     */
    private static String[] weekDays = {"일", "월", "화", "수", "목", "금", "토"};

	public static String getNowFormed() {
        Calendar c = Calendar.getInstance();

        String todayDate = "";
        // Calendar months start at zero, hence the plus one; month and day are zero-padded to two
        // digits.
        todayDate = c.get(Calendar.YEAR) + "-"
                + String.format("%02d", c.get(Calendar.MONTH) + 1) + "-"
                + String.format("%02d", c.get(Calendar.DATE));

        return todayDate;
    }

    public static String getTimeFormed() {
        Calendar c = Calendar.getInstance();

        String todayTime = "";
        todayTime = String.format("%02d", c.get(Calendar.HOUR_OF_DAY)) + ":"
                + String.format("%02d", c.get(Calendar.MINUTE)) + ":"
                + String.format("%02d", c.get(Calendar.SECOND));

        return todayTime;
    }

    public static String getNowTimeFormed() {
        Calendar c = Calendar.getInstance();

        String todayTime = "";
        todayTime = c.get(Calendar.YEAR) + "-"
                + String.format("%02d", c.get(Calendar.MONTH) + 1) + "-"
                + String.format("%02d", c.get(Calendar.DATE)) + " "
                + String.format("%02d", c.get(Calendar.HOUR_OF_DAY)) + ":"
                + String.format("%02d", c.get(Calendar.MINUTE)) + ":"
                + String.format("%02d", c.get(Calendar.SECOND));

        return todayTime;
    }

    public static String    formatDistance(float nDist) {
        String  szDist;

        // Below 1000 the value is truncated to whole metres, so 999.9 gives "999m". From 10000 up
        // it shows whole kilometres with grouping, so 12345 gives "12km". In between it shows one
        // decimal, so 1500 gives "1.5km". Separators follow the default locale.
        if( nDist < 1000 ) {
            szDist = (int)nDist + "m";
        } else {
            try {
                if( nDist >= 10000 ){
                    szDist = String.format("%,d", (int)(nDist/1000)) +"km";
                } else {
                    szDist = String.format("%,.1f", nDist/1000) + "km";
                }
            } catch (IllegalFormatException e) {
                e.printStackTrace();
                szDist = "?";
            }
        }
        return szDist;
    }

    public static String formatDate(String szDate) {
        String  szFormedDate = "";
        if( szDate == null ) {
            szFormedDate = "";
        } else {
            // Expects digits in year-month-day order; everything after the sixth character becomes
            // the day part, so "12345678" becomes "1234-56-78". Shorter input is returned
            // unchanged.
            if( szDate.length() >= 8 ) {
                szFormedDate = szDate.substring(0, 4) + "-" + szDate.substring(4, 6) + "-" + szDate.substring(6);
            } else {
                szFormedDate = szDate;
            }
        }

        return szFormedDate;
    }

    public static String formatDateWeekday(String szDate) {
        String  szFormedDate = "";
        if( szDate == null ) {
            szFormedDate = "";
        } else {
            szFormedDate = szDate;
            if( szDate.length() >= 8 ) {
                Calendar c = Calendar.getInstance();
                try {
                    // If parsing throws, the input is returned as is, because szFormedDate was
                    // already set to it. Calendar.set is lenient by default, so out-of-range parts
                    // roll over instead of throwing.
                    c.set(Integer.parseInt(szDate.substring(0, 4)),
                            Integer.parseInt(szDate.substring(4, 6)) - 1,
                            Integer.parseInt(szDate.substring(6)));
                    szFormedDate = szDate.substring(0, 4) + "-" + szDate.substring(4, 6) + "-";
                    szFormedDate += szDate.substring(6) + "(" + weekDays[c.get(Calendar.DAY_OF_WEEK) - 1] + ")";
                } catch( IndexOutOfBoundsException e ) {
                    e.printStackTrace();
                } catch( NumberFormatException e ) {
                    e.printStackTrace();
                }
            }
        }

        return szFormedDate;
    }

    public static String formatTime(String szTime) {
        String  szFormedTime = "";
        if( szTime == null ) {
            szFormedTime = "";
        } else {
            // Expects hour, minute and second digits, so "123456" becomes "12:34:56"; shorter
            // input is returned as is.
            if( szTime.length() >= 6 ) {
                szFormedTime = szTime.substring(0, 2) + ":" + szTime.substring(2, 4) + ":"
                        + szTime.substring(4);
            } else {
                szFormedTime = szTime;
            }
        }

        return szFormedTime;
    }

    /**
     * Unlike formatDate, this reads a dash-separated string at fixed offsets 0-4, 5-7 and 8-10.
     * nPlusDay may be negative, and Calendar.add carries across month and year ends. Null, short
     * or non-numeric input throws.
     */
    public static String    getNextDay(String szDate, int nPlusDay) {
        Calendar c = Calendar.getInstance();

        c.set(Integer.parseInt(szDate.substring(0, 4)), Integer.parseInt(szDate.substring(5, 7)) - 1,
                Integer.parseInt(szDate.substring(8, 10)));
        c.add(Calendar.DATE, nPlusDay);

        String todayDate = "";
        todayDate = c.get(Calendar.YEAR) + "-"
                + String.format("%02d", c.get(Calendar.MONTH) + 1) + "-"
                + String.format("%02d", c.get(Calendar.DATE));

        return todayDate;
    }
}
