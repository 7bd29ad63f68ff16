/*
 * Builds shared inputs for report-rule tests: one numeric telemetry field inside a single business
 * entity, wrapped in a ViewContext, plus helpers for items, timestamped numeric values, value and
 * virtual date view fields, and view requests. Value fields point at the telemetry field by its
 * id, so they resolve through CTX. Every timestamp is an ISO-8601 instant turned into epoch
 * milliseconds.
 */
package org.evriren.trendz.service.view.proto;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldQueryType;
import org.evriren.trendz.domain.definition.entity.field.FieldType;
import org.evriren.trendz.domain.definition.entity.field.TbBusinessEntityFieldQuery;
import org.evriren.trendz.domain.definition.view.FieldAggregation;
import org.evriren.trendz.domain.definition.view.config.DateAggregationType;
import org.evriren.trendz.domain.definition.view.config.DatePickerConfig;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.service.view.ViewContext;

/** Plain inputs for the report rule tests: a telemetry field, a date field, a request and values. */
final class RuleFixtures {

    /**
     * Created by the field initializer and then filled in the static block, so its id is set
     * before any valueField call copies it.
     */
    static final BusinessEntityField TELEMETRY = new BusinessEntityField();
    static final ViewContext CTX;

    static {
        TELEMETRY.setId(UUID.randomUUID());
        TELEMETRY.setName("temperature");
        TELEMETRY.setType(FieldType.NUMERIC);
        TELEMETRY.setQuery(new TbBusinessEntityFieldQuery(FieldQueryType.TELEMETRY, "temperature", null));
        BusinessEntity entity = new BusinessEntity();
        entity.setId(UUID.randomUUID());
        entity.setFields(List.of(TELEMETRY));
        entity.setRelations(List.of());
        // Only the entity list is given; the other three arguments are null.
        CTX = new ViewContext(List.of(entity), null, null, null);
    }

    /**
     * Instant.parse needs an instant with a zone designator, for example "1970-01-01T00:00:01Z"
     * gives 1000; a string without one throws DateTimeParseException.
     */
    static long ts(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }

    /**
     * Each call draws a new random id, so two items with the same name are still distinct.
     */
    static Item item(String name) {
        return Item.builder().id(UUID.randomUUID()).name(name).build();
    }

    static FieldValue value(Item item, double value, String instant) {
        return new FieldValue(item, FieldType.NUMERIC, value, ts(instant));
    }

    static ViewField valueField(FieldAggregation aggregation) {
        ViewField field = new ViewField();
        field.setId(UUID.randomUUID());
        field.setLabel("value");
        field.setEntityFieldId(TELEMETRY.getId());
        field.setAggregationType(aggregation);
        return field;
    }

    /**
     * Unlike a value field, it has no entity field id; it is marked virtual and carries only its
     * grouping.
     */
    static ViewField dateField(DateAggregationType grouping) {
        ViewField field = new ViewField();
        field.setId(UUID.randomUUID());
        field.setLabel("date");
        field.setVirtualDateField(true);
        field.setDateGrouping(grouping);
        return field;
    }

    /**
     * The zone must be a valid ZoneId such as "UTC", or ZoneId.of throws. Fields and runtime
     * filters start as empty mutable lists a test may add to, while the date fields list from
     * List.of cannot be changed and rejects null elements.
     */
    static ViewRequest request(String zone, String start, String end, ViewField... dateFields) {
        ViewRequest request = new ViewRequest();
        request.setZoneId(ZoneId.of(zone));
        request.setStartTs(ts(start));
        request.setEndTs(ts(end));
        request.setFields(new ArrayList<>());
        request.setDateAggregationFields(List.of(dateFields));
        request.setRuntimeFilters(new ArrayList<>());
        request.setDatePickerConfig(new DatePickerConfig());
        return request;
    }

    /** The date label of a group for the given date field. */
    static String label(DateAggregationGroup group, ViewField dateField) {
        // The cast assumes the group key for a date field holds a String.
        return (String) group.getKeys().get(dateField).getInnerValue();
    }
}
