package org.evriren.trendz.service.provider.ws.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.trendz.service.provider.tb3.PageData;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityData;

/**
 * The platform's websocket answer to an entity data command: the command id and the page of
 * entities.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class EntityDataUpdate {
    private int cmdId;
    /**
     * Read through PageData's constructor; when the update has no data field this stays null.
     */
    private PageData<EntityData> data;
}
