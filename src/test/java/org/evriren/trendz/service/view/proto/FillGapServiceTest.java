/*
 * Checks how FillGapService fills the empty hours of a UTC range from 00:00 to 06:00 on
 * 2024-03-01, where values exist only at 00:00 and 03:00. fill runs each strategy and keeps just
 * the inner values in order. The other tests check where filled points are placed in time, and
 * that a numeric strategy is refused for text.
 */
package org.evriren.trendz.service.view.proto;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.evriren.trendz.service.view.proto.RuleFixtures.*;

import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.view.config.DateAggregationUnit;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.exception.BadConfiguredTaskException;
import org.junit.jupiter.api.Test;

class FillGapServiceTest {

    private final FillGapService service = new FillGapService(new GapSolveService());
    private final Item item = item("meter");
    // hours 00 and 03 hold values, hours 01, 02 and 04, 05 are gaps
    private final List<FieldValue> values = List.of(value(item, 10, "2024-03-01T00:00:00Z"), value(item, 40, "2024-03-01T03:00:00Z"));

    private List<Object> fill(FillGapStrategy strategy) {
        return service.process(values, ts("2024-03-01T00:00:00Z"), ts("2024-03-01T06:00:00Z"), ZoneId.of("UTC"),
                        new FillGapSettings(true, DateAggregationUnit.HOUR, strategy))
                .stream().map(FieldValue::getInnerValue).collect(Collectors.toList());
    }

    @Test
    void fillsEachEmptyHourByTheStrategy() {
        // gap values sit at the middle of their hour: 01:30 and 02:30 between 10 at 00:00 and 40 at 03:00
        assertThat(fill(FillGapStrategy.LINEAR)).containsExactly(10.0, 25.0, 35.0, 40.0, 40.0, 40.0);
        assertThat(fill(FillGapStrategy.LEFT)).containsExactly(10.0, 10.0, 10.0, 40.0, 40.0, 40.0);
        assertThat(fill(FillGapStrategy.RIGHT)).containsExactly(10.0, 40.0, 40.0, 40.0, 40.0, 40.0);
        // AVG fills a gap between two values with their mean, (10 + 40) / 2 = 25.
        assertThat(fill(FillGapStrategy.AVG)).containsExactly(10.0, 25.0, 25.0, 40.0, 40.0, 40.0);
        // ZERO fills with a long 0, not 0.0, and containsExactly tells the two apart.
        assertThat(fill(FillGapStrategy.ZERO)).containsExactly(10.0, 0L, 0L, 40.0, 0L, 0L);
    }

    @Test
    void filledValuesGetTheMiddleOfTheirHour() {
        List<FieldValue> filled = service.process(values, ts("2024-03-01T00:00:00Z"), ts("2024-03-01T06:00:00Z"), ZoneId.of("UTC"),
                new FillGapSettings(true, DateAggregationUnit.HOUR, FillGapStrategy.BLANK));

        // Real points keep their own timestamps; filled ones sit at the half hour.
        assertThat(filled).extracting(FieldValue::getTs).containsExactly(ts("2024-03-01T00:00:00Z"), ts("2024-03-01T01:30:00Z"),
                ts("2024-03-01T02:30:00Z"), ts("2024-03-01T03:00:00Z"), ts("2024-03-01T04:30:00Z"), ts("2024-03-01T05:30:00Z"));
        assertThat(filled.get(1).getFieldType()).isEqualTo(FieldType.BLANK);
        // A filled point carries the item of its series.
        assertThat(filled.get(1).getItems()).containsExactly(item);
    }

    @Test
    void numericStrategyIsRefusedForText() {
        // A STRING series cannot be filled by LINEAR, so process must throw
        // BadConfiguredTaskException.
        List<FieldValue> text = List.of(new FieldValue(item, FieldType.STRING, "on", ts("2024-03-01T00:00:00Z")));
        assertThatThrownBy(() -> service.process(text, ts("2024-03-01T00:00:00Z"), ts("2024-03-01T06:00:00Z"), ZoneId.of("UTC"),
                new FillGapSettings(true, DateAggregationUnit.HOUR, FillGapStrategy.LINEAR)))
                .isInstanceOf(BadConfiguredTaskException.class);
    }
}
