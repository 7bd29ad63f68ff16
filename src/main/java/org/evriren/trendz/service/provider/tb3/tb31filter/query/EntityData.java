package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.server.common.data.id.EntityId;

/**
 * One entity of an entity data query answer: its id and the requested values by key type and key
 * name, e.g. {"ENTITY_FIELD": {"name": {"ts": 0, "value": "Boiler 1"}}}.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class EntityData {
    private EntityId entityId;
    /**
     * Outer keys are matched by EntityKeyType constant name, e.g. "ENTITY_FIELD"; inner keys are
     * the key names asked for.
     */
    private Map<EntityKeyType, Map<String, TsValue>> latest;
}
