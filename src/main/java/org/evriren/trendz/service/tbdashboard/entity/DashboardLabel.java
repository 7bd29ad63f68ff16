/*
 * Id and name of a platform dashboard, without the states and aliases that DashboardData holds.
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
public class DashboardLabel {
    private UUID id;
    private String name;
}
