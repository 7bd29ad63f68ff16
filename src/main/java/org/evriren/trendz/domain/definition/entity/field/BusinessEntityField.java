package org.evriren.trendz.domain.definition.entity.field;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BusinessEntityField {
    private UUID id;
    private UUID businessEntityId;
    private String name;
    private FieldType type;

    /**
     * JSON for query is always read as TbBusinessEntityFieldQuery.
     */
    @JsonDeserialize(as = TbBusinessEntityFieldQuery.class)
    private BusinessEntityFieldQuery query;

    /**
     * Known values of the field, offered as filter options.
     */
    private Set<String> options;

    /**
     * True for fields whose values come with timestamps, that is time series.
     */
    public boolean hasTime() {
        // Any query type other than TELEMETRY, or no query at all, gives false.
        return query != null && query.getQueryType() == FieldQueryType.TELEMETRY;
    }
}
