package org.evriren.trendz.domain.runtime;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import org.evriren.server.common.data.Device;

/**
 * A platform device together with the attributes read with it.
 */
@Getter
@Setter
public class EnhancedDevice extends Device {
    /**
     * String values under string keys; null until set.
     */
    private Map<String, String> attributes;
}
