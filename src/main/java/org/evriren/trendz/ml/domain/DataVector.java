package org.evriren.trendz.ml.domain;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Data;

/**
 * One item's data set: a time-sorted series of points per view field id.
 */
@Data
public class DataVector {

    private UUID itemId;
    private String itemName;
    /**
     * One time-ordered list per view field id.
     */
    private Map<UUID, List<SimpleTsPoint>> points;

}
