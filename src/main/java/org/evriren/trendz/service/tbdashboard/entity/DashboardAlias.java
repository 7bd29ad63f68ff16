package org.evriren.trendz.service.tbdashboard.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

/**
 * An entity alias of a platform dashboard: its display name and its id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DashboardAlias {
    private String alias;
    private UUID id;
}
