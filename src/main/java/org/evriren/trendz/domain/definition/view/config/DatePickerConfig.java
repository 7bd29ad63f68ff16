/*
 * Resolves a view's date-picker setting into a start and end epoch-millisecond pair. The setting
 * is either a fixed range held in startTs and endTs, or a relative range computed from the current
 * time in the view's timezone. For a relative range, selectedUnit picks the calendar period (day,
 * week, month, quarter or year). relativeUnit then picks whether the range is the previous period,
 * the current one, or the last N periods. Unsupported unit values throw
 * BadConfiguredTaskException.
 */
package org.evriren.trendz.domain.definition.view.config;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.lang3.tuple.Pair;
import org.evriren.trendz.exception.BadConfiguredTaskException;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DatePickerConfig {
    private long startTs;
    private long endTs;

    private DatePickerConfigSelectType selectedType;
    private DatePickerConfigSelectType selectedUnit;

    private String relativeUnit;
    private int relativeLastAmount;

    private String rangeBy;
    private int rangeByAmount;

    /**
     * Primitive and string fields are assigned directly, while both select types are rebuilt
     * through DatePickerConfigSelectType's own copy constructor.
     */
    public DatePickerConfig(DatePickerConfig that) {
        this.startTs = that.startTs;
        this.endTs = that.endTs;
        this.selectedType = new DatePickerConfigSelectType(that.selectedType);
        this.selectedUnit = new DatePickerConfigSelectType(that.selectedUnit);
        this.relativeUnit = that.relativeUnit;
        this.relativeLastAmount = that.relativeLastAmount;
        this.rangeBy = that.rangeBy;
        this.rangeByAmount = that.rangeByAmount;
    }

    /**
     * Only a selectedType whose value is "relative" triggers computation; any other value, or a
     * null selectedType, returns the stored startTs and endTs unchanged.
     */
    public Pair<Long, Long> buildStartEndPair(ZoneId viewTimezone) {
        if (selectedType != null && "relative".equals(selectedType.getValue())) {
            long localStart;
            long localEnd;
            String unitValue = selectedUnit.getValue();
            TemporalField temporalField = null;
            // The clock is read once so that every boundary below is measured from the same
            // instant.
            long currentTs = System.currentTimeMillis();

            // Each field, set to 1 and then truncated to days, lands on the first midnight of the
            // period, and its range unit (days, weeks, months, quarter-years or years) is the step
            // used to move back whole periods. For example, "week" sets ISO day-of-week 1, which
            // is Monday.
            switch (unitValue) {
                case "day": temporalField = ChronoField.HOUR_OF_DAY; break;
                case "week": temporalField = ChronoField.DAY_OF_WEEK; break;
                case "month": temporalField = ChronoField.DAY_OF_MONTH; break;
                case "quarter": temporalField = IsoFields.DAY_OF_QUARTER; break;
                case "year": temporalField = ChronoField.DAY_OF_YEAR; break;
                default: throw new BadConfiguredTaskException("Date picker unit not supported : " + unitValue);
            }

            switch (relativeUnit) {
                // The previous full period: for "day" at 14:30 today, start is yesterday 00:00 and
                // end is today 00:00 minus 1 ms, so the end is inclusive.
                case "prev":
                    localStart = ZonedDateTime.ofInstant(Instant.ofEpochMilli(currentTs), viewTimezone)
                            .with(temporalField, 1).truncatedTo(ChronoUnit.DAYS)
                            .minus(1, temporalField.getRangeUnit())
                            .toInstant().toEpochMilli();

                    localEnd = ZonedDateTime.ofInstant(Instant.ofEpochMilli(currentTs), viewTimezone)
                            .with(temporalField, 1).truncatedTo(ChronoUnit.DAYS)
                            .toInstant().toEpochMilli() - 1;
                    break;
                // Runs from the start of the current period up to now.
                case "this":
                    localStart = ZonedDateTime.ofInstant(Instant.ofEpochMilli(currentTs), viewTimezone)
                            .with(temporalField, 1).truncatedTo(ChronoUnit.DAYS)
                            .toInstant().toEpochMilli();

                    localEnd = currentTs;
                    break;
                // The current period counts as one of the N, so only N-1 periods are subtracted.
                // For example, last 3 months on 15 May starts at 1 March 00:00.
                case "last":
                    localStart = ZonedDateTime.ofInstant(Instant.ofEpochMilli(currentTs), viewTimezone)
                            .with(temporalField, 1).truncatedTo(ChronoUnit.DAYS)
                            .minus((relativeLastAmount - 1), temporalField.getRangeUnit())
                            .toInstant().toEpochMilli();

                    localEnd = currentTs;
                    break;
                default: throw new BadConfiguredTaskException("Date picker relative unit not supported : " + relativeUnit);
            }
            return Pair.of(localStart, localEnd);
        } else return Pair.of(startTs, endTs);
    }
}
