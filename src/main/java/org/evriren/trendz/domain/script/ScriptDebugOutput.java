package org.evriren.trendz.domain.script;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a script under debug returned, and the lines it logged.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScriptDebugOutput {
    private Object result;
    /**
     * Lines the script logged while it ran, returned beside its result.
     */
    private List<String> logs;
}
