/*
 * A Lombok data holder that identifies a view config by UUID, with a start and end of range and
 * lists of filter values keyed by name.
 */
package org.evriren.trendz.domain.simple;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;
import java.util.UUID;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ViewConfigReference {

    private UUID viewConfigId;
    /**
     * These are boxed Longs, so either bound may be null.
     */
    private Long rangeStartTs;
    private Long rangeEndTs;
    private Map<String, List<String>> filters;

}
