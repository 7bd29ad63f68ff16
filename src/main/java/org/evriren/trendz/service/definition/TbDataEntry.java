/*
 * A timestamp with a map of named values; Lombok generates accessors, equals, a builder and both
 * constructors.
 */
package org.evriren.trendz.service.definition;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TbDataEntry {
    private long ts;
    private Map<String, Object> values;
}
