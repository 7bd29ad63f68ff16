/*
 * Paging, text search and sort order of one entity data query request.
 */
package org.evriren.trendz.service.provider.tb3.tb31filter.query;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class EntityDataPageLink {

    private int pageSize;
    private int page;
    private String textSearch;
    private EntityDataSortOrder sortOrder;

    /**
     * Only the page number changes. For example, page 2 of size 100 leads to page 3 of size 100.
     */
    public EntityDataPageLink nextPageLink() {
        return new EntityDataPageLink(pageSize, page + 1, textSearch, sortOrder);
    }
}
