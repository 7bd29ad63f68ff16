/*
 * Kinds of model returned by Model.getType(); CLUSTERING is the single constant.
 */
package org.evriren.trendz.ml.domain;

public enum ModelType {
    CLUSTERING;
}
