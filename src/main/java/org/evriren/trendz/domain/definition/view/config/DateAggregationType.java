/*
 * Turns epoch-millisecond timestamps into group labels and back, with one constant per
 * granularity, each holding a formatter built from its pattern. apply(long, ZoneId) formats a
 * timestamp into its bucket label, moving START_OF_WEEK to its Monday first, and apply(String,
 * ZoneId) parses a label back to the millis at the start of that bucket. Static helpers map
 * between these types, date-picker range names, ChronoUnit and DateAggregationUnit, and truncate
 * ZonedDateTime values to week, month or year starts. Labels depend on the JVM default locale.
 */
package org.evriren.trendz.domain.definition.view.config;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.time.temporal.WeekFields;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.evriren.trendz.exception.TrendzInternalException;

public enum DateAggregationType {

    /**
     * apply(long) returns RAW timestamps as the plain millis text, so this pattern does not shape
     * RAW labels.
     */
    RAW("H"),
    MINUTE("mm"),
    FULL_HOUR("yyyy-MM-dd HH"),
    HOUR("HH"),
    FULL_DATE("yyyy-MM-dd"),
    DAY("e"),
    DATE("dd"),
    START_OF_WEEK("yyyy-MM-dd"),
    WEEK_OF_YEAR("ww"),
    WEEK_OF_MONTH("W"),
    MONTH("MM"),
    /**
     * A quoted literal Q then the quarter number, so a May date formats as "Q2".
     */
    QUARTER("'Q'Q"),
    YEAR("yyyy"),
    YEARMONTH("yyyy-MMM")
    ;

    /**
     * Queried only through isNotLoadableAggregationType.
     */
    private static final Set<DateAggregationType> notLoadableAggregations = Set.of(
            RAW,
            MINUTE
    );
    /**
     * Types whose labels apply(String) parses as a date-time; all others are parsed as a date at
     * start of day.
     */
    private static final Set<DateAggregationType> dateTimeSet = Set.of(
            DateAggregationType.MINUTE,
            DateAggregationType.FULL_HOUR,
            DateAggregationType.HOUR
    );
    private DateTimeFormatter formatter;

    /**
     * Day of month and month default to 1 when parsing, so patterns without them, such as "yyyy"
     * or "yyyy-MMM", still resolve to a date. The locale is fixed when the constant is built and
     * governs month names and week numbering.
     */
    DateAggregationType(String pattern) {
        formatter = new DateTimeFormatterBuilder()
                .appendPattern(pattern)
                .parseDefaulting(ChronoField.DAY_OF_MONTH, 1)
                .parseDefaulting(ChronoField.MONTH_OF_YEAR, 1)
                .toFormatter(Locale.getDefault());
    }

    /**
     * START_OF_WEEK first replaces ts with the millis of its Monday 00:00, then formats that as
     * yyyy-MM-dd.
     */
    public String apply(long ts, ZoneId zoneId){
        if(RAW.equals(this)){
            return ts + "";
        }
        if(START_OF_WEEK.equals(this)){
            ts = Long.parseLong(DateFormatUtil.truncateWeek(ts, 1, zoneId));
        } else if (DAY.equals(this)){
            LocalDateTime dateTime = parse(ts, zoneId);
            // If the locale's week starts on Sunday, the ISO day number is returned instead
            // (Monday 1 to Sunday 7). The "e" pattern would number Sunday as 1 there. In other
            // locales the code falls through to the pattern.
            if(DayOfWeek.SUNDAY.equals(WeekFields.of(Locale.getDefault()).getFirstDayOfWeek())){
                return dateTime.getDayOfWeek().getValue() + "";
            }
        }
        LocalDateTime dateTime = parse(ts, zoneId);
        // The date-time is already local to zoneId, so the zone only matters to patterns that
        // print one.
        return dateTime.format(formatter.withZone(zoneId));
    }

    public long apply(String date, ZoneId zoneId){
        LocalDateTime result;
        if (dateTimeSet.contains(this)) {
            result = LocalDateTime.parse(date, formatter);
        } else {
            // For example, FULL_DATE "2024-03-05" becomes midnight of that day, which in UTC is
            // 1709596800000.
            result = LocalDate.parse(date, formatter).atStartOfDay();
        }
        return result.atZone(zoneId).toInstant().toEpochMilli();
    }

    private static LocalDateTime parse(long ts, ZoneId zoneId){
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(ts), zoneId);
    }

    /**
     * Only the five exact lowercase names are recognised; a blank, null or other rangeBy throws.
     */
    public static DateAggregationType getDateGroupingFromPicker(DatePickerConfig datePickerConfig){
        String rangeBy = datePickerConfig.getRangeBy();
        if(StringUtils.isNotBlank(rangeBy)){
            if("minute".equals(rangeBy)) {
                return MINUTE;
            }
            if("hour".equals(rangeBy)){
                return HOUR;
            }
            if("day".equals(rangeBy)){
                return DAY;
            }
            if("week".equals(rangeBy)){
                return WEEK_OF_YEAR;
            }
            if("month".equals(rangeBy)){
                return MONTH;
            }
        }
        throw new IllegalArgumentException("Can't define date grouping from date picker.");
    }

    /**
     * ZonedDateTime.truncatedTo accepts only units up to a day, so weeks, months and years are
     * done by truncating to the day and setting the field. A unit that is not a ChronoUnit fails
     * the cast.
     */
    public static ZonedDateTime extendedTruncateTo(ZonedDateTime date, TemporalUnit truncateUnit) {
        switch ((ChronoUnit) truncateUnit) {
            case FOREVER:
                throw new IllegalArgumentException("Impossible!");
            case WEEKS:
                // Sets the ISO day of week to Monday, so Thursday 2024-03-07 15:20 becomes Monday
                // 2024-03-04 00:00.
                return date.truncatedTo(ChronoUnit.DAYS).with(ChronoField.DAY_OF_WEEK, 1);
            case MONTHS:
                return date.truncatedTo(ChronoUnit.DAYS).with(ChronoField.DAY_OF_MONTH, 1);
            case YEARS:
                return date.truncatedTo(ChronoUnit.DAYS).with(ChronoField.DAY_OF_YEAR, 1);
            case DECADES:
            case CENTURIES:
            case MILLENNIA:
            case ERAS:
                throw new NotImplementedException("");
            default:
                return date.truncatedTo(truncateUnit);
        }
    }

    /**
     * RAW has no matching unit and throws here.
     */
    public static ChronoUnit mapDateAggregationToChronoUnit(DateAggregationType dateAggregationType) {
        switch (dateAggregationType) {
            case MINUTE:
                return ChronoUnit.MINUTES;
            case HOUR:
            case FULL_HOUR:
                return ChronoUnit.HOURS;
            case DAY:
            case DATE:
            case FULL_DATE:
            case START_OF_WEEK:
                return ChronoUnit.DAYS;
            case WEEK_OF_YEAR:
            case WEEK_OF_MONTH:
                return ChronoUnit.WEEKS;
            case MONTH:
            case YEARMONTH:
            case QUARTER:
                return ChronoUnit.MONTHS;
            case YEAR:
                return ChronoUnit.YEARS;
            default:
                throw new IllegalArgumentException("DateAggregationType is not supported: " + dateAggregationType);
        }
    }

    /**
     * Maps each type to the full calendar type of its family, so cyclic labels become ones that
     * name a single period. For example, DATE gives FULL_DATE, and WEEK_OF_MONTH gives YEARMONTH.
     * Null stays null and RAW throws.
     */
    public static DateAggregationType getFullType(DateAggregationType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case MINUTE:
            case HOUR:
            case FULL_HOUR:
                return FULL_HOUR;
            case DAY:
            case DATE:
            case FULL_DATE:
                return FULL_DATE;
            case START_OF_WEEK:
            case WEEK_OF_YEAR:
                return START_OF_WEEK;
            case WEEK_OF_MONTH:
            case MONTH:
            case YEARMONTH:
                return YEARMONTH;
            case QUARTER:
            case YEAR:
                return YEAR;
            default:
                throw new IllegalArgumentException("Unsupported DateAggregationType: " + type);
        }
    }

    /**
     * True only for RAW and MINUTE; null gives false.
     */
    public static boolean isNotLoadableAggregationType(DateAggregationType type){
        if (type == null) {
            return false;
        }
        return notLoadableAggregations.contains(type);
    }

    /**
     * RAW throws, and so does null, since switching on a null enum raises NullPointerException.
     */
    public static DateAggregationUnit mapToUnit(DateAggregationType type) {
        switch (type) {
            case MINUTE:
                return DateAggregationUnit.MINUTE;
            case HOUR:
            case FULL_HOUR:
                return DateAggregationUnit.HOUR;
            case DAY:
            case DATE:
            case FULL_DATE:
                return DateAggregationUnit.DAY;
            case START_OF_WEEK:
            case WEEK_OF_YEAR:
                return DateAggregationUnit.WEEK;
            case WEEK_OF_MONTH:
            case MONTH:
            case YEARMONTH:
                return DateAggregationUnit.MONTH;
            case QUARTER:
                return DateAggregationUnit.QUARTER;
            case YEAR:
                return DateAggregationUnit.YEAR;
            default:
                throw new IllegalArgumentException("Unsupported DateAggregationType: " + type);
        }
    }

    /**
     * Each unit maps to the full variant of its family. A round trip through mapToUnit therefore
     * maps HOUR to FULL_HOUR and MONTH to YEARMONTH. Any other unit throws TrendzInternalException
     * rather than IllegalArgumentException.
     */
    public static DateAggregationType mapUnitToType(DateAggregationUnit unit) {
        switch (unit) {
            case MINUTE:
                return MINUTE;
            case HOUR:
                return FULL_HOUR;
            case DAY:
                return FULL_DATE;
            case WEEK:
                return START_OF_WEEK;
            case MONTH:
                return YEARMONTH;
            case QUARTER:
                return QUARTER;
            case YEAR:
                return YEAR;
            default:
                throw new TrendzInternalException("Unsupported time unit: " + unit);
        }
    }

}
