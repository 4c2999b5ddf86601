package com.obrolix.melbourne.datetime;

import com.belronix.datetime.DateTimeKeeper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DatetimeHelper {

    /**
     * Fixed offset of GMT+8, so no daylight-saving shift ever applies.
     */
    public static Calendar getMalaysiaTimeNow() {

        TimeZone tz = TimeZone.getTimeZone("GMT+8");
        return Calendar.getInstance(tz);
    }

    /**
     * Returns the UTC time as a 12-hour Melbourne time such as "7:05PM", or "x_x" if the string
     * cannot be parsed.
     */
    public static String getReadableTime(String isoString) {


        Calendar cal = null;
        try {

            // Drop fractional seconds and the trailing 'Z'
            String s = isoString.replaceAll("\\.\\d*Z", "");

            Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("Australia/Melbourne"));
            // The string is read as UTC and shown in Melbourne time, the zone of ProgramAdapter's
            // date headers.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = df.parse(s);
            calendar.setTime(date);

            cal = calendar;

        } catch (ParseException e) {
            e.printStackTrace();
        }

        String s;
        if (cal != null) {
            StringBuilder builder = new StringBuilder();

            // HOUR runs 0-11, so 12 o'clock gives 0; in AM and PM that is shown as "12".
            int hour = cal.get(Calendar.HOUR);
            String amPmString = DateTimeKeeper.getAmPmString(cal.get(Calendar.AM_PM));

            if (hour == 0)
                builder.append("12");
            else
                builder.append(hour);

            int min = cal.get(Calendar.MINUTE);

            builder.append(":");

            // Single-digit minutes get a leading zero, e.g. 5 becomes "05".
            if (min > 0)
                builder.append(min < 10 ? "0" + min : String.valueOf(min));
            else
                builder.append("00");

            builder.append(amPmString);
            s = builder.toString();

        } else
            s = "x_x";

        return s;
    }

    /**
     * Reads the time as UTC; returns null when parsing fails.
     */
    public static Calendar getCalendar(String isoString) {

        TimeZone zone = TimeZone.getTimeZone("UTC");
        Calendar calendar = GregorianCalendar.getInstance();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(zone);

        Date date = null;
        try {
            String s = isoString.replaceAll("\\.\\d*Z", "");
            date = df.parse(s);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (date == null)
            calendar = null;
        else
            calendar.setTime(date);

        return calendar;
    }

    public static DateTime getUTCCalendarNow() {
        return new DateTime(DateTimeZone.UTC);
    }

}
