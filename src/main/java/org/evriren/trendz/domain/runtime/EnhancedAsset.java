package org.evriren.trendz.domain.runtime;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import org.evriren.server.common.data.asset.Asset;

/**
 * A platform asset together with the attributes read with it.
 */
@Getter
@Setter
public class EnhancedAsset extends Asset {
    /**
     * String values under string keys; null until set.
     */
    private Map<String, String> attributes;
}
