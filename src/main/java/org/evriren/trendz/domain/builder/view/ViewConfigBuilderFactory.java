/*
 * Turns a ViewConfigBuilder into a ViewConfig. Identity, view type, cache settings and time-zone
 * data come from the builder, and a missing id or name is generated. Fixed chart defaults and a
 * parsed JSON settings block are then attached. The x-axis, y-axis and series fields are each
 * mapped through ViewFieldBuilderFactory, and each filter is processed against the combined list
 * of those fields. An optional row-click entity name is resolved to an id through
 * BusinessEntityService, scoped by the builder's tenant.
 */
package org.evriren.trendz.domain.builder.view;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.domain.definition.view.config.CacheSettings;
import org.evriren.trendz.domain.definition.view.config.DatePickerConfig;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.definition.view.config.ViewConfigDefinition;
import org.evriren.trendz.service.definition.BusinessEntityService;

@Slf4j
@Service
public class ViewConfigBuilderFactory {

    @Autowired
    private ViewFieldBuilderFactory viewFieldBuilderFactory;

    @Autowired
    private BusinessEntityService businessEntityService;

    public ViewConfig buildViewConfig(ViewConfigBuilder builder) {
        // One timestamp is read once and used for both createdAt and updatedAt, so a new config
        // always has them equal.
        long currentTime = System.currentTimeMillis();

        ViewConfig viewConfig = new ViewConfig();
        viewConfig.setId(builder.getId() != null ? builder.getId() : TimeStampUUIDGenerator.generateId());
        // The fallback name embeds the id, so the id must already be set on viewConfig when this
        // line runs.
        viewConfig.setName(builder.getName() != null ? builder.getName() : "Generated ViewConfig " + viewConfig.getId());
        // The view type is the only builder value that is required; a null type stops the build
        // with IllegalArgumentException before any field or filter processing or entity lookup
        // happens.
        if (builder.getViewType() == null) {
            throw new IllegalArgumentException("View Config Builder must has defined View Type");
        }
        viewConfig.setViewType(builder.getViewType());
        viewConfig.setCacheSettings(new CacheSettings(builder.getCacheSettings()));
        viewConfig.setConfigDefinition(getDefaultViewConfigDefinition());
        viewConfig.setCreatedAt(currentTime);
        viewConfig.setUpdatedAt(currentTime);
        viewConfig.setTzName(builder.getTzName());

        viewConfig.setDatePickerConfig(getDatePickerConfig(builder.getStartTs(), builder.getEndTs(),
                builder.getDatePickerRangeBy(), builder.getDatePickerRangeByAmount()));

        viewConfig.setSettings(getDefaultInterfaceSettings());

        // Set rowclick param
        if (builder.getRowClickEntityName() != null) {
            // The entity is looked up by name within the builder's tenant; when no row-click name
            // is given, rowClickEntityId is left unset.
            UUID businessEntityId = businessEntityService.findEntityIdByName(builder.getRowClickEntityName(),
                    builder.getTenantId());
            viewConfig.setRowClickEntityId(businessEntityId);
        }

        // Each of the three lists is mapped field by field and in its original order, so the x
        // axis, y axis and series keep the builder's ordering.
        viewConfig.setxAxis(builder.getBeFields_xAxis().stream()
                .map(viewFieldBuilderFactory::processViewField)
                .collect(Collectors.toList()));
        viewConfig.setyAxis(builder.getBeFields_yAxis().stream()
                .map(viewFieldBuilderFactory::processViewField)
                .collect(Collectors.toList()));
        viewConfig.setSeries(builder.getBeFields_Series().stream()
                .map(viewFieldBuilderFactory::processViewField)
                .collect(Collectors.toList()));

        // The x-axis, y-axis and series builders are combined in that order so that each filter
        // can be matched against every field the view uses.
        List<ViewFieldBuilder> allFields = new ArrayList<>();
        allFields.addAll(builder.getBeFields_xAxis());
        allFields.addAll(builder.getBeFields_yAxis());
        allFields.addAll(builder.getBeFields_Series());

        // Both lists must exist before the filters run, because processRuntimeFilterField receives
        // them through the getters and fills these same instances.
        viewConfig.setHiddenFields(new ArrayList<>());
        viewConfig.setRuntimeFilters(new ArrayList<>());
        builder.getFilters().forEach(filterBuilder -> viewFieldBuilderFactory.processRuntimeFilterField(
                viewConfig.getHiddenFields(),
                viewConfig.getRuntimeFilters(),
                filterBuilder,
                allFields)
        );

        return viewConfig;
    }

    private ViewConfigDefinition getDefaultViewConfigDefinition() {
        ViewConfigDefinition viewConfigDefinition = new ViewConfigDefinition();
        viewConfigDefinition.setShowXAxis(true);
        viewConfigDefinition.setShowYAxis(true);
        viewConfigDefinition.setShowSeries(true);
        viewConfigDefinition.setxAxisLabel("X axis");
        viewConfigDefinition.setyAxisLabel("Y axis");
        viewConfigDefinition.setSeriesLabel("Series");

        return viewConfigDefinition;
    }

    private DatePickerConfig getDatePickerConfig(long startTs, long endTs, DatePickerRange datePickerRangeBy,
                                                 int datePickerRangeByAmount) {
        DatePickerConfig config = new DatePickerConfig();
        config.setStartTs(startTs);
        config.setEndTs(endTs);
        // The range is stored as the enum's text, and a null range stays null; selectedType is
        // always reset to null.
        config.setRangeBy(datePickerRangeBy == null ? null : datePickerRangeBy.toString());
        config.setRangeByAmount(datePickerRangeByAmount);
        config.setSelectedType(null);

        return config;
    }

    private JsonNode getDefaultInterfaceSettings() {
        String value = "{\"hideFilterInView\":false,\"hideDatePickerInView\":false,\"heatMapByOptionInView\":false," +
                "\"hideComparisonInView\":false,\"heatShowLabels\":true,\"missedGraphEntities\":[]," +
                "\"barHorizontal\":false,\"barStacked\":false,\"barStachedFull\":false," +
                "\"barShowLabels\":false,\"annotations\":[],\"decimalPointMap\":{},\"paletteColorMap\":{}," +
                "\"legendDisabled\":false,\"legendPosition\":\"right\",\"legendAllignment\":\"left\"," +
                "\"strokeCurve\":\"smooth\",\"strokeDashed\":false,\"hideXAxisLabel\":false,\"xAxisPosition\":\"bottom\"," +
                "\"tableShowTotal\":false,\"tableAutofit\":\"Fit Headers\",\"showExport\":false,\"paletteColors\":" +
                "[\"#008FFB\",\"#00E396\",\"#FEB019\",\"#FF4560\",\"#775DD0\",\"#3F51B5\",\"#4CAF50\",\"#D4526E\"," +
                "\"#546E7A\",\"#81D4FA\"],\"paletteColorsHeatmap\":[\"#feedde\",\"#fdbe85\",\"#fd8d3c\",\"#e6550d\"," +
                "\"#a63603\"],\"bgColor\":\"transparent\",\"textColor\":\"black\",\"useSingleAxis\":false}";

        // The JSON is parsed on every call with a fresh ObjectMapper; if parsing fails, a warning
        // is logged and null is returned, so the view gets null settings instead of a failed
        // build.
        try {
            return new ObjectMapper().readTree(value);
        } catch (IOException e) {
            log.warn("Error during deserializing JSON interface settings of view config", e);
        }

        return null;
    }
}
