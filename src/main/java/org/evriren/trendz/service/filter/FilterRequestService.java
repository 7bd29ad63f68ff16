/*
 * Computes the option lists shown by a view's runtime filters. processFilterRequest first rewrites
 * the view config in place so its x-axis holds only fields with an active runtime filter or the
 * filter being edited, empties the other axes, and blanks the edited filter's own values so they
 * do not narrow its options. The rewritten config is built by the view service under a timeout. On
 * success every option list is emptied and only the edited field's list is refilled from the
 * report rows. On timeout each x-axis field falls back to the options stored on its business
 * entity field.
 */
package org.evriren.trendz.service.filter;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.FieldQueryType;
import org.evriren.trendz.domain.definition.view.config.RuntimeFilterField;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.DataCell;
import org.evriren.trendz.domain.runtime.DataRow;
import org.evriren.trendz.domain.runtime.FieldFilterOption;
import org.evriren.trendz.domain.runtime.ViewReport;
import org.evriren.trendz.exception.BadConfiguredTaskException;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.service.definition.BusinessEntityService;
import org.evriren.trendz.service.view.ViewService;

@Service
public class FilterRequestService {

    private static final Logger log = LoggerFactory.getLogger(FilterRequestService.class);

    @Autowired
    private ViewService viewService;

    @Autowired
    private BusinessEntityService businessEntityService;

    /**
     * The annotation holds a literal rather than a property placeholder, so the timeout is 5000
     * ms.
     */
    @Value("5000")
    private long timeoutMs;

    /**
     * The given config is mutated and not restored, including on timeout or exception.
     */
    public ViewReport processFilterRequest(ViewConfig viewConfig, TenantId tenantId, String jwtToken) {
        log.info("The filter request processing is started.");
        long startTs = System.currentTimeMillis();
        removeAndReconfigureData(viewConfig);
        if (viewConfig.getAllFields().isEmpty()) {
            return new ViewReport();
        }
        try {
            // Read before the filter is blanked so postProcess still knows which field is being
            // edited.
            UUID selectedFilterViewFieldId = viewConfig.getSelectedFilterViewFieldId();
            if (selectedFilterViewFieldId != null) {
                removeSelectedFilterSelection(viewConfig);
            }
            ViewReport report = viewService.buildViewWithTimeout(viewConfig, tenantId, jwtToken, timeoutMs);
            postProcess(report, selectedFilterViewFieldId);
            return report;
        } catch (TimeoutException e) {
            // This is the reduced x-axis set by removeAndReconfigureData.
            List<ViewField> viewFields = viewConfig.getxAxis();
            List<FieldFilterOption> resultOptions = viewFields.stream()
                    .map(this::getDefaultFieldOptions)
                    .collect(Collectors.toList());
            return ViewReport.builder()
                    .filterOptions(resultOptions)
                    .build();
        } finally {
            long endTs = System.currentTimeMillis();
            log.info("The filter request processing is finished, time = {}", endTs - startTs);
        }
    }

    private void removeAndReconfigureData(ViewConfig viewConfig) {
        viewConfig.getCacheSettings().setUseReportCache(true);
        List<ViewField> allFields = viewConfig.getAllFields();
        // Every runtime filter must point at a view field in getAllFields, or getEntityFieldId is
        // called on null.
        Map<UUID, ViewField> idToFieldMap = allFields.stream().collect(Collectors.toMap(ViewField::getId, f -> f));
        Set<UUID> businessEntityFieldIds = new HashSet<>();
        // Example: filters on two view fields both bound to entity field E are rejected with
        // BadConfiguredTaskException.
        for (RuntimeFilterField filterField : viewConfig.getRuntimeFilters()) {
            UUID viewFieldId = filterField.getViewFieldId();
            UUID befId = idToFieldMap.get(viewFieldId).getEntityFieldId();
            if (businessEntityFieldIds.contains(befId)) {
                throw new BadConfiguredTaskException("You can not use more than one filter on same business entity field.");
            } else {
                businessEntityFieldIds.add(befId);
            }
        }
        // Two filters on one view field would share an entity field id and were already rejected
        // above, so this map has no duplicate keys.
        Map<UUID, RuntimeFilterField> filterFieldMap = viewConfig.getRuntimeFilters().stream()
                .collect(Collectors.toMap(RuntimeFilterField::getViewFieldId, f -> f));
        List<ViewField> filteringFields = allFields.stream()
                .filter(ViewField::isEnableRuntimeFilter)
                .filter(viewField -> {
                    RuntimeFilterField runtimeFilter = filterFieldMap.get(viewField.getId());
                    if (runtimeFilter == null) {
                        return false;
                    }
                    if (runtimeFilter.getViewFieldId().equals(viewConfig.getSelectedFilterViewFieldId())) {
                        return true;
                    }
                    return filteringAbsentFiltersPredicate(runtimeFilter);
                })
                .filter(field -> {
                    return field.isAlarmField()
                            || businessEntityService.findEntityFieldById(field.getEntityFieldId()).getQuery().getQueryType() != FieldQueryType.TELEMETRY;
                })
                .peek(field -> field.setHidden(false))
                .collect(Collectors.toList());
        viewConfig.setxAxis(filteringFields);
        viewConfig.setyAxis(Collections.emptyList());
        viewConfig.setSeries(Collections.emptyList());
        viewConfig.setHiddenFields(Collections.emptyList());
    }

    /**
     * True when the filter holds a value for its condition: a non-empty selection for ONE_OF, a
     * numeric parameter for comparisons, a string parameter for text matches. ANY never counts,
     * and unknown conditions throw TrendzInternalException.
     */
    private boolean filteringAbsentFiltersPredicate(RuntimeFilterField filterField) {
        switch (filterField.getCondition()) {
            case ONE_OF:
                return !filterField.getSelection().isEmpty();
            case LOWER:
            case LOWER_EQUALS:
            case BEFORE:
            case BEFORE_EQUALS:
            case GREATER:
            case GREATER_EQUALS:
            case AFTER:
            case AFTER_EQUALS:
                return filterField.getNumericParam() != null;
            case CONTAINS:
            case START_WITH:
            case END_WITH:
                return filterField.getStrParam() != null;
            case ANY:
                return false;
            default:
                throw new TrendzInternalException("Unsupported condition type: " + filterField.getCondition());
        }
    }

    /**
     * Only the edited field's filter is emptied, so its options are computed under the remaining
     * filters alone; its selection list must be mutable.
     */
    private void removeSelectedFilterSelection(ViewConfig viewConfig) {
        viewConfig.getRuntimeFilters().stream()
                .filter(runtimeFilterField -> runtimeFilterField.getViewFieldId().equals(viewConfig.getSelectedFilterViewFieldId()))
                .forEach(runtimeFilterField -> {
                    runtimeFilterField.getSelection().clear();
                    runtimeFilterField.setNumericParam(null);
                    runtimeFilterField.setStrParam(null);
                });
    }

    /**
     * Each report row adds one option, the toString of the edited field's cell data, in row order
     * with repeats kept. Every row needs a non-null cell with non-null data for that field. With a
     * null selected id no option matches and all lists end empty.
     */
    private void postProcess(ViewReport report, UUID selectedFilterViewFieldId) {
        for (FieldFilterOption option : report.getFilterOptions()) {
            option.getOptions().clear();
            if (option.getViewFieldId().equals(selectedFilterViewFieldId)) {
                for (DataRow row : report.getRows()) {
                    DataCell dataCell = row.findCellByFieldId(option.getViewFieldId());
                    option.getOptions().add(dataCell.getData().toString());
                }
            }
        }
    }

    /**
     * These options come from the stored entity field, not from any query result.
     */
    private FieldFilterOption getDefaultFieldOptions(ViewField viewField) {
        BusinessEntityField beField = businessEntityService.findEntityFieldById(viewField.getEntityFieldId());
        return FieldFilterOption.builder()
                .viewFieldId(viewField.getId())
                .options(beField.getOptions())
                .build();
    }
}
