/*
 * Lists the three kinds of business entity: asset, device and customer.
 */
package org.evriren.trendz.domain.definition.entity;

public enum BusinessEntityType {
    ASSET,
    DEVICE,
    CUSTOMER
}
