/*
 * Adapts view configs for the simplified API and flattens their reports. getViewConfigByReference
 * loads a config by ID for the caller and checks the reference against it. It then overwrites the
 * config's date range and runtime filter choices from the reference. getSimplifiedViewReport turns
 * report rows of cells keyed by field ID into maps keyed by field label. Every invalid reference
 * is reported as IllegalArgumentException.
 */
package org.evriren.trendz.service.simple;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.domain.definition.view.config.RuntimeFilterField;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.DataCell;
import org.evriren.trendz.domain.runtime.DataRow;
import org.evriren.trendz.domain.runtime.ViewReport;
import org.evriren.trendz.domain.simple.SimpleViewReport;
import org.evriren.trendz.domain.simple.ViewConfigReference;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.ViewConfigService;

@Service
public class SimpleDataService {

    private static final Logger log = LoggerFactory.getLogger(SimpleDataService.class);

    @Autowired
    private ViewConfigService viewConfigService;

    public ViewConfig getViewConfigByReference(ViewConfigReference reference, JwtSecurityUser securityUser, String jwtToken) {
        ViewConfig viewConfig = viewConfigService.findConfigById(jwtToken, securityUser, reference.getViewConfigId())
                .orElseThrow(() -> new IllegalArgumentException("Invalid reference: View Config is not found by given ID: " + reference.getViewConfigId()));

        // XOR is true when exactly one bound is null: a start with no end fails here, while both
        // null keeps the config's own date picker settings.
        boolean oneOfDateRangeFieldsAbsent = (reference.getRangeStartTs() == null) ^ (reference.getRangeEndTs() == null);
        if (oneOfDateRangeFieldsAbsent) {
            throw new IllegalArgumentException("Invalid reference: 'rangeStartTs' and 'rangeEndTs' must be present or absent together.");
        }
        if (reference.getRangeStartTs() != null && reference.getRangeEndTs() != null) {
            viewConfig.getDatePickerConfig().setSelectedType(null);
            viewConfig.getDatePickerConfig().setStartTs(reference.getRangeStartTs());
            viewConfig.getDatePickerConfig().setEndTs(reference.getRangeEndTs());
        }

        Set<String> configFilterSet = viewConfig.getRuntimeFilters().stream().map(RuntimeFilterField::getName).collect(Collectors.toSet());
        Set<String> referenceFilterSet = reference.getFilters() != null ? reference.getFilters().keySet() : Collections.emptySet();
        // The reference must name exactly the config's runtime filters. A config with filters
        // {region, status} rejects a reference giving only region, one adding an extra name, or
        // one giving none. A config without runtime filters accepts a null or empty map.
        if (!configFilterSet.equals(referenceFilterSet)) {
            throw new IllegalArgumentException("Invalid reference: filter fields of reference do not correspond to view config filters.");
        }
        if (reference.getFilters() != null) {
            Map<String, RuntimeFilterField> labelToFilter = new HashMap<>();
            viewConfig.getRuntimeFilters().forEach(filter -> {
                labelToFilter.put(filter.getName(), filter);
            });
            // Every label has a matching filter because the name sets matched above. Duplicate
            // values in the reference collapse into one set, and that same set instance becomes
            // both selection and options.
            reference.getFilters().keySet().forEach(label -> {
                RuntimeFilterField filter = labelToFilter.get(label);
                Set<String> selectedItemNames = Sets.newHashSet(reference.getFilters().get(label));
                filter.setSelection(selectedItemNames);
                filter.setOptions(selectedItemNames);
            });
        }
        return viewConfig;
    }

    public SimpleViewReport getSimplifiedViewReport(ViewConfig viewConfig, ViewReport viewReport) {
        // The y-axis and series fields are appended to the list object returned by getxAxis, which
        // then holds all three groups.
        List<ViewField> allNotHiddenFields = viewConfig.getxAxis();
        allNotHiddenFields.addAll(viewConfig.getyAxis());
        allNotHiddenFields.addAll(viewConfig.getSeries());

        Map<UUID, String> idToFieldLabel = new HashMap<>();
        // Fields sharing an ID keep the label of the last one added.
        allNotHiddenFields.forEach(field -> idToFieldLabel.put(field.getId(), field.getLabel()));

        List<Map<String, Object>> dataTable = new ArrayList<>();
        for (DataRow row : viewReport.getRows()) {
            Map<String, Object> simpleRow = new HashMap<>();
            for (DataCell cell : row.getCells()) {
                // A cell whose field ID is not among these fields is stored under a null key;
                // cells of two fields with the same label share one key, and the later cell wins.
                String key = idToFieldLabel.get(cell.getViewFieldId());
                Object value = cell.getData();
                simpleRow.put(key, value);
            }
            dataTable.add(simpleRow);
        }
        // Column labels come from the map's values, so they follow HashMap iteration order rather
        // than axis order, and a label used by two field IDs appears twice.
        return SimpleViewReport.builder()
                .columnLabels(Lists.newArrayList(idToFieldLabel.values()))
                .dataTable(dataTable)
                .build();
    }
}
