package org.evriren.trendz.service.tbwidget.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

/**
 * A platform widget bundle; resourceUrl is the resource its Trendz widgets load, when known.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WidgetBundleLabel {
    private UUID id;
    private String name;
    private String alias;
    /**
     * Primitive, so 0 when the builder does not set it.
     */
    private long createdTime;
    /**
     * Null unless the builder sets it.
     */
    private String resourceUrl;
}
