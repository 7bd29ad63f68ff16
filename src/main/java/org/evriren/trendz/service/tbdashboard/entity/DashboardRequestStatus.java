package org.evriren.trendz.service.tbdashboard.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of a dashboard change, "OK" once the dashboard is saved.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DashboardRequestStatus {
    /**
     * A plain string, not an enum; compare with "OK" exactly.
     */
    private String status;
}
