/*
 * Merges a newly discovered set of business entities into an existing one, matching entities and
 * fields by equal query objects. merge walks the new topology, folds each matched new entity's
 * relations and unseen fields into its old counterpart, and records a new-to-old id mapping;
 * unmatched new entities and untouched old entities are appended as they are. Relation targets are
 * then rewritten through that mapping and deduplicated, and relations whose target is not in the
 * merged list are dropped. Old entities are changed in place and returned inside the result.
 */
package org.evriren.trendz.service.definition;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.relation.Relation;

@Component
public class TopologyMergeService {
    private static final Logger log = LoggerFactory.getLogger(TopologyMergeService.class);

    /**
     * Result order is matched or unmatched new entities in new-topology order, then the old
     * entities no new entity matched. Example: old {A}, new {A2, B} where A2 has A's query gives
     * [A with A2 merged in, B].
     */
    public List<BusinessEntity> merge(Collection<BusinessEntity> oldTopology, Collection<BusinessEntity> newTopology) {
        Map<UUID, UUID> newToOldEntityIdMap = new HashMap<>();
        Set<UUID> oldRepeatedEntityIds = new HashSet<>();
        List<BusinessEntity> mergedList = new ArrayList<>();
        for (BusinessEntity newEntity : newTopology) {
            BusinessEntity oldEntity = findOldEntity(newEntity, oldTopology);
            if (oldEntity != null) {
                BusinessEntity mergedEntity = mergeEntity(newEntity, oldEntity);
                // Several new entities can match one old entity; the set admits that old entity to
                // the list once, but mergeEntity still runs for each match, so all their relations
                // and fields accumulate on it.
                if (oldRepeatedEntityIds.add(oldEntity.getId())) {
                    mergedList.add(mergedEntity);
                }
                // Recorded even for repeated matches, so relations pointing at any of the matching
                // new ids are redirected to the surviving old id.
                newToOldEntityIdMap.put(newEntity.getId(), oldEntity.getId());
                continue;
            }
            mergedList.add(newEntity);
        }
        // Old entities already added as merge targets are skipped so they appear once.
        for (BusinessEntity oldEntity : oldTopology) {
            if (oldRepeatedEntityIds.contains(oldEntity.getId())) {
                continue;
            }
            mergedList.add(oldEntity);
        }
        // Ids must be remapped first; otherwise a relation to a matched new entity's id would look
        // dangling, because that id is not in the merged list, and would be removed.
        updateRelationIds(mergedList, newToOldEntityIdMap);
        clearRemovedRelations(mergedList);
        return mergedList;
    }

    /**
     * Collectors.toMap throws IllegalStateException if two entities in the list share an id.
     */
    private void clearRemovedRelations(List<BusinessEntity> entities) {
        Map<UUID, BusinessEntity> entityMap = entities.stream()
                .collect(Collectors.toMap(BusinessEntity::getId, e -> e));
        for (BusinessEntity entity : entities) {
            if (CollectionUtils.isNotEmpty(entity.getRelations())) {
                // Iterator.remove lets the list shrink during traversal; the list from
                // getRelations must support removal.
                Iterator<Relation> iterator = entity.getRelations().iterator();
                while (iterator.hasNext()) {
                    Relation rel = iterator.next();
                    if (!entityMap.containsKey(rel.getRelatedEntityId())) {
                        log.warn("Removed relation {} for {}", rel, entity.getName());
                        iterator.remove();
                    }
                }
            }
        }
    }

    private BusinessEntity mergeEntity(BusinessEntity newEntity, BusinessEntity oldEntity) {
        mergeRelations(newEntity, oldEntity);
        return mergeFields(newEntity, oldEntity);
    }

    /**
     * Union deduplicated by Relation's equals and hashCode; the HashSet does not keep the original
     * order. A null list counts as empty, and the old entity always ends with a non-null list.
     */
    private BusinessEntity mergeRelations(BusinessEntity newEntity, BusinessEntity oldEntity) {
        Set<Relation> relations = Sets.newHashSet();
        if (oldEntity.getRelations() != null) {
            relations.addAll(oldEntity.getRelations());
        }
        if (newEntity.getRelations() != null) {
            relations.addAll(newEntity.getRelations());
        }
        oldEntity.setRelations(new ArrayList<>(relations));
        return oldEntity;
    }

    /**
     * Matched new fields are discarded, so existing old fields keep their settings; unmatched ones
     * move to the old entity. Both field lists must be non-null and the old one mutable.
     */
    private BusinessEntity mergeFields(BusinessEntity newEntity, BusinessEntity oldEntity) {
        for (BusinessEntityField newEntityField : newEntity.getFields()) {
            BusinessEntityField oldField = findOldField(newEntityField, oldEntity.getFields());
            if (oldField == null) {
                newEntityField.setBusinessEntityId(oldEntity.getId());
                oldEntity.getFields().add(newEntityField);
            }
        }
        return oldEntity;
    }

    /**
     * Returns the first old entity with an equal query; a new entity with a null query never
     * matches and is kept as new.
     */
    private BusinessEntity findOldEntity(BusinessEntity newEntity, Collection<BusinessEntity> oldTopo) {

        if (newEntity.getQuery() != null) {
            for (BusinessEntity oldEntity : oldTopo) {
                if (newEntity.getQuery().equals(oldEntity.getQuery())) {
                    return oldEntity;
                }
            }
        }

        return null;
    }

    private BusinessEntityField findOldField(BusinessEntityField newField, Collection<BusinessEntityField> oldFields) {

        if (newField.getQuery() != null) {
            for (BusinessEntityField oldField : oldFields) {
                if (newField.getQuery().equals(oldField.getQuery())) {
                    return oldField;
                }
            }
        }

        return null;
    }

    private void updateRelationIds(Collection<BusinessEntity> merged, Map<UUID, UUID> newToOldEntityId) {
        for (BusinessEntity entity : merged) {
            if (entity.getRelations() != null) {
                for (Relation relation : entity.getRelations()) {
                    if (newToOldEntityId.containsKey(relation.getRelatedEntityId())) {
                        relation.setRelatedEntityId(newToOldEntityId.get(relation.getRelatedEntityId()));
                    }
                }
                // After remapping, two relations may become equal, for example one already
                // pointing at old id X and another at a new id mapped to X; distinct collapses
                // them.
                entity.setRelations(entity.getRelations().stream().distinct().collect(Collectors.toList()));
            }
        }
    }
}
