/*
 * Ways to fill empty ranges; STRING and BOOLEAN series accept only BLANK, LEFT and RIGHT.
 */
package org.evriren.trendz.service.view.proto;

public enum FillGapStrategy {

    BLANK,
    ZERO,
    MIN,
    MAX,
    AVG,
    LEFT,
    RIGHT,
    LINEAR

}
