/*
 * Holds one runtime filter on a view field: the available options, the selected values, the match
 * condition and its string or numeric parameter. It can be copied with its option and selection
 * sets duplicated.
 */
package org.evriren.trendz.domain.definition.view.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;

@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuntimeFilterField {
    private UUID viewFieldId;
    private String name;
    private Set<String> options;
    private Set<String> selection;
    private FilterCondition condition;
    private String strParam;
    private Double numericParam;
    private boolean hideInViewMode;


    public RuntimeFilterField(RuntimeFilterField that) {
        this.viewFieldId = that.viewFieldId;
        this.name = that.name;
        // New HashSets keep the copy's options and selection independent of the source's sets.
        this.options = new HashSet<>(that.options);
        this.selection = new HashSet<>(that.selection);
        this.condition = that.condition;
        this.strParam = that.strParam;
        this.numericParam = that.numericParam;
        this.hideInViewMode = that.hideInViewMode;
    }

    /**
     * JsonIgnore keeps this derived flag out of serialized JSON. The flag is true only for a
     * ONE_OF condition whose selection is null or empty, meaning nothing is selected.
     */
    @JsonIgnore
    public boolean isBlankFilter() {
        return FilterCondition.ONE_OF.equals(condition) && CollectionUtils.isEmpty(selection);
    }

}
