package org.evriren.trendz.domain.definition.view.config;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each method returns the start of the amount-sized bucket holding ts, as epoch milliseconds in a
 * string; amount must not be zero.
 */
public class DateFormatUtil {

    private static final Logger log = LoggerFactory.getLogger(DateFormatUtil.class);

    public static String truncateMinute(long ts, int amount, ZoneId zoneId) {
        ZonedDateTime time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ts), zoneId);
        // Buckets within the hour: amount 15 at minute 37 gives 15 * (37 / 15) = 30, so the bucket
        // starts at :30.
        return time.truncatedTo(ChronoUnit.HOURS)
                .plusMinutes(amount * (time.getMinute() / amount))
                .toInstant()
                .toEpochMilli() + "";
    }

    public static String truncateHour(long ts, int amount, ZoneId zoneId) {
        ZonedDateTime time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ts), zoneId);
        return time.truncatedTo(ChronoUnit.DAYS)
                .plusHours(amount * (time.getHour() / amount))
                .toInstant()
                .toEpochMilli() + "";
    }

    public static String truncateDay(long ts, int amount, ZoneId zoneId) {
        ZonedDateTime time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ts), zoneId);
        // Day of month is 1-based, so one is taken off before bucketing. Amount 5 on the 12th gives
        // 5 * (11 / 5) = 10 days after the 1st, the 11th.
        int plusDays = amount * ((time.getDayOfMonth() - 1) / amount);
        return time.truncatedTo(ChronoUnit.DAYS)
                .with(ChronoField.DAY_OF_MONTH, 1)
                .plusDays(plusDays)
                .toInstant()
                .toEpochMilli() + "";
    }

    public static String truncateWeek(long ts, int amount, ZoneId zoneId) {
        ZonedDateTime time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ts), zoneId);

        // Whole weeks count from the Monday on or before 1 January, stepped back to a multiple of
        // amount. Amount 1 gives the point's own Monday; 2025-01-06 is week 1 from 2024-12-30.
        ZonedDateTime firstMonday = time.truncatedTo(ChronoUnit.DAYS)
                .with(ChronoField.DAY_OF_YEAR, 1)
                .with(ChronoField.DAY_OF_WEEK, 1);
        long weeks = ChronoUnit.WEEKS.between(firstMonday, time.truncatedTo(ChronoUnit.DAYS));
        return firstMonday
                .plusWeeks(amount * (weeks / amount))
                .toInstant()
                .toEpochMilli() + "";
    }

    public static String truncateMonth(long ts, int amount, ZoneId zoneId) {
        ZonedDateTime time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ts), zoneId);
        // Month value is 1-based, so one is taken off before bucketing. Amount 3 in May gives
        // 3 * (4 / 3) = 3 months after January, which is April.
        int plusMonth = amount * ((time.getMonth().getValue() - 1) / amount);
        return time.truncatedTo(ChronoUnit.DAYS)
                .with(ChronoField.DAY_OF_YEAR, 1)
                .plusMonths(plusMonth)
                .toInstant()
                .toEpochMilli() + "";
    }

}
