package org.evriren.trendz.domain.script;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Values fed to a script under debug, keyed by the pattern the user wrote in the script.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScriptDebugInput {
    /**
     * Key: a pattern as written in the script; value: what the script gets for it.
     */
    private Map<Object, Object> data;
}
