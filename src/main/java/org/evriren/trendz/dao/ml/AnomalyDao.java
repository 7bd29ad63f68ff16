/*
 * Stores and reads anomalies together with their scored points, which live in a separate table
 * keyed by anomaly id. Reads query the anomalies first, then fetch all of their points in one
 * query and group them per anomaly. Writes assign fresh ids, save the anomalies, then save point
 * rows that reference them. Deletes look up anomaly ids first so that points go before the
 * anomalies that own them. The class-level @Transactional runs each public method in one
 * transaction when it is called through the Spring proxy, so a runtime failure in a later step
 * also undoes the earlier one.
 */
package org.evriren.trendz.dao.ml;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.trendz.dao.sql.AnomalyDto;
import org.evriren.trendz.dao.sql.ScoredPointAnomalyDto;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.ml.anomaly.AnomalyFilter;
import org.evriren.trendz.ml.domain.Anomaly;

@Component
@Transactional
public class AnomalyDao {

    private static final Logger log = LoggerFactory.getLogger(AnomalyDao.class);

    @Autowired
    private AnomalyRepository anomalyRepository;
    @Autowired
    private ScoredPointAnomalyRepository scoredPointAnomalyRepository;

    /**
     * Find anomalies.
     *
     * @param filter Filter.
     * @return List of anomalies.
     */
    public List<Anomaly> find(AnomalyFilter filter) {
        log.debug("Find anomalies by filter {}", filter);
        long startTime = System.currentTimeMillis();

        // A null filter field switches off its condition in the repository query, so a filter with
        // every field null returns every anomaly. The rows come back without points, which are
        // attached afterward.
        List<Anomaly> anomalies = anomalyRepository.find(
                filter.getItemIds(),
                filter.getModelIds(),
                filter.getTaskIds(),
                filter.getStartTs(),
                filter.getEndTs(),
                filter.getMinScore())
                .stream()
                .map(AnomalyDto::toData).collect(Collectors.toList());
        // Points for all found anomalies are read with one query rather than one query per
        // anomaly.
        loadAnomalyPoints(anomalies);

        long endTime = System.currentTimeMillis();
        log.debug("{} Anomalies has been found in {} ms", anomalies.size(), endTime - startTime);
        return anomalies;
    }

    /**
     * Save anomalies.
     *
     * @param anomalies Anomalies to save.
     */
    public void save(List<Anomaly> anomalies) {
        log.debug("Save {} anomalies", anomalies.size());

        // Ids are assigned before conversion so that each AnomalyDto and each point row built
        // below carry the same id. Any id an anomaly already held is replaced, and the caller's
        // objects keep the new ids.
        anomalies.forEach(anomaly -> anomaly.setId(TimeStampUUIDGenerator.generateId()));

        long startTime = System.currentTimeMillis();
        anomalyRepository.saveAll(anomalies.stream().map(AnomalyDto::from).collect(Collectors.toList()));
        long afterAnomalySavingTime = System.currentTimeMillis();
        // Flattens the points of every anomaly into one list, with each row tagged with its
        // owner's id. For example, two anomalies with 3 and 5 points give 8 rows, saved in one
        // saveAll call.
        List<ScoredPointAnomalyDto> pointsDTOs = anomalies.stream()
                .flatMap(anomaly -> anomaly.getData().stream().map(scoredPoint ->
                        ScoredPointAnomalyDto.from(scoredPoint, anomaly.getId())))
                .collect(Collectors.toList());
        scoredPointAnomalyRepository.saveAll(pointsDTOs);
        long afterAnomalyScorePointsSavingTime = System.currentTimeMillis();
        // The first time is for the anomaly rows and the second is for the point rows.
        log.debug("Anomalies has been saved with anomaliesCNT = {}, time = {}, pointsCnt {} time = {}",
                anomalies.size(), afterAnomalySavingTime - startTime, pointsDTOs.size(), afterAnomalyScorePointsSavingTime - afterAnomalySavingTime);
    }

    /**
     * Delete all anomalies associated with specific model.
     *
     * @param modelId Model identifier.
     */
    public void removeByModelId(UUID modelId) {
        log.debug("Delete anomalies for modelId {}", modelId);
        long startTime = System.currentTimeMillis();

        // Ids are read before anything is deleted, because once the anomaly rows are gone the
        // points could no longer be matched to this model.
        Set<UUID> anomalyIds = anomalyRepository.getAllIdsByModelId(modelId);
        scoredPointAnomalyRepository.deleteByAnomalyIds(anomalyIds);
        // Anomaly rows are deleted last, after the points that refer to them.
        anomalyRepository.deleteByModelId(modelId);

        long endTime = System.currentTimeMillis();
        log.debug("{} Anomalies deleted for modelId = {} in {} ms", anomalyIds.size(), modelId, endTime - startTime);
    }

    /**
     * Delete all anomalies associated with specific task.
     *
     * @param taskId Task identifier.
     */
    public void removeByTaskId(UUID taskId) {
        log.debug("Delete anomalies for taskId {}", taskId);
        long startTime = System.currentTimeMillis();

        // Uses the same order as removeByModelId (collect ids, delete points, then delete
        // anomalies), here keyed by task.
        Set<UUID> anomalyIds = anomalyRepository.getAllIdsByTaskId(taskId);
        scoredPointAnomalyRepository.deleteByAnomalyIds(anomalyIds);
        anomalyRepository.deleteByTaskId(taskId);

        long endTime = System.currentTimeMillis();
        log.debug("{} Anomalies deleted for taskId {} in {} ms", anomalyIds.size(), taskId, endTime - startTime);
    }

    private void loadAnomalyPoints(List<Anomaly> anomalies) {
        // Returning early means the IN query below never receives an empty id set.
        if (anomalies.isEmpty()) {
            return;
        }

        Set<UUID> anomalyIds = anomalies.stream().map(Anomaly::getId).collect(Collectors.toSet());
        // One query fetches the points for all ids, and groupingBy then splits them per anomaly.
        // For example, rows for ids A, B, A give A two points and B one.
        Map<UUID, List<ScoredPointAnomalyDto>> anomalyIdToDataMap =
                scoredPointAnomalyRepository.findByAnomalyIds(anomalyIds).stream()
                        .collect(Collectors.groupingBy(ScoredPointAnomalyDto::getAnomalyId));

        // The points of each anomaly are sorted by ScoredPoint's natural ordering, because the
        // query has no order by clause.
        anomalies.forEach(anomaly -> anomaly.setData(
                anomalyIdToDataMap.get(anomaly.getId()).stream()
                        .map(ScoredPointAnomalyDto::toData)
                        .sorted()
                        .collect(Collectors.toList())
        ));
    }
}
