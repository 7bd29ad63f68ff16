/*
 * The alarm attributes that a view field can select as the source of its values.
 */
package org.evriren.trendz.service.alarmfield;

public enum AlarmField {
    CUSTOMER,
    TYPE,
    CREATED_TIME,
    SEVERITY,
    STATUS,
    START_TIME,
    END_TIME,
    ACK_TIME,
    CLEAR_TIME
}
