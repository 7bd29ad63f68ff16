/*
 * Mutable Lombok data holder whose generated equals and hashCode compare all six fields.
 */
package org.evriren.trendz.service.tbdashboard.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DashboardWidgetCreationRequest {
    private String url;
    private UUID viewConfigId;
    private UUID dashboardId;
    private String state;
    /**
     * Holds a whole DashboardAlias object rather than just its UUID, unlike the other request
     * holders.
     */
    private DashboardAlias dashboardAlias;
    private String filterName;
}
