package com.brarelia.newsappcommon.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.brarelia.newsappcommon.injection.D;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A utility class to help with various time/date related functions
 */
public class NBCDateUtils {

    /**
     * Returns a string that describes when the given time occurred relative to now, for example
     * "2 hours ago". Times further away than the transition are described as a date instead.
     *
     * @param timeInMillis   the time to describe, as UTC millis from the epoch.
     * @param minResolution  the minimum resolution, passed on to
     *                       {@link DateUtils#getRelativeTimeSpanString(long, long, long, int)}.
     * @param transitionMillis the boundary between the relative and the date output,
     *                       kept between one day and one week
     * @param flags          Describes how to format the time span, and how much
     *                       detail to include in the result.
     * @param capitalizeWhenApplicable make the first letter upper case
     * @return a {@link CharSequence} describing the given time relative to now.
     */
    public static CharSequence getRelativeDateString(Context ctx, long timeInMillis,
                                                     long minResolution, long transitionMillis,
                                                     int flags, boolean capitalizeWhenApplicable) {
        CharSequence relativeTime;
        long now = System.currentTimeMillis();
        // Absolute value, so future times are held to the same cutoff as past ones.
        long duration = Math.abs(now - timeInMillis);
        // Clamped to the range one day to one week: 3 days stays, 0 becomes one day, 30 days
        // becomes one week.
        transitionMillis = Math.min(transitionMillis, DateUtils.WEEK_IN_MILLIS);
        transitionMillis = Math.max(transitionMillis, DateUtils.DAY_IN_MILLIS);
        if (duration < transitionMillis) {
            relativeTime = DateUtils.getRelativeTimeSpanString(timeInMillis, now, minResolution,
                    flags);
        } else {
            // Past the transition the date form is used; false means no preposition such as "on".
            relativeTime = DateUtils.getRelativeTimeSpanString(ctx, timeInMillis, false);
        }
        return capitalizeWhenApplicable ? capitalizeFirst(relativeTime) : relativeTime;
    }

    /**
     * Null becomes "" and empty is returned as is; only the first character is upper-cased, and
     * the rest of the sequence is kept by concat.
     */
    private static CharSequence capitalizeFirst(CharSequence charSeq) {
        if (!TextUtils.isEmpty(charSeq)) {
            char c = charSeq.charAt(0);
            return Character.isUpperCase(c) ? charSeq : TextUtils.concat(String.valueOf(Character.toUpperCase(c)), charSeq.subSequence(1, charSeq.length()));
        } else {
            return charSeq != null ? charSeq : "";
        }
    }

    /**
     * Get milliseconds from duration
     *
     * @param duration the time in 24Hr format. i.e - (HH:mm:ss)
     *
     * @return how many milliseconds we have.
     */
    public static int getMillisecondsFromDuration(String duration) {
        int milliseconds = 0;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            Date zero = dateFormat.parse("00:00:00");
            Date actual = dateFormat.parse(duration);
            // Both strings are parsed in the same zone, so the difference is the duration:
            // "01:02:03" gives 3,600,000 + 120,000 + 3,000 = 3,723,000. Any parse failure is
            // reported and yields 0.
            milliseconds = (int) (actual.getTime() - zero.getTime());
        } catch (Exception e) {
            D.I().getCrashManager().reportNonfatal(e, "getMillisecondsFromDuration");
            e.printStackTrace();
        }
        return milliseconds;
    }
}
