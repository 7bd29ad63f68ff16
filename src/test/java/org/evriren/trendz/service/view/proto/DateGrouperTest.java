/*
 * Checks how DateGrouper puts field values into date groups and how the date grouping types label
 * and truncate timestamps. Grouping follows the request's time zone and, when the request sets
 * fillGap, adds BLANK values for empty days. Results are read back through counts as date label to
 * number of values. The truncation checks cover buckets of several weeks, days and months.
 */
package org.evriren.trendz.service.view.proto;

import static org.assertj.core.api.Assertions.assertThat;
import static org.evriren.trendz.service.view.proto.RuleFixtures.*;

import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.common.collect.Multimap;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.DateFormatUtil;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.junit.jupiter.api.Test;

class DateGrouperTest {

    private final DateGrouper grouper = new DateGrouper();

    @Test
    void groupsByTheDateOfTheRequestZone() {
        ViewField date = dateField(DateAggregationType.FULL_DATE);
        Item item = item("t1");
        List<FieldValue> values = List.of(
                value(item, 1, "2024-03-01T21:30:00Z"),   // 23:30 in Kyiv
                value(item, 2, "2024-03-01T22:30:00Z"),   // 00:30 of the 2nd in Kyiv
                value(item, 3, "2024-03-02T10:00:00Z"));

        // Kyiv is UTC+2 in early March, so the value at 22:30Z moves to the 2nd there while it
        // stays on the 1st in UTC: 2 and 1 values in UTC, 1 and 2 in Kyiv.
        Map<String, Integer> utc = counts(grouper.groupByDateFields(true, values, DateAggregationType.FULL_DATE, List.of(date),
                request("UTC", "2024-03-01T00:00:00Z", "2024-03-03T00:00:00Z", date), valueField(FieldAggregation.AVG), null), date);
        Map<String, Integer> kyiv = counts(grouper.groupByDateFields(true, values, DateAggregationType.FULL_DATE, List.of(date),
                request("Europe/Kiev", "2024-03-01T00:00:00Z", "2024-03-03T00:00:00Z", date), valueField(FieldAggregation.AVG), null), date);

        assertThat(utc).isEqualTo(Map.of("2024-03-01", 2, "2024-03-02", 1));
        assertThat(kyiv).isEqualTo(Map.of("2024-03-01", 1, "2024-03-02", 2));
    }

    @Test
    void heatmapRequestGetsBlankValuesForEmptyDays() {
        ViewField date = dateField(DateAggregationType.FULL_DATE);
        ViewRequest request = request("UTC", "2024-03-01T00:00:00Z", "2024-03-04T00:00:00Z", date);
        // With fillGap set, the empty 2nd still gets a group; the range end at midnight of the 4th
        // adds no group for the 4th.
        request.setFillGap(true);
        Item item = item("t1");

        Multimap<DateAggregationGroup, FieldValue> groups = grouper.groupByDateFields(true,
                List.of(value(item, 1, "2024-03-01T05:00:00Z"), value(item, 2, "2024-03-03T05:00:00Z")),
                DateAggregationType.FULL_DATE, List.of(date), request, valueField(FieldAggregation.AVG), null);

        assertThat(counts(groups, date)).isEqualTo(Map.of("2024-03-01", 1, "2024-03-02", 1, "2024-03-03", 1));
        // The one value in the filled day must be BLANK.
        groups.entries().stream().filter(e -> label(e.getKey(), date).equals("2024-03-02"))
                .forEach(e -> assertThat(e.getValue().getFieldType()).isEqualTo(FieldType.BLANK));
    }

    @Test
    void dateLabelsOfTheGroupingTypes() {
        ZoneId utc = ZoneId.of("UTC");
        // DAY labels the ISO day of the week, Monday 1 through Sunday 7.
        assertThat(DateAggregationType.DAY.apply(ts("2024-03-03T12:00:00Z"), utc)).isEqualTo("7");    // Sunday
        assertThat(DateAggregationType.DAY.apply(ts("2024-03-04T12:00:00Z"), utc)).isEqualTo("1");    // Monday
        // 12:30Z is 14:30 in Kyiv, so FULL_HOUR gives the local date and hour, 2024-03-04 14.
        assertThat(DateAggregationType.FULL_HOUR.apply(ts("2024-03-04T12:30:00Z"), ZoneId.of("Europe/Kiev"))).isEqualTo("2024-03-04 14");
        assertThat(DateAggregationType.QUARTER.apply(ts("2024-05-03T12:00:00Z"), utc)).isEqualTo("Q2");
        // FULL_DATE also maps a label back, to the epoch milliseconds of that date's midnight in
        // the zone.
        assertThat(DateAggregationType.FULL_DATE.apply("2024-03-04", utc)).isEqualTo(ts("2024-03-04T00:00:00Z"));
    }

    @Test
    void weeksCountFromTheMondayOnOrBeforeJanuaryFirst() {
        ZoneId utc = ZoneId.of("UTC");
        // 1 January 2025 is a Wednesday, so week 0 starts on Monday 2024-12-30
        assertThat(DateFormatUtil.truncateWeek(ts("2025-01-06T10:00:00Z"), 1, utc)).isEqualTo(ts("2025-01-06T00:00:00Z") + "");
        // With step 2, weeks 0 and 1 share a bucket: 2025-01-12 is the Sunday of week 1, so it
        // maps back to 2024-12-30, while 2025-01-15 is in week 2, which starts on 2025-01-13.
        assertThat(DateFormatUtil.truncateWeek(ts("2025-01-12T10:00:00Z"), 2, utc)).isEqualTo(ts("2024-12-30T00:00:00Z") + "");
        assertThat(DateFormatUtil.truncateWeek(ts("2025-01-15T10:00:00Z"), 2, utc)).isEqualTo(ts("2025-01-13T00:00:00Z") + "");
    }

    @Test
    void dayAndMonthBucketsCountFromTheFirst() {
        ZoneId utc = ZoneId.of("UTC");
        // 5-day buckets: 1-5, 6-10, 11-15; 3-month buckets: quarters
        assertThat(DateFormatUtil.truncateDay(ts("2024-03-05T10:00:00Z"), 5, utc)).isEqualTo(ts("2024-03-01T00:00:00Z") + "");
        assertThat(DateFormatUtil.truncateDay(ts("2024-03-12T10:00:00Z"), 5, utc)).isEqualTo(ts("2024-03-11T00:00:00Z") + "");
        // 3-month buckets start in January, April, July and October, so May 10 falls back to April
        // 1.
        assertThat(DateFormatUtil.truncateMonth(ts("2024-05-10T10:00:00Z"), 3, utc)).isEqualTo(ts("2024-04-01T00:00:00Z") + "");
    }

    /**
     * Keys are the date field's label in each group; values count the field values grouped under
     * it.
     */
    private static Map<String, Integer> counts(Multimap<DateAggregationGroup, FieldValue> groups, ViewField date) {
        Map<String, Integer> counts = new TreeMap<>();
        groups.asMap().forEach((group, values) -> counts.put(label(group, date), values.size()));
        return counts;
    }
}
