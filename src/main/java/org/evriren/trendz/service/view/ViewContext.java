/*
 * Holds the working state for building one view. The constructor indexes entities and fields once,
 * so later lookups by id are plain map reads. Concurrent workers then fill thread-safe
 * accumulators: distinct field values, capped time-event values, computed states and per-field
 * counters. getFieldFilterOptions turns the distinct values into sorted filter options.
 * findParentEntityId combines the entity map with the relation graph's shortest paths, and
 * findNearestParentField needs orderedFields set through the generated setter before it is called.
 */
package org.evriren.trendz.service.view;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.relation.RelationGraph;
import org.evriren.trendz.domain.definition.entity.relation.RelationNode;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.measurement.MeasurementReport;
import org.evriren.trendz.domain.runtime.FieldFilterOption;
import org.evriren.trendz.domain.runtime.FieldValue;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.service.cache.PreloadedCache;
import org.evriren.trendz.service.provider.tb3.FilterOptionTask;
import org.evriren.trendz.service.script.state.State;
import org.evriren.trendz.service.view.proto.RequestStats;
import org.evriren.trendz.service.view.proto.RowBuilder;
import org.evriren.trendz.service.view.proto.StreamTelemetryStore;

@Data
@Slf4j
public class ViewContext {

    /**
     * These plain HashMaps are filled in the constructor and only read by the methods here, unlike
     * the concurrent maps below that are written during processing.
     */
    private Map<UUID, BusinessEntity> businessEntityMap = new HashMap<>();
    private Map<UUID, BusinessEntityField> businessEntityFieldMap = new HashMap<>();

    private Map<UUID, BusinessEntity> fieldToEntityMap = new HashMap<>();
    /**
     * Keyed by view field id; each set drops duplicates by equals, and addFieldValue never stores
     * null.
     */
    private Map<UUID, Set<Object>> distinctFieldValues = new ConcurrentHashMap<>();
    private Map<UUID, Set<Item>> parentToChildItemMap = new ConcurrentHashMap<>();
    private Collection<FilterOptionTask> fieldFilterOptionTasks = new ConcurrentLinkedQueue<>();
    private Map<UUID, String> customerDictionary = new ConcurrentHashMap<>();

    /**
     * Keys are the view field label, "_" and the string form of the aggregation type, such as
     * "Temp_AVG". Two view fields with the same label and aggregation share one counter.
     */
    private Map<String, AtomicLong> fieldKeyToItemsCnt = new ConcurrentHashMap<>();
    private Map<String, AtomicLong> fieldKeyToValuesCnt = new ConcurrentHashMap<>();

    private Map<UUID, StreamTelemetryStore> streamStoreMap = new ConcurrentHashMap<>();

    private Map<UUID, List<FieldValue>> timeEventFields = new ConcurrentHashMap<>();
    private Map<String, List<State>> computedStates = new ConcurrentHashMap<>();
    private Map<UUID, List<State>> statesByItem = new ConcurrentHashMap<>();

    private long maxRealTs;

    private AtomicLong processFieldMethodIdCounter = new AtomicLong(0);
    private PreloadedCache preloadedCache = new PreloadedCache();
    private List<ViewField> orderedFields;

    private RelationGraph relationGraph;
    private RowBuilder rowBuilder;
    private TenantId tenantId;
    private String jwtToken;
    private MeasurementReport measurementReport;
    private RequestStats stats;

    /**
     * When two entities list the same field id, the entity processed last wins in both field maps;
     * repeated entity ids likewise keep the last entity.
     */
    public ViewContext(List<BusinessEntity> allEntities, RelationGraph relationGraph, TenantId tenantId, String jwtToken) {
        for (BusinessEntity entity : allEntities) {
            businessEntityMap.put(entity.getId(), entity);
            for (BusinessEntityField field : entity.getFields()) {
                businessEntityFieldMap.put(field.getId(), field);
                fieldToEntityMap.put(field.getId(), entity);
            }
        }
        this.relationGraph = relationGraph;
        this.tenantId = tenantId;
        this.jwtToken = jwtToken;
    }

    public void addFieldValue(UUID viewFieldId, Object value) {
        if (value != null) {
            // computeIfAbsent on the concurrent map creates the set atomically, so two first
            // additions for the same field end up in one set and neither value is lost.
            Set<Object> values = distinctFieldValues.computeIfAbsent(viewFieldId, k -> ConcurrentHashMap.newKeySet());
            values.add(value);
        }
    }

    public StreamTelemetryStore getStreamStore(UUID beFieldId) {
        // One store per business entity field id, created on first request and shared by every
        // later caller for that id.
        return streamStoreMap.computeIfAbsent(beFieldId, k -> new StreamTelemetryStore());
    }

    public void addNoneAgrValue(UUID beFieldId, FieldValue fv) {
        List<FieldValue> valueStore = timeEventFields.computeIfAbsent(beFieldId, id -> new ArrayList<>());
        // The list is a plain ArrayList, so concurrent callers for the same field synchronize
        // on it; the size check caps each field at 1000 stored values, and later
        // values are silently dropped.
        synchronized (valueStore) {
            if (valueStore.size() < 1000) {
                valueStore.add(fv);
            }
        }
    }

    public void addState(State state, Item item) {
        // States are grouped by the string form of their value and capped at 1000 per group.
        List<State> stateStore = computedStates.computeIfAbsent(state.getValue().toString(), id -> new ArrayList<>());
        synchronized (stateStore) {
            if (stateStore.size() < 1000) {
                stateStore.add(state);
            }
        }
        // The per-item list has no cap, so it keeps every state even after its value group is
        // full.
        List<State> states = statesByItem.computeIfAbsent(item.getId(), id -> new ArrayList<>());
        synchronized (states) {
            states.add(state);
        }
    }

    public List<FieldFilterOption> getFieldFilterOptions() {
        List<FieldFilterOption> result = Lists.newArrayList();
        for (UUID viewFieldId : distinctFieldValues.keySet()) {
            // Values become strings before sorting, so the TreeSet orders them as text: 10 comes
            // before 9. Distinct values with equal strings, such as 1 and "1", collapse into one
            // option.
            Set<String> distinctOptions = new TreeSet<>(distinctFieldValues.get(viewFieldId).
                    stream().map(Object::toString).collect(Collectors.toSet()));
            result.add(new FieldFilterOption(viewFieldId, distinctOptions));
        }

        return result;
    }

    public Optional<UUID> findParentEntityId(ViewField viewField) {
        BusinessEntity businessEntity = businessEntityMap.get(viewField.getBusinessEntityId());
        RelationNode relationNode = relationGraph.getNodeById(businessEntity.getId());

        // The parent is the last node on this entity's shortest path in the relation graph; an
        // empty path means the entity has no parent, so the result is empty.
        if (relationNode.getShortestPath().isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(relationNode.getShortestPath().get(relationNode.getShortestPath().size() - 1).getEntityId());
    }

    public Optional<ViewField> findNearestParentField(UUID parentEntityId, ViewField childViewField) {
        ViewField nearest = null;
        // Scans up to and including the child, keeping the last parent-entity field seen. For
        // fields [P1, C, P2] with child C the result is P1. If the child is absent, the last
        // matching field in the whole list is returned.
        for (ViewField viewField : orderedFields) {
            if (viewField.getBusinessEntityId().equals(parentEntityId)) {
                nearest = viewField;
            }
            if (viewField.equals(childViewField)) {
                break;
            }
        }
        return Optional.ofNullable(nearest);
    }

    public void setFieldValuesCnt(ViewField viewField, int count) {
        String key = viewField.getLabel() + "_" + viewField.getAggregationType();
        // Adds to the running total rather than replacing it, so calls with 3 and then 4 leave 7.
        fieldKeyToValuesCnt.computeIfAbsent(key, k -> new AtomicLong()).addAndGet(count);
    }

    public void setFieldItemsCnt(ViewField viewField, int count) {
        String key = viewField.getLabel() + "_" + viewField.getAggregationType();
        fieldKeyToItemsCnt.computeIfAbsent(key, k -> new AtomicLong()).addAndGet(count);
    }

}
