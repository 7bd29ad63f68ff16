package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import lombok.Data;

/**
 * Devices of one device type whose name starts with deviceNameFilter.
 */
@Data
public class DeviceTypeFilter implements EntityFilter {

    private String deviceType;
    private String deviceNameFilter;

    @Override
    public EntityFilterType getType() {
        // Written in JSON as "deviceType", from EntityFilter's subtype names.
        return EntityFilterType.DEVICE_TYPE;
    }

}
