/*
 * Summary of a saved view: owner and collection ids, folder path, name, chart type, timestamps and
 * the state of its cache and save tasks. It is built through Lombok's builder or constructors.
 */
package org.evriren.trendz.domain.definition.view.config;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.UUID;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ViewConfigLite {

    private UUID id;
    private UUID tenantId;
    private UUID customerId;
    private UUID collectionId;
    private String parentPath;
    private boolean favorite;

    private String name;
    private ViewType viewType;

    private long createdAt;
    private long updatedAt;

    private UUID cacheTaskId;
    private UUID saveTaskId;
    private ViewConfigTaskStatus taskStatus;
}
