/*
 * Declares a reactive lookup that combines named streams of field values with a state condition to
 * produce a stream of states.
 */
package org.evriren.trendz.service.state;

import java.util.Map;

import org.evriren.trendz.domain.runtime.FieldValue;

import reactor.core.publisher.Flux;

public interface StateConditionService {

    Flux<State> getStatesByCondition(Map<String, Flux<FieldValue>> fieldValues, StateCondition stateCondition);
}
