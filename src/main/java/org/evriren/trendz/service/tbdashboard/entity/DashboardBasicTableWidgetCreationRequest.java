/*
 * Mutable Lombok data holder for two UUIDs and a state string; the builder or no-arg constructor
 * leaves any unset field null.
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
public class DashboardBasicTableWidgetCreationRequest {
    private UUID dashboardId;
    private UUID entityAliasId;
    private String state;
}
