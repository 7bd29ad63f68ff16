/*
 * Checks how FilterServiceImpl applies a runtime filter to the aggregated values of one view
 * field. The filter helper targets the field by id, wraps each raw value in an AggregatedValue of
 * a single item and returns the inner values that pass, in input order. The second test filters a
 * value grouped by date, where a failing condition drops single days rather than the whole value.
 */
package org.evriren.trendz.service.view.proto;

import static org.assertj.core.api.Assertions.assertThat;
import static org.evriren.trendz.service.view.proto.RuleFixtures.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.FilterCondition;
import org.evriren.trendz.domain.definition.view.config.RuntimeFilterField;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.service.view.ViewContext;
import org.junit.jupiter.api.Test;

class FilterServiceImplTest {

    private final FilterServiceImpl service = new FilterServiceImpl();
    private final Item item = item("d");
    private final ViewField field = valueField(FieldAggregation.AVG);

    /**
     * Builds one RuntimeFilterField from the given condition, selection and parameters, and sends
     * it as the only runtime filter of a request over one UTC day.
     */
    private List<Object> filter(FieldType type, List<Object> values, FilterCondition condition, Set<String> selection,
                                Double numeric, String text) {
        RuntimeFilterField filter = new RuntimeFilterField();
        filter.setViewFieldId(field.getId());
        filter.setCondition(condition);
        filter.setSelection(selection);
        filter.setNumericParam(numeric);
        filter.setStrParam(text);
        ViewRequest request = request("UTC", "2024-03-01T00:00:00Z", "2024-03-02T00:00:00Z");
        request.setRuntimeFilters(List.of(filter));
        List<AggregatedValue> aggregated = values.stream()
                .map(v -> new AggregatedValue(new FieldValue(item, type, v), Set.of(item))).collect(Collectors.toList());
        return service.filterAggregatedValue(aggregated, field, request, CTX).stream()
                .map(v -> v.getFieldValue().getInnerValue()).collect(Collectors.toList());
    }

    @Test
    void conditionsOnPlainValues() {
        List<Object> numbers = List.of(5.0, 5.5, 7.0);
        // 5.0 matches "5" and 7.0 matches "7", while 5.5 matches neither selection entry.
        assertThat(filter(FieldType.NUMERIC, numbers, FilterCondition.ONE_OF, Set.of("5", "7"), null, null)).containsExactly(5.0, 7.0);
        // GREATER is strict, so 5.5 itself fails; LOWER_EQUALS then keeps both 5.0 and 5.5.
        assertThat(filter(FieldType.NUMERIC, numbers, FilterCondition.GREATER, Set.of(), 5.5, null)).containsExactly(7.0);
        assertThat(filter(FieldType.NUMERIC, numbers, FilterCondition.LOWER_EQUALS, Set.of(), 5.5, null)).containsExactly(5.0, 5.5);
        List<Object> names = List.of("Meter A", "Meter B", "Thermometer");
        // Only the start of the text is checked, so Thermometer, which merely contains meter,
        // fails.
        assertThat(filter(FieldType.STRING, names, FilterCondition.START_WITH, Set.of(), null, "Meter")).containsExactly("Meter A", "Meter B");
        assertThat(filter(FieldType.STRING, names, FilterCondition.END_WITH, Set.of(), null, "B")).containsExactly("Meter B");
        // ONE_OF with an empty selection keeps every value.
        assertThat(filter(FieldType.STRING, names, FilterCondition.ONE_OF, Set.of(), null, null)).containsExactlyElementsOf(names);
        // A numeric GREATER condition on text values keeps none of them.
        assertThat(filter(FieldType.STRING, names, FilterCondition.GREATER, Set.of(), 1.0, null)).isEmpty();
    }

    @Test
    void conditionOnDateGroupedValuesDropsTheFailingDays() {
        ViewField date = dateField(DateAggregationType.FULL_DATE);
        Map<DateAggregationGroup, FieldValue> groups = new HashMap<>();
        for (String day : List.of("2024-03-01", "2024-03-02")) {
            DateAggregationGroup group = new DateAggregationGroup();
            group.getKeys().put(date, new FieldValue(item, FieldType.STRING, day));
            // Day 1 gets 3.0 and day 2 gets 9.0, against the filter threshold of 4.0 set below.
            groups.put(group, new FieldValue(item, FieldType.NUMERIC, day.endsWith("1") ? 3.0 : 9.0));
        }
        RuntimeFilterField filter = new RuntimeFilterField();
        filter.setViewFieldId(field.getId());
        filter.setCondition(FilterCondition.GREATER_EQUALS);
        filter.setSelection(Set.of());
        filter.setNumericParam(4.0);
        ViewRequest request = request("UTC", "2024-03-01T00:00:00Z", "2024-03-03T00:00:00Z", date);
        request.setRuntimeFilters(List.of(filter));

        // The AggregatedValue has no whole-range value, only date groups; the result keeps that
        // one value, with the failing day 1 removed from its groups.
        List<AggregatedValue> result = service.filterAggregatedValue(
                List.of(new AggregatedValue(null, Set.of(item), groups)), field, request, new ViewContext(List.of(), null, null, null));

        assertThat(result).hasSize(1);
        assertThat(result.get(0).getDateGroups().values()).extracting(FieldValue::getInnerValue).containsExactly(9.0);
    }
}
