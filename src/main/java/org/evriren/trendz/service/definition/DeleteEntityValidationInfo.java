/*
 * Result of a dependency check: a flag plus the names of the view configs and models that are
 * affected.
 */
package org.evriren.trendz.service.definition;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeleteEntityValidationInfo {

    private boolean depended;
    private List<String> dependedViewConfigNames;
    private List<String> dependedModelNames;

}
