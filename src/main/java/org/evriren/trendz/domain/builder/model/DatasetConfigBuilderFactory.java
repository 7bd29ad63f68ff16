/*
 * Turns a DatasetConfigBuilder into a DatasetConfig. Scalar settings are copied over, and each
 * field builder is converted by ViewFieldBuilderFactory in list order. Each filter builder is then
 * handed to the same factory together with the config's hidden-field and runtime-filter lists and
 * the builder's raw field builders.
 */
package org.evriren.trendz.domain.builder.model;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.domain.builder.view.ViewFieldBuilderFactory;
import org.evriren.trendz.ml.domain.DatasetConfig;

@Service
public class DatasetConfigBuilderFactory {

    private static final Logger log = LoggerFactory.getLogger(DatasetConfigBuilderFactory.class);

    @Autowired
    private ViewFieldBuilderFactory viewFieldBuilderFactory;

    public DatasetConfig buildDatasetConfig(DatasetConfigBuilder builder) {
        DatasetConfig datasetConfig = new DatasetConfig();
        // A null builder id gets a fresh id from TimeStampUUIDGenerator; a non-null id is kept as
        // given.
        datasetConfig.setId(builder.getId() != null ? builder.getId() : TimeStampUUIDGenerator.generateId());
        datasetConfig.setTenantId(builder.getTenantId());
        datasetConfig.setJwtToken(builder.getJwtToken());
        datasetConfig.setStartTs(builder.getStartTs());
        datasetConfig.setEndTs(builder.getEndTs());
        datasetConfig.setMaxPointsCount(builder.getMaxPointsCount());
        datasetConfig.setFields(builder.getBeFields().stream()
                .map(viewFieldBuilderFactory::processViewField)
                .collect(Collectors.toList()));

        // Both lists are created empty before the filter loop because every
        // processRuntimeFilterField call receives these same list objects.
        datasetConfig.setHiddenFields(new ArrayList<>());
        datasetConfig.setRuntimeFilters(new ArrayList<>());

        builder.getFilters().forEach(
                filterBuilder ->
                        viewFieldBuilderFactory.processRuntimeFilterField(datasetConfig.getHiddenFields(), datasetConfig.getRuntimeFilters(), filterBuilder, builder.getBeFields())
        );
        return datasetConfig;
    }
}
