package org.evriren.trendz.service.script;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.service.definition.BusinessEntityService;

@Service
public class ScriptAdditionalService {

    private static final Logger log = LoggerFactory.getLogger(ScriptAdditionalService.class);

    private static final String patternOfDirtyKeysStr = "[\\s\\-]+";
    private static final Pattern patternOfDirtyKeys = Pattern.compile(patternOfDirtyKeysStr);
    private static final String dirtyKeysReplacement = "_";

    @Autowired
    private BusinessEntityService businessEntityService;

    /**
     * Builds two id lookups over every business entity of the tenant: entities by id, and all
     * their fields by field id. Both maps are keyed by id, so a repeated id keeps only the last
     * one put.
     */
    public Pair<Map<UUID, BusinessEntity>, Map<UUID, BusinessEntityField>> getTopologyMaps(TenantId tenantId) {
        Map<UUID, BusinessEntity> businessEntityMap = new HashMap<>();
        Map<UUID, BusinessEntityField> businessEntityFieldMap = new HashMap<>();
        List<BusinessEntity> allEntities = businessEntityService.getAllEntities(tenantId);
        for (BusinessEntity entity : allEntities) {
            businessEntityMap.put(entity.getId(), entity);
            for (BusinessEntityField field : entity.getFields()) {
                businessEntityFieldMap.put(field.getId(), field);
            }
        }
        return Pair.of(businessEntityMap, businessEntityFieldMap);
    }

    /** Form meaningful key representation (e.g. temperature in room instead of ffef00a8b6c9) */
    public Map<String, List<BusinessEntityField>> getFieldKeys(Map<UUID, BusinessEntity> businessEntityMap,
                                                                Map<UUID, BusinessEntityField> businessEntityFieldMap) {
        // A dotted key can map to several fields when two entities share a name and have fields
        // with the same name. The list keeps all of them so callers can detect that ambiguity.
        Map<String, List<BusinessEntityField>> keys = new HashMap<>();
        for (BusinessEntityField beField : businessEntityFieldMap.values()) {
            // Assumes every field's owning entity is in the map. A missing entity makes getName
            // throw a NullPointerException.
            BusinessEntity businessEntity = businessEntityMap.get(beField.getBusinessEntityId());
            String key = businessEntity.getName() + "." + beField.getName();

            keys.computeIfAbsent(key, i -> new ArrayList<>()).add(beField);
        }
        return keys;
    }


    /**
     * If I have a field name, which may contains dirty chars, that cannot be used in variable on the back-end side
     * I have to invent some unique alias that satisfies the restrictions, but as I want to keep usability, I want
     * to save at least close value to initial name. So, in this method will be created mapping, that associate
     * non-satisfied names with another simply made names, that got rid of dirty symbols - satisfied names.
     */
    public Map<String, String> defineClearKeys(Map<String, List<BusinessEntityField>> keyToEntityFieldsMap) {
        Map<String, String> keyToClearKeyMap = new HashMap<>();

        Set<String> uniqueClearKeys = new HashSet<>();

        for(Map.Entry<String, List<BusinessEntityField>> entry: keyToEntityFieldsMap.entrySet()) {
            String key = entry.getKey();

            /* Check if key contains dirty chars */
            boolean isKeyDirty = patternOfDirtyKeys.matcher(key).find();

            // Clean keys get no entry, so callers must fall back to the original key when the
            // lookup returns null.
            if(isKeyDirty) {
                // Each run of whitespace or hyphens becomes one underscore, e.g. "bath area.temp -
                // 1" gives "bath_area.temp_1".
                String clearKey = key.replaceAll(patternOfDirtyKeysStr, dirtyKeysReplacement);
                /* Check if the cleared key is already used as key or as another clear key */
                while( keyToEntityFieldsMap.containsKey(clearKey) || uniqueClearKeys.contains(clearKey) )
                    clearKey += "_";

                keyToClearKeyMap.put(key, clearKey);

                uniqueClearKeys.add(clearKey);
            }

        } // for(Map.Entry<String, List<BusinessEntityField>> entry: keyToEntityFieldsMap.entrySet())

        return keyToClearKeyMap;
    }


}
