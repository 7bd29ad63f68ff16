/*
 * Mutable Lombok data holder for two UUIDs and a name; the all-args constructor takes parameters
 * in field declaration order.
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
public class DashboardAliasCreateRequest {
    private UUID dashboardId;
    private String entityName;
    private UUID entityId;
}
