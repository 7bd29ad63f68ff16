package org.evriren.trendz.domain.builder.view;

/**
 * Kind of view field a ViewFieldBuilder describes.
 */
public enum ViewFieldBuilderType {
    /**
     * A plain field; processViewField sets no extra flag for it.
     */
    ENTITY_FIELD,
    DATE_FIELD,
    CALCULATED_FIELD,
    STATE_FIELD
}
