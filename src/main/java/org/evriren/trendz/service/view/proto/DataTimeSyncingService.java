/*
 * Passes field value lists through: process returns the same map it receives and does not read the
 * settings.
 */
package org.evriren.trendz.service.view.proto;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.runtime.FieldValue;

@Service
public class DataTimeSyncingService {
    private static final Logger log = LoggerFactory.getLogger(DataTimeSyncingService.class);

    /**
     * A null map comes back as null.
     */
    public Map<String, List<FieldValue>> process(
            Map<String, List<FieldValue>> fieldToValuesMap,
            DataTimeSyncingSettings settings) {
        return fieldToValuesMap;
    }
}
