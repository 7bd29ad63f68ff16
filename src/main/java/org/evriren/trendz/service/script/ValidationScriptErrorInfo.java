/*
 * Carries the result of validating a script: a failure flag, a message, and the line and column of
 * the error. Lombok generates the accessors, the constructors and the builder.
 */
package org.evriren.trendz.service.script;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ValidationScriptErrorInfo {
    private boolean failed;
    private String message;
    private int line;
    private int column;

    /**
     * Only the flag is set here, so message stays null and line and column stay 0.
     */
    public ValidationScriptErrorInfo(boolean failed) {
        this.failed = failed;
    }
}
