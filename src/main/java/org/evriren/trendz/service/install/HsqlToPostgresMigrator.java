/*
 * Reads business entities and view configurations from an HSQLDB database over plain JDBC and
 * returns them together as an HsqlMigrationData. getMigrationData opens one connection, runs two
 * full-table selects in turn, and hands each result set to a private parser. Each parser turns a
 * row's json_value column into a domain object and wraps it in a DTO tagged with the row's
 * tenant_id. While view configs are parsed, every view field gets a newly generated id. The
 * config's runtime filters, stored as a JSON string, are rewritten so that filters pointing at a
 * field's old id point at its new one.
 */
package org.evriren.trendz.service.install;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.TenantId;
import org.evriren.trendz.dao.sql.BusinessEntityDto;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.dao.sql.ViewConfigDto;
import org.evriren.trendz.dao.sql.ViewFieldDto;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.view.config.RuntimeFilterField;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;

@Service
public class HsqlToPostgresMigrator {

    private static final Logger log = LoggerFactory.getLogger(HsqlToPostgresMigrator.class);

    /**
     * When the property is not set, this defaults to a local HSQLDB file database.
     */
    @Value("${hsql.datasource.url:jdbc:hsqldb:file:/usr/share/trendz/data/sql/trendzDB}")
    private String dbUrl;

    @Value("${hsql.datasource.username:sa}")
    private String dbUserName;

    @Value("${hsql.datasource.password:}")
    private String dbPassword;

    /**
     * One static mapper is shared by every call and is used both to read row JSON and to write
     * rewritten filter lists back to JSON.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The connection is closed by try-with-resources whether loading succeeds or fails. Any
     * exception, including a JSON or UUID parse error in a single row, is logged and rethrown as
     * IllegalStateException, so the caller gets either both complete lists or nothing.
     */
    public HsqlMigrationData getMigrationData() {
        try (Connection connection = DriverManager.getConnection(dbUrl, dbUserName, dbPassword)) {

            ResultSet resultSet = connection.createStatement().executeQuery("select * from public.business_entity");
            List<BusinessEntityDto> businessEntities = getBusinessEntities(resultSet);


            ResultSet resultViewConfigSet = connection.createStatement().executeQuery("select * from public.view_config");
            List<ViewConfigDto> viewConfigs = getViewConfigs(resultViewConfigSet);

            return new HsqlMigrationData(businessEntities, viewConfigs);
        } catch (Exception e) {
            log.error("Error during loading data from HSQLDB!", e);
            throw new IllegalStateException("Error during loading data from HSQLDB!", e);
        }
    }

    /**
     * An empty table yields an empty list. A tenant_id that is null or not a UUID string makes
     * UUID.fromString throw, which aborts the whole load.
     */
    private List<BusinessEntityDto> getBusinessEntities(ResultSet resultSet) throws SQLException, IOException {
        List<BusinessEntityDto> result = new ArrayList<>();
        while (resultSet.next()) {
            BusinessEntity businessEntity =
                    objectMapper.readValue(resultSet.getString("json_value"), BusinessEntity.class);
            BusinessEntityDto businessEntityDto =
                    BusinessEntityDto.from(new TenantId(UUID.fromString(resultSet.getString("tenant_id"))), businessEntity);
            result.add(businessEntityDto);
        }

        return result;
    }

    /**
     * Rows are parsed like business entities. Field ids are then replaced, and the runtime filters
     * are kept consistent with the new ids.
     */
    private List<ViewConfigDto> getViewConfigs(ResultSet resultSet) throws SQLException, IOException {
        List<ViewConfigDto> result = new ArrayList<>();
        while (resultSet.next()) {
            ViewConfig viewConfig = objectMapper.readValue(resultSet.getString("json_value"), ViewConfig.class);
            ViewConfigDto viewConfigDto = ViewConfigDto
                    .from(new TenantId(UUID.fromString(resultSet.getString("tenant_id"))), viewConfig);
            
            // Each field gets a fresh id; runtime filters pointing at the old id are updated to the new one
            for (ViewFieldDto viewFieldDto : viewConfigDto.getAllFields()) {
                UUID oldId = viewFieldDto.getId();
                UUID newId = TimeStampUUIDGenerator.generateId();
                viewFieldDto.setId(newId);

                // The filter JSON is parsed again for every field, so rewrites stored by earlier
                // iterations carry forward. Example: with fields A and B and filters on both, the
                // first pass rewrites A's filter and saves the JSON; the second pass reads that
                // JSON and rewrites B's filter.
                List<RuntimeFilterField> filters = viewConfigDto.getRuntimeFilters() != null ?
                        objectMapper.readValue(viewConfigDto.getRuntimeFilters(), new TypeReference<List<RuntimeFilterField>>() {
                        }) : null;

                if (filters != null) {
                    for (RuntimeFilterField filter : filters) {
                        // Every filter referencing the old id is updated; a filter with a null view
                        // field id throws here.
                        if (filter.getViewFieldId().equals(oldId)) {
                            filter.setViewFieldId(newId);
                        }
                    }
                    // The list is serialized back into the DTO so the next field's pass sees this
                    // field's new id.
                    String filtersDto = objectMapper.writeValueAsString(filters);
                    viewConfigDto.setRuntimeFilters(filtersDto);
                }
            }

            result.add(viewConfigDto);
        }

        return result;
    }
}
