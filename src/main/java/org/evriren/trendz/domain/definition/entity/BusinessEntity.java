package org.evriren.trendz.domain.definition.entity;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.relation.Relation;

/**
 * A kind of platform entity with its fields and its relations to other business entities.
 */
@Data
@NoArgsConstructor
public class BusinessEntity {
    private UUID id;
    private String name;

    /**
     * JSON for query is always read as TbBusinessEntityQuery, since the interface alone cannot be
     * instantiated.
     */
    @JsonDeserialize(as = TbBusinessEntityQuery.class)
    private BusinessEntityQuery query;

    private List<BusinessEntityField> fields;
    private List<Relation> relations;
}
