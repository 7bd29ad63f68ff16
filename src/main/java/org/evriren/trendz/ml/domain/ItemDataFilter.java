/*
 * Mutable filter naming one item of a model's view field within a time window; Lombok still adds
 * setters, equals and toString alongside these explicit getters.
 */
package org.evriren.trendz.ml.domain;

import java.util.UUID;

import lombok.Data;

@Data
public class ItemDataFilter {
    private UUID modelId;
    private UUID viewFieldId;
    private String itemName;
    private long startTs;
    private long endTs;

    public UUID getModelId() {
        return modelId;
    }

    public UUID getViewFieldId() {
        return viewFieldId;
    }

    public String getItemName() {
        return itemName;
    }

    public long getStartTs() {
        return startTs;
    }

    public long getEndTs() {
        return endTs;
    }
}
