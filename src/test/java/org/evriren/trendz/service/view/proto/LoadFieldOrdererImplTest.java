/*
 * Checks that LoadFieldOrdererImpl.order puts fields in a fixed order whatever order they arrive
 * in. It tries every permutation of the input against a fresh request from the RuleFixtures
 * helpers. One ordering covers a report's two state fields beside a telemetry field, and the other
 * a missed-relation field beside ordinary ones.
 */
package org.evriren.trendz.service.view.proto;

import static org.assertj.core.api.Assertions.assertThat;
import static org.evriren.trendz.service.view.proto.RuleFixtures.*;

import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.List;

import org.evriren.trendz.domain.definition.entity.relation.RelationGraph;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.service.view.ViewContext;
import org.junit.jupiter.api.Test;

class LoadFieldOrdererImplTest {

    @Test
    void stateUniqFieldLoadsFirstWhateverTheInputOrder() {
        // the two state fields of a report that splits states, beside a telemetry field
        ViewField uniq = state("uniq", FieldAggregation.UNIQ);
        ViewField none = state("none", FieldAggregation.NONE);
        ViewField telemetry = field("telemetry", FieldAggregation.NONE);

        // 3 fields give 6 permutations, and each must yield uniq, none, telemetry.
        assertOrderForEveryInputOrder(List.of(uniq, none, telemetry), "uniq", "none", "telemetry");
    }

    @Test
    void missedRelationFieldLoadsAheadOfOrdinaryFieldsWhateverTheInputOrder() {
        // A field with only its label and missed-relation flag set, no aggregation or query.
        ViewField missed = new ViewField();
        missed.setLabel("missed");
        missed.setMissedRelationField(true);

        assertOrderForEveryInputOrder(List.of(missed, field("none", FieldAggregation.NONE),
                field("latest", FieldAggregation.LATEST)), "missed", "none", "latest");
    }

    private void assertOrderForEveryInputOrder(List<ViewField> fields, String... expected) {
        // A context without entities or relations; only TELEMETRY is put into its business entity
        // field map by its id.
        ViewContext ctx = new ViewContext(List.of(), new RelationGraph(), null, null);
        ctx.getBusinessEntityFieldMap().put(TELEMETRY.getId(), TELEMETRY);
        // A fresh request with a mutable copy is built for each permutation, so no run sees a list
        // an earlier run reordered.
        for (List<ViewField> input : Collections2.permutations(fields)) {
            ViewRequest request = request("UTC", "2024-03-01T00:00:00Z", "2024-03-02T00:00:00Z");
            request.setFields(new ArrayList<>(input));
            // The description names the input order that failed.
            assertThat(new LoadFieldOrdererImpl().order(request, ctx)).extracting(ViewField::getLabel)
                    .as("input order %s", input.stream().map(ViewField::getLabel).toList())
                    .containsExactly(expected);
        }
    }

    private static ViewField field(String label, FieldAggregation aggregation) {
        ViewField field = valueField(aggregation);
        field.setLabel(label);
        return field;
    }

    private static ViewField state(String label, FieldAggregation aggregation) {
        ViewField field = field(label, aggregation);
        field.setStateField(true);
        return field;
    }
}
