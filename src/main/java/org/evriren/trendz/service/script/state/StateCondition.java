/*
 * Carries a condition expression, its parameter names with a same-index array of their types, and
 * the name given to states where it holds.
 */
package org.evriren.trendz.service.script.state;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@ToString
@AllArgsConstructor
public class StateCondition {
    private String expression;
    private String[] parameterNames;
    private Class<?>[] parameterTypes;
    private String stateName;
}
