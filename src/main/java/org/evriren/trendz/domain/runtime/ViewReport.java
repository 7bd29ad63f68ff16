/*
 * Collects everything produced for a view in one object: data rows, time events, states, filter
 * options, a nullable maximum timestamp, and per-UUID script debug logs and data. Lombok supplies
 * builder, accessors and equality.
 */
package org.evriren.trendz.domain.runtime;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.trendz.service.script.state.State;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ViewReport {
    private List<DataRow> rows;
    private List<TimeEvent> timeEvents;
    private List<State> states;
    private List<FieldFilterOption> filterOptions;
    private Long maxRealTs;
    private Map<UUID, List<String>> scriptDebugLogs;
    private Map<UUID, Map<String, List<Object>>> scriptDebugData;
}
