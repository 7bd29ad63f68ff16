/*
 * Mutable holder for a map of group key values by ViewField, a list of State objects and a current
 * Row. Lombok @Data generates accessors, equals, hashCode and toString over all three fields.
 */
package org.evriren.trendz.service.view.proto;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.service.script.state.State;

@Data
public class WindowedStreamStore {

    private static final Logger log = LoggerFactory.getLogger(WindowedStreamStore.class);

    /**
     * ConcurrentHashMap rejects null keys and values, so a null group value cannot be put here.
     */
    private Map<ViewField, Object> groupKeys = new ConcurrentHashMap<>();
    private List<State> currentStates = Lists.newArrayList();
    private Row currentRow;
}
