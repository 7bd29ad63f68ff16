package org.evriren.trendz.service.tbdashboard.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.UUID;

/**
 * A platform dashboard with the names of its states and its entity aliases.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DashboardData {
    private UUID id;
    private String name;
    /**
     * Either list stays null when the builder does not set it.
     */
    private List<String> states;
    private List<DashboardAlias> aliases;
}
