/*
 * Holds one row of runtime table data: the entity's id and name plus its list of cells, each tied
 * to a view field by UUID. Rows can be duplicated and searched by field id.
 */
package org.evriren.trendz.domain.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.server.common.data.id.EntityId;

@Data
@NoArgsConstructor
public class DataRow {
    private EntityId entityId;
    private String entityName;
    private List<DataCell> cells = new ArrayList<>();

    /**
     * Builds new DataCell objects from each cell's field id and data into a fresh list, so adding
     * or removing cells on the copy leaves this row's list untouched.
     */
    public DataRow copy() {
        DataRow copy = new DataRow();
        copy.setEntityId(entityId);
        copy.setEntityName(entityName);
        for (DataCell cell : cells) {
            copy.getCells().add(new DataCell(cell.getViewFieldId(), cell.getData()));
        }
        return copy;
    }

    /**
     * Scans cells in list order and returns the first whose view field id matches, or null when
     * none does.
     */
    public DataCell findCellByFieldId(UUID id) {
        //TODO: optimize
        return cells.stream().filter( c -> c.getViewFieldId().equals(id)).findFirst().orElse(null);
    }
}
