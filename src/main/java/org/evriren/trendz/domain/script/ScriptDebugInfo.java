/*
 * Pairs a ViewField with a script's debug input and output, as a Lombok data class with a builder.
 */
package org.evriren.trendz.domain.script;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.trendz.domain.definition.view.config.ViewField;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ScriptDebugInfo {

    private ViewField viewField;

    private ScriptDebugInput input;
    private ScriptDebugOutput output;
}
