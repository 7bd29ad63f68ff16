/*
 * Loads every stored point belonging to a set of cached telemetry ids with plain SQL through the
 * named-parameter JDBC template. The ids go out in fixed-size chunks, one query per chunk, and
 * each row is mapped straight into a CachedTelemetryPointDto. Results from all chunks are
 * concatenated in chunk order, without sorting by timestamp.
 */
package org.evriren.trendz.dao.cache;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.stereotype.Component;

import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

@Component
public class CachedTelemetryPointNativeRepository {

    private static final Logger log = LoggerFactory.getLogger(CachedTelemetryPointNativeRepository.class);

    @Autowired
    private NamedParameterJdbcTemplate namedJdbcTemplate;

    private final Scheduler scheduler = Schedulers.newParallel("cached-telemetry-native-repository-pool", 20);

    public List<CachedTelemetryPointDto> findAllByCachedTelemetryIds(Set<UUID> cachedTelemetryIds) {
        long startTs = System.currentTimeMillis();
        // Chunks of 50 keep each IN list small; for example, 120 ids become chunks of 50, 50 and
        // 20, so three queries run. An empty set yields no chunks, no queries and an empty result.
        final List<List<UUID>> partition = Lists.partition(new ArrayList<>(cachedTelemetryIds), 50);

        final List<CachedTelemetryPointDto> result = partition
                .stream()
                .map(idList -> {
                    // The list bound to "ids" is expanded by the template into one placeholder per
                    // element of the IN clause.
                    SqlParameterSource queryParameters = new MapSqlParameterSource("ids", idList);
                    return namedJdbcTemplate
                            .query(
                                    "SELECT * FROM cached_telemetry_point WHERE cached_telemetry_id in (:ids)",
                                    queryParameters,
                                    (resultSet, rowNumber) ->
                                            CachedTelemetryPointDto.builder()
                                                    .ts(resultSet.getLong("ts"))
                                                    .cachedTelemetryId(UUID.fromString(resultSet.getString("cached_telemetry_id")))
                                                    .numericValue(resultSet.getObject("numeric_value", Double.class))
                                                    .stringValue(resultSet.getString("string_value"))
                                                    .booleanValue(resultSet.getObject("boolean_value", Boolean.class))
                                                    .build()
                            );
                })
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        long endTs = System.currentTimeMillis();
        // Elapsed milliseconds and row count cover all chunk queries together.
        log.debug("The points were loaded, time {}, count {}", (endTs - startTs), result.size());

        return result;
    }

}
