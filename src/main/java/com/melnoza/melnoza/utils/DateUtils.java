/*
 * Turns millisecond spans into short elapsed-time text, formats dates and event occurrences, and
 * names repeat intervals. The elapsed-time methods split a span into years of 365 days, months of
 * 30 days, days, hours, minutes and seconds by repeated division and remainder, then report only
 * the largest non-zero unit. getAgoString and both date formatters read the "locale_override"
 * preference (default "en") on every call and switch to fixed Hebrew text or day-first dates only
 * when it equals "iw". No instance state is kept, so calls are independent.
 */
package com.melnoza.melnoza.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melnoza.melnoza.MelnozaApplication;
import com.melnoza.melnoza.R;
import com.melnoza.melnoza.models.Ad;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Encapsulation of all logic regarding working with the date.
 */
public class DateUtils {



    /**
     * Converts a minute count to days, adds the fraction of a day given by the current
     * Calendar.HOUR (the 12-hour field, 0 to 11) and MINUTE, then truncates; 1380 minutes is 0.958
     * days, and at HOUR 3, MINUTE 0 it adds 180/1440 = 0.125, giving 1.083 and so 1.
     */
    private long calcDays(final long mins) {
        return (long)( (mins/60.0/24.0) + (  ( Calendar.getInstance().get(Calendar.HOUR)*60.0 + Calendar.getInstance().get(Calendar.MINUTE) ) /60.0/24.0) );
    }

    /**
     * Names only the largest non-zero unit of the span; a negative span makes every part zero or
     * negative, so it falls through to the seconds wording with a negative number.
     */
    public String getAgoString(long difference) {

        long secondInMilli = 1000;
        long minuteInMilli = secondInMilli * 60;
        long hourInMilli = minuteInMilli * 60;
        long dayInMilli = hourInMilli * 24;
        long monthInMilli = dayInMilli * 30;
        long yearInMilli = dayInMilli * 365;

        // Each step divides out one unit and passes the remainder on, so 400 days gives 1 year,
        // then 35 days gives 1 month, leaving 5 days; months and years have fixed lengths, not
        // calendar ones.
        long elapsedYears = difference / yearInMilli;
        difference = difference % yearInMilli;
        long elapsedMonths = difference / monthInMilli;
        difference = difference % monthInMilli;
        long elapsedDays = difference / dayInMilli;
        difference = difference % dayInMilli;
        long elapsedHours = difference / hourInMilli;
        difference = difference % hourInMilli;
        long elapsedMinutes = difference / minuteInMilli;
        difference = difference % minuteInMilli;

        long elapsedSeconds = difference / secondInMilli;

        RLog.d("timecheck", String.format("%d years,%d months,%d days, %d hours, %d minutes, %d seconds%n",
                elapsedYears, elapsedMonths, elapsedDays, elapsedHours, elapsedMinutes, elapsedSeconds));

        String res = "";
        String generalString = "";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                MelnozaApplication.getContext());
        String select_language = prefs.getString("locale_override","en");

        // Only the exact value "iw" selects this branch; any other stored value, including the
        // default "en", uses the resource-based English wording below.
        if (select_language.equals("iw")) {
            generalString = "לפני";

            // Each unit branch returns at once, with a fixed phrase for counts of one and two and
            // the number followed by a plural word otherwise; for one day the word stands alone
            // without the generalString prefix.
            if (elapsedYears > 0) {
                if (elapsedYears == 1)
                    res = generalString + " שנה "  ;
                else if (elapsedYears == 2)
                    res = generalString + " שנתיים "  ;
                else
                res = generalString + " " + elapsedYears + " שנים "  ;
                return res;
            } else if (elapsedMonths > 0) {
                if (elapsedMonths == 1)
                    res = generalString + " חודש "  ;
                else if (elapsedMonths == 2)
                    res = generalString + " חודשיים "  ;
                else
                res = generalString + " " + elapsedMonths + " חודשים "  ;
                return res;
            } else if (elapsedDays > 0) {
                if (elapsedDays == 1)
                    res = "אתמול"  ;
                else if (elapsedDays == 2)
                    res = generalString+ " יומיים "  ;
                else
                res = generalString + " " + elapsedDays + " ימים "  ;
                return res;
            } else if (elapsedHours > 0) {
                if (elapsedHours==1)
                    res = generalString + " שעה "  ;
                else if (elapsedHours == 2)
                    res = generalString + " שעתיים "  ;
                else
                res = generalString + " " + elapsedHours + " שעות "  ;
                return res;
            } else if (elapsedMinutes > 0) {
                if (elapsedMinutes==1)
                    res = generalString + " דקה "  ;
                else
                res = generalString + " " + elapsedMinutes + " דקות "  ;
                return res;
            } if (elapsedSeconds == 1)
                res = generalString + " שנייה "  ;
            else
                res = generalString + " " + elapsedSeconds + " שניות "  ;
        } else {
            long count = 0;

            if (elapsedYears > 0) {
                count = elapsedYears;
                res = elapsedYears + MelnozaApplication.getContext().getString(R.string.date_util_ago_year);
            } else if (elapsedMonths > 0) {
                count = elapsedMonths;
                res = elapsedMonths + MelnozaApplication.getContext().getString(R.string.date_util_ago_month);
            } else if (elapsedDays > 0) {
                count = elapsedDays;
                res = elapsedDays + MelnozaApplication.getContext().getString(R.string.date_util_ago_day);
            } else if (elapsedHours > 0) {
                count = elapsedHours;
                res = elapsedHours + MelnozaApplication.getContext().getString(R.string.date_util_ago_hour);
            } else if (elapsedMinutes > 0) {
                count = elapsedMinutes;
                res = elapsedMinutes + MelnozaApplication.getContext().getString(R.string.date_util_ago_minute);
            } else {
                count = elapsedSeconds;
                res = elapsedSeconds + MelnozaApplication.getContext().getString(R.string.date_util_ago_second);
            }

            // The "s" goes after the resource text only for counts above one, so 0 and 1 stay
            // singular while 3 gets the suffix, and " ago" is appended after that.
            if (count > 1) {
                res += "s";
            }

            res += " ago";
        }
        return res;
    }

    /**
     * Get a string that presents an ad's minimal display of the time in the past since posting time.
     *
     * @param difference The elapsed time in milliseconds.
     * @return String representing the elapsed time.
     */
    public String getMinDisplayAgoString(long difference) {

        // Returns exactly what getAgoString returns, including its locale choice, with no extra
        // shortening.
        return  getAgoString(difference);
    }


    /**
     * Get a string that presents the given time difference by its largest non-zero unit,
     * for example "8 Years ago".
     *
     * @param difference The time difference in milliseconds.
     *
     * @return String representing the time difference.
     */
    public String getFutureString(long difference) {
        // Uses the same fixed-length breakdown as getAgoString but ignores the locale preference
        // and always uses plural words, so 1 year yields "1 Years ago".
        long secondInMilli = 1000;
        long minuteInMilli = secondInMilli * 60;
        long hourInMilli = minuteInMilli * 60;
        long dayInMilli = hourInMilli * 24;
        long monthInMilli = dayInMilli * 30;
        long yearInMilli = dayInMilli * 365;

        long elapsedYears = difference / yearInMilli;
        difference = difference % yearInMilli;
        long elapsedMonths = difference / monthInMilli;
        difference = difference % monthInMilli;
        long elapsedDays = difference / dayInMilli;
        difference = difference % dayInMilli;
        long elapsedHours = difference / hourInMilli;
        difference = difference % hourInMilli;
        long elapsedMinutes = difference / minuteInMilli;
        difference = difference % minuteInMilli;

        long elapsedSeconds = difference / secondInMilli;

        RLog.d("timecheck", String.format("%d years,%d months,%d days, %d hours, %d minutes, %d seconds%n",
                elapsedYears, elapsedMonths, elapsedDays, elapsedHours, elapsedMinutes, elapsedSeconds));

        // calc years difference
        if (elapsedYears > 0) {
            // Checks run from largest unit to smallest and return on the first non-zero one; 90
            // seconds breaks into 1 minute and 30 seconds and so returns "1 Minutes ago".
            return elapsedYears + " Years ago";
        }

        if (elapsedMonths > 0) {
            return elapsedMonths + " Months ago";
        }

        if (elapsedDays > 0) {
            return elapsedDays + " Days ago";
        }

        if (elapsedHours > 0) {
            return elapsedHours + " Hours ago";
        }

        if (elapsedMinutes > 0) {
            return elapsedMinutes + " Minutes ago";
        }

        return elapsedSeconds + " Seconds ago";
    }

    /**
     * Get the string that characterizes the next event occurrence time.
     *
     * @param ad The ad holding the event.
     *
     * @return The formatted next occurrence, the "now" text if the event is happening,
     *         or null if the event has no start or end time.
     */
    public String getNextEventString(Ad ad) {
        // Both times must be set; otherwise the caller gets null, not an empty string.
        if (ad.getEventEndTime() == null || ad.getEventStartTime() == null) {
            return null;
        }

        String res;
        Date now = new Date();


        Calendar calend = Calendar.getInstance();
        calend.setTimeZone(TimeZone.getDefault());
        // The next occurrence is formatted even when the event is happening now; in that case the
        // text is discarded in favour of the "now" resource string.
        calend.setTime(ad.getNextEventOccurence());

        SimpleDateFormat ft;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                MelnozaApplication.getContext());
        // With "iw" the day comes first, otherwise the month; 'at' is a quoted literal, so the
        // fifth day of the third month at 14:07 prints as 05.03.yy at 14:07 under "iw" and
        // 03.05.yy at 14:07 otherwise, yy being the two-digit year.
        if (prefs.getString("locale_override","en").equals("iw")) {
            ft = new SimpleDateFormat ("dd.MM.yy 'at' HH:mm");
        } else {
            ft = new SimpleDateFormat("MM.dd.yy 'at' HH:mm");
        }

        String nextOcc = ft.format(calend.getTime());

        if (ad.getEventHappensNow()) {
            res = MelnozaApplication.getContext().getString(R.string.date_util_now_txt);
        } else {
            res = nextOcc;
        }

        return res;
    }


    /**
     * Formats any date with the same locale-dependent day/month order and 'at' time pattern used
     * for event occurrences, without the happening-now substitution.
     */
    public String getFormattedDateString (Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.setTime(date);

        SimpleDateFormat ft;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                MelnozaApplication.getContext());
        if (prefs.getString("locale_override","en").equals("iw")) {
            ft = new SimpleDateFormat ("dd.MM.yy 'at' HH:mm");
        } else {
            ft = new SimpleDateFormat("MM.dd.yy 'at' HH:mm");
        }

        String nextOcc = ft.format(calendar.getTime());

        return nextOcc;
    }

    /**
     * Get the string describing the given repeats num.
     *
     * @param repeatDays The given repeats input.
     *
     * @return String that describes the repeats, or an empty string for unknown values.
     */
    public String getRepeatStringFromInt(int repeatDays) {
        // Unmatched values keep this empty string, so 7 gives "Every Week" but 10 or a negative
        // count gives "".
        String res = "";

        switch (repeatDays) {
            case 0:
                res = "Never";
                break;
            case 1:
                res = "Every Day";
                break;
            case 7:
                res = "Every Week";
                break;
            case 14:
                res = "Every Two Weeks";
                break;
            case 30:
                res = "Every Month";
                break;
            case 365:
                res = "Every Year";
                break;
        }

        return res;
    }
}
