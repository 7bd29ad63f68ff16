/*
 * Names the three palette choices: default, TB selection, or custom.
 */
package org.evriren.trendz.domain.customize;

public enum PaletteSelection {

    DEFAULT,
    TB_SELECTION,
    CUSTOM

}
