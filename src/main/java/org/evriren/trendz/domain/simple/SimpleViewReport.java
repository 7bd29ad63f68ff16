/*
 * A data holder built by Lombok that pairs an ordered list of column labels with table rows, each
 * row being a map.
 */
package org.evriren.trendz.domain.simple;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SimpleViewReport {

    private List<String> columnLabels;
    private List<Map<String, Object>> dataTable;

}
