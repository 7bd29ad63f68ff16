/*
 * Lombok-generated data holder pairing an expression and its parameter names and types with a
 * state name.
 */
package org.evriren.trendz.service.state;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class StateCondition {

    String expression;
    String[] parameterNames;
    Class[] parameterTypes;
    String stateName;
}
