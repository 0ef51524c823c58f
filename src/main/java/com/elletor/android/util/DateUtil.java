/*
 * Converts between the API's timestamp strings and Date, Calendar or localized display text, and
 * compares dates by calendar day. Parsing goes through the shared static simpleDateFormat, whose
 * zone each caller resets to UTC just before use, so API strings are read as UTC. The parse
 * helpers swallow every exception and return null, which getCalendar and the validity checks
 * depend on. Day arithmetic works on raw millisecond differences divided by H_24.
 */
package com.elletor.android.util;

import android.text.TextUtils;

import com.elletor.android.manager.LocaleManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    /**
     * Milliseconds in 24 hours (24 × 60 × 60 × 1000), the divisor used by getDayDifference.
     */
    public static final long H_24 = 86400000;

    private static final String API_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SS";
    private static final String API_TIMEZONE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private final static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(API_DATE_FORMAT, LocaleManager.getSupportedLocale());
    /**
     * Same pattern as simpleDateFormat, but pinned to Locale.US so the numbers getUnlocalizedNow
     * produces do not depend on the app locale.
     */
    private final static SimpleDateFormat apiDateFormat = new SimpleDateFormat(API_DATE_FORMAT, Locale.US);
    private final static DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, LocaleManager.getSupportedLocale());
    private final static DateFormat dateFormatLong = new SimpleDateFormat("MMM dd, yyyy, K:mm a", LocaleManager.getSupportedLocale());
    /**
     * The Z adds a numeric zone offset such as +0000; no method in this class sets this
     * formatter's zone, so it uses the default one.
     */
    private final static SimpleDateFormat apiTimezoneDateFormat = new SimpleDateFormat(API_TIMEZONE_DATE_FORMAT, Locale.US);
    private final static DateFormat shortDateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT, LocaleManager.getSupportedLocale());
    private final static SimpleDateFormat simpleDayFormat = new SimpleDateFormat("yyyyMMdd", LocaleManager.getSupportedLocale());

    /**
     * Reads an API timestamp as UTC and renders it as a medium localized date in the device zone;
     * returns null when the input is null or does not match the pattern.
     */
    public static String getDisplayDateString(String date){
        String result = null;
        try{
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date formattedDate = simpleDateFormat.parse(date);
            dateFormat.setTimeZone(TimeZone.getDefault());
            result = dateFormat.format(formattedDate);
        } catch (Exception e){

        }
        return result;
    }

    /**
     * Same parse, but output has month, day, year and a 12-hour clock; K counts 0–11, so noon
     * shows as 0:00 PM.
     */
    public static String getDisplayDateAndTimeString(String date){
        String result = null;
        try{
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date formattedDate = simpleDateFormat.parse(date);
            result = dateFormatLong.format(formattedDate);
        } catch (Exception e){

        }
        return result;
    }

    public static String getShortDateString(String date){
        String result = null;
        try{
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date formattedDate = simpleDateFormat.parse(date);
            result = shortDateFormat.format(formattedDate);
        } catch (Exception e){

        }
        return result;
    }

    /**
     * Any failure, including null or empty input, yields null instead of an exception.
     */
    public static Date getDate(String dateString){
        Date result = null;
        try {
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            result = simpleDateFormat.parse(dateString);
        } catch (Exception e){

        }
        return result;
    }

    /**
     * Falls back to the current time when the string is empty or unparseable, so a usable Calendar
     * is always returned.
     */
    public static Calendar getCalendar(String date){
        Calendar cal = Calendar.getInstance();
        if(!TextUtils.isEmpty(date)) {
            Date d = getDate(date);
            if(d != null) {
                cal.setTime(d);
            }
        }
        return cal;
    }

    public static String getStringDate(Calendar newDate){
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(new Date(newDate.getTimeInMillis()));
    }

    public static String getApiTimezoneDate(Calendar newDate){
        return apiTimezoneDateFormat.format(new Date(newDate.getTimeInMillis()));
    }

    /**
     * Compares the yyyyMMdd renderings from simpleDayFormat, so the time of day plays no part.
     */
    public static boolean isSameDay(Date date1, Date date2){
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDayFormat.format(date1).equals(simpleDayFormat.format(date2));
    }

    /**
     * Whole days, truncated toward zero: 3 days 5 hours is 277,200,000 ms, and 277,200,000 /
     * 86,400,000 gives 3. The result is negative when after precedes before.
     */
    public static long getDayDifference(Date before, Date after){
        long difference = after.getTime() - before.getTime();
        return difference / H_24;
    }

    /**
     * With truncation and a strict greater-than-7 test, the date must be at least 8 full days
     * back.
     */
    public static boolean isMoreThanWeeksOld(Date date){
        Date now = new Date(System.currentTimeMillis());
        return getDayDifference(date, now) > 7;
    }

    public static String getUnlocalizedNow(){
        apiDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return apiDateFormat.format(new Date());
    }

    /**
     * Relies on getDateInstance having produced a SimpleDateFormat; otherwise the cast throws
     * ClassCastException.
     */
    public static String getShortDateFormatPattern(){
        return ((SimpleDateFormat) shortDateFormat).toPattern();
    }

    public static String convertApiDateWithTimezone(String stringDate) {
        return TextUtils.isEmpty(stringDate) ? null : apiTimezoneDateFormat.format(getDate(stringDate));
    }

    /**
     * True only when validTo falls on an earlier calendar day than now; a moment earlier the same
     * day still counts as not passed.
     */
    public static boolean hasPassed(String stringDate){
        Date now = new Date(System.currentTimeMillis());
        Date validTo = DateUtil.getDate(stringDate);
        return !DateUtil.isSameDay(now, validTo) && validTo.before(now);
    }
}
