/*
 * Checks how AggregationServiceImpl folds raw field values into one aggregated value, using a real
 * DateGrouper and FilterServiceImpl. In the shared data, item first has 1, 2 and 6 on 2024-03-01
 * and 4 on 2024-03-02, while item second has 10 and -2 on those days. Each test runs aggregate
 * synchronously through block() and reads either the per-day groups or the single whole-range
 * value.
 */
package org.evriren.trendz.service.view.proto;

import static org.assertj.core.api.Assertions.assertThat;
import static org.evriren.trendz.service.view.proto.RuleFixtures.*;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class AggregationServiceImplTest {

    private final Item first = item("first");
    private final Item second = item("second");
    private final List<List<FieldValue>> data = List.of(
            List.of(value(first, 1, "2024-03-01T01:00:00Z"), value(first, 2, "2024-03-01T02:00:00Z"),
                    value(first, 6, "2024-03-01T03:00:00Z"), value(first, 4, "2024-03-02T01:00:00Z")),
            List.of(value(second, 10, "2024-03-01T05:00:00Z"), value(second, -2, "2024-03-02T05:00:00Z")));

    /**
     * Both collaborators are private fields, so they are set by field name through reflection;
     * renaming either field breaks this setup.
     */
    private AggregationServiceImpl service() {
        AggregationServiceImpl service = new AggregationServiceImpl();
        ReflectionTestUtils.setField(service, "dateGrouper", new DateGrouper());
        ReflectionTestUtils.setField(service, "filterService", new FilterServiceImpl());
        return service;
    }

    @Test
    void aggregatesEachItemThenAcrossItemsPerDay() {
        // AVG is taken per item first: day 1 is avg(avg(1,2,6), 10) = 6.5, not avg(1,2,6,10)
        assertThat(daily(FieldAggregation.AVG)).isEqualTo(Map.of("2024-03-01", 6.5, "2024-03-02", 1.0));
        // SUM comes out the same per item or flat: day 1 is 9 + 10 = 19, day 2 is 4 + (-2) = 2.
        assertThat(daily(FieldAggregation.SUM)).isEqualTo(Map.of("2024-03-01", 19.0, "2024-03-02", 2.0));
        assertThat(daily(FieldAggregation.MIN)).isEqualTo(Map.of("2024-03-01", 1.0, "2024-03-02", -2.0));
        assertThat(daily(FieldAggregation.MAX)).isEqualTo(Map.of("2024-03-01", 10.0, "2024-03-02", 4.0));
        // LATEST takes the value with the latest timestamp across items: 10 at 05:00 beats 6 at
        // 03:00 on day 1, and -2 at 05:00 beats 4 at 01:00 on day 2.
        assertThat(daily(FieldAggregation.LATEST)).isEqualTo(Map.of("2024-03-01", 10.0, "2024-03-02", -2.0));
    }

    @Test
    void withoutDateFieldsGivesOneValueOverTheWholeRange() {
        ViewRequest request = request("UTC", "2024-03-01T00:00:00Z", "2024-03-03T00:00:00Z");
        // With no date type and no date fields, the one result is MAX over every point of both
        // items, 10, and it lists both items.
        List<AggregatedValue> result = service().aggregate(data, valueField(FieldAggregation.MAX), null, List.of(), request, CTX, 1).block();

        assertThat(result).hasSize(1);
        assertThat(result.get(0).getFieldValue().getInnerValue()).isEqualTo(10.0);
        assertThat(result.get(0).getFieldValue().getItems()).containsExactlyInAnyOrder(first, second);
    }

    @Test
    void durationPercentOfAStateWithoutItemsStaysBlank() {
        ViewField date = dateField(DateAggregationType.FULL_DATE);
        ViewField state = valueField(FieldAggregation.DURATION_PERCENT);
        state.setStateField(true);
        ViewRequest request = request("UTC", "2024-03-01T00:00:00Z", "2024-03-03T00:00:00Z", date);
        // Even with no data at all, one result comes back, holding a BLANK value rather than a
        // number.
        List<AggregatedValue> result = service().aggregate(List.of(), state, DateAggregationType.FULL_DATE, List.of(date), request, CTX, 1).block();

        assertThat(result).hasSize(1);
        assertThat(result.get(0).getFieldValue().getFieldType()).isEqualTo(FieldType.BLANK);
    }

    /**
     * Aggregates with daily grouping and maps each date group's label to its numeric value; all
     * days sit in the groups of a single AggregatedValue.
     */
    private Map<String, Double> daily(FieldAggregation aggregation) {
        ViewField date = dateField(DateAggregationType.FULL_DATE);
        ViewRequest request = request("UTC", "2024-03-01T00:00:00Z", "2024-03-03T00:00:00Z", date);
        List<AggregatedValue> result = service().aggregate(data, valueField(aggregation), DateAggregationType.FULL_DATE,
                List.of(date), request, CTX, 1).block();
        assertThat(result).hasSize(1);
        Map<String, Double> days = new TreeMap<>();
        result.get(0).getDateGroups().forEach((group, value) -> days.put(label(group, date), (Double) value.getInnerValue()));
        return days;
    }
}
