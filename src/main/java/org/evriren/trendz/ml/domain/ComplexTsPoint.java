/*
 * Lombok data pairing a timestamp with values keyed by UUID. The no-args constructor starts with
 * an empty HashMap.
 */
package org.evriren.trendz.ml.domain;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ComplexTsPoint {

    private long ts;
    private Map<UUID, Double> values = new HashMap<>();

}
