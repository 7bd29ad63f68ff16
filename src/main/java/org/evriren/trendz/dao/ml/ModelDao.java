/*
 * Persists cluster models together with three kinds of scored points kept in separate tables:
 * centroid and histogram points keyed by cluster info id, and example points keyed by the id used
 * as a key in each cluster's example map. Loading reads the model row, then fetches each kind of
 * point with one query over all ids and splits the rows per cluster or example. Saving assigns
 * fresh ids, saves the model, saves the points, then rebuilds the point lists from the saved rows.
 * Deleting removes point rows by those ids, also removes the model's tasks and anomalies unless
 * the model is being rewritten, and then deletes the model row.
 */
package org.evriren.trendz.dao.ml;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
import org.evriren.trendz.dao.sql.ClusterInfoDto;
import org.evriren.trendz.dao.sql.ClusterModelDto;
import org.evriren.trendz.dao.sql.ScoredPointCentroidDto;
import org.evriren.trendz.dao.sql.ScoredPointClusterDto;
import org.evriren.trendz.dao.sql.ScoredPointHistogramDto;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.ml.AnomalyService;
import org.evriren.trendz.ml.AutoDiscoverySettings;
import org.evriren.trendz.ml.domain.ClusterInfo;
import org.evriren.trendz.ml.domain.ClusterModel;
import org.evriren.trendz.ml.domain.Model;
import org.evriren.trendz.ml.domain.ModelLite;
import org.evriren.trendz.ml.domain.ModelStatus;
import org.evriren.trendz.ml.domain.ModelType;
import org.evriren.trendz.ml.domain.ScoredPoint;
import org.evriren.trendz.task.TaskService;

@Component
@Transactional
public class ModelDao {

    private static final Logger log = LoggerFactory.getLogger(ModelDao.class);

    @Autowired
    private ModelRepository modelRepository;
    @Autowired
    private ClusterInfoRepository clusterInfoRepository;
    @Autowired
    private ClusterExampleRepository clusterExampleRepository;
    @Autowired
    private ScoredPointCentroidRepository scoredPointCentroidRepository;
    @Autowired
    private ScoredPointClusterRepository scoredPointClusterRepository;
    @Autowired
    private ScoredPointHistogramRepository scoredPointHistogramRepository;
    /**
     * Both services are used only by delete, to remove the model's tasks and anomalies when the
     * model is not being rewritten.
     */
    @Autowired
    private TaskService taskService;
    @Autowired
    private AnomalyService anomalyService;

    /**
     * Find Model by id.
     *
     * @param id Model identifier.
     * @return Model if found. Otherwise null.
     */
    public Model findById(UUID id) {
        log.debug("Trying to find model with id = {}", id);
        long startTime = System.currentTimeMillis();

        // An absent id yields null with no further queries; a found model has its point lists
        // filled in next.
        ClusterModel model = modelRepository.findById(id).map(ClusterModelDto::toData).orElse(null);

        if (model != null) {
            loadScoredPointsForModel(model);
        }

        long endTime = System.currentTimeMillis();
        log.debug("Model has been found, id = {}, time = {}", id, endTime - startTime);

        return model;
    }

    /**
     * Delete Model and all correlated data by id.
     *
     * @param id Model identifier.
     */
    public void delete(UUID id, boolean isRemoveForRewriting) {
        log.debug("Trying to delete model with id = {}", id);
        long startTime = System.currentTimeMillis();

        // An unknown id does nothing beyond writing the log lines.
        modelRepository.findById(id).ifPresent(modelDto -> {
            // With isRemoveForRewriting true, the tasks and anomalies keyed by this model id stay
            // in place.
            if (!isRemoveForRewriting) {
                taskService.removeTaskByModelId(modelDto.getId());
                anomalyService.removeByModelId(modelDto.getId());
            }

            if (modelDto.getClusters() != null) {

                Set<UUID> clusterInfoIds =
                        modelDto.getClusters().stream().map(ClusterInfoDto::getId).collect(Collectors.toSet());

                // The empty checks skip repository calls that would otherwise receive an empty id
                // set.
                if (!clusterInfoIds.isEmpty()) {
                    scoredPointCentroidRepository.deleteByClusterInfoIds(clusterInfoIds);
                    scoredPointHistogramRepository.deleteByClusterInfoIds(clusterInfoIds);

                    // Example ids are looked up through the cluster info ids, because example
                    // point rows are keyed by example id rather than by cluster info id.
                    Set<UUID> clusterExampleIds = clusterExampleRepository.getIdsByClusterInfoIds(clusterInfoIds);
                    if (!clusterExampleIds.isEmpty()) {
                        scoredPointClusterRepository.deleteByClusterExampleIds(clusterExampleIds);
                    }
                }
            }
            // The model row is deleted last, after the point rows that were reached through its
            // clusters.
            modelRepository.deleteById(id);
        });

        long endTime = System.currentTimeMillis();
        log.debug("Model has been deleted, id = {}, time = {}", id, endTime - startTime);
    }

    /**
     * Find Models by tenant identifier and return lite (without scored points) version of Models.
     *
     * @param tenantId Tenant identifier.
     * @return List of ModelLite.
     */
    public List<ModelLite> getAllLite(UUID tenantId) {
        log.debug("Trying to find all models, by tenant id = {}", tenantId);
        long startTime = System.currentTimeMillis();

        // Array positions follow the select list of findAllByTenantId (id, name, createTs, type,
        // status, businessEntityId). Changing the column order of that query breaks these casts.
        List<ModelLite> models = modelRepository.findAllByTenantId(tenantId).stream().map(array ->
                ModelLite.builder()
                        .id((UUID) array[0])
                        .name((String) array[1])
                        .createTs((Long) array[2])
                        .type((ModelType) array[3])
                        .status((ModelStatus) array[4])
                        .businessEntityId((UUID) array[5])
                        .build()).collect(Collectors.toList());

        long endTime = System.currentTimeMillis();
        log.debug("All models have been loaded, count = {}, time = {}", models.size(), endTime - startTime);
        return models;
    }

    /**
     * Save Model and all correlated data.
     *
     * @param model Model to save.
     * @return Saved Model.
     */
    public Model save(Model model) {
        log.debug("Trying to save model");
        long startTime = System.currentTimeMillis();

        // Only ClusterModel is handled; any other Model type falls through to the exception at the
        // end.
        if (model instanceof ClusterModel) {
            ClusterModel clusterModel = (ClusterModel) model;
            // Each call sets a fresh id on the properties, replacing any id they already had.
            clusterModel.getProperties().setId(TimeStampUUIDGenerator.generateId());

            List<ScoredPointCentroidDto> centroidDtos = new ArrayList<>();
            List<ScoredPointHistogramDto> histogramDtos = new ArrayList<>();
            List<ScoredPointClusterDto> clusterExamplePointsDtos = new ArrayList<>();

            if (clusterModel.getClusters() != null) {
                // peek sets a new cluster info id before forEach builds the point rows, so every
                // centroid and histogram row carries that new id. peek runs for every element here
                // because forEach consumes the whole stream.
                clusterModel.getClusters().stream()
                        .peek(clusterInfo -> clusterInfo.setId(TimeStampUUIDGenerator.generateId()))
                        .forEach(clusterInfo -> {
                            centroidDtos.addAll(getCentroidDtos(clusterInfo.getCentroid(), clusterInfo.getId()));
                            histogramDtos.addAll(getHistogramDtos(clusterInfo.getHistogram(), clusterInfo.getId()));

                            // Example ids are the existing map keys and are not regenerated; the
                            // points of each example are tagged with its key.
                            clusterInfo.getClusterExamples().keySet().forEach(clusterExampleId -> {
                                        clusterExamplePointsDtos.addAll(getClusterExamplePointsDtos(clusterInfo.getClusterExamples().get(clusterExampleId), clusterExampleId));
                                    }
                            );
                        });
            }

            // The model row is saved before the point rows. The returned model is built from the
            // saved entity, and its point lists are filled from the saved rows below.
            ClusterModel savedModel = modelRepository.save(ClusterModelDto.from(clusterModel)).toData();

            // Lists.newArrayList copies the Iterable returned by saveAll, so the result can be
            // streamed again in each filter below.
            List<ScoredPointCentroidDto> savedCentroids = Lists.newArrayList(scoredPointCentroidRepository.saveAll(centroidDtos));
            List<ScoredPointHistogramDto> savedHistogram = Lists.newArrayList(scoredPointHistogramRepository.saveAll(histogramDtos));
            List<ScoredPointClusterDto> savedClusterExamplePoints = Lists.newArrayList(scoredPointClusterRepository.saveAll(clusterExamplePointsDtos));

            if (savedModel.getClusters() != null) {
                // Rows are matched back by cluster info id and example id, so the clusters of
                // savedModel must carry the ids assigned above. Each lookup scans the whole saved
                // list: for example, 10 clusters with 50 centroid rows each means 10 scans of 500
                // rows.
                savedModel.getClusters().stream()
                        .peek(clusterInfo -> clusterInfo.setCentroid(getCentroidPointPojos(savedCentroids, clusterInfo.getId())))
                        .peek(clusterInfo -> clusterInfo.setHistogram(getHistogramPointPojos(savedHistogram, clusterInfo.getId())))
                        .map(ClusterInfo::getClusterExamples)
                        .forEach(clusterExampleMap -> {
                            // put only replaces the values of keys already present, so calling it
                            // while iterating keySet leaves the key set unchanged.
                            clusterExampleMap.keySet().forEach(clusterExampleId ->
                                    clusterExampleMap.put(clusterExampleId, getClusterExamplePointPojos(savedClusterExamplePoints, clusterExampleId)));
                        });
            }

            long endTime = System.currentTimeMillis();
            log.debug("Model {} saved in {} ms", savedModel.getId(), endTime - startTime);
            return savedModel;
        }
        throw new IllegalArgumentException("Model type is not supported, class: " + model.getClass());
    }

    /**
     * The target row is settings.getModelId(); an id that matches no model updates zero rows and
     * raises no error.
     */
    public void saveAutodiscoverJobSettings(UUID jobId, AutoDiscoverySettings settings) {
        // The repository update stores the job id and schedule on the model.
        modelRepository.updateAutodiscoverySettings(settings.getModelId(), jobId, settings.getEnable(), settings.getUnit(), settings.getUnitCount());
    }

    /**
     * Gathers the ids of all clusters and examples first, so each kind of point is read with at
     * most one query, then gives each cluster and example its own rows, sorted. For example,
     * centroid rows A:p1, B:p2, A:p3 give cluster A [p1, p3] after sorting and cluster B [p2].
     */
    private void loadScoredPointsForModel(ClusterModel model) {
        Set<UUID> clusterInfoIds = model.getClusters().stream().map(ClusterInfo::getId).collect(Collectors.toSet());
        Set<UUID> clusterExampleIds = model.getClusters().stream().map(ClusterInfo::getClusterExamples).map(Map::keySet).flatMap(Collection::stream).collect(Collectors.toSet());

        List<ScoredPointCentroidDto> loadedCentroids = loadCentroidByClusterInfoId(clusterInfoIds);
        List<ScoredPointHistogramDto> loadedHistograms = loadHistogramByClusterInfoId(clusterInfoIds);
        List<ScoredPointClusterDto> loadedClusterExamplePoints = loadScoredPointsByClusterExampleId(clusterExampleIds);

        model.getClusters().forEach(clusterInfo -> {
            clusterInfo.setCentroid(loadedCentroids.stream().filter(centroid -> centroid.getClusterInfoId().equals(clusterInfo.getId())).map(ScoredPointCentroidDto::toData).sorted().collect(Collectors.toList()));
            clusterInfo.setHistogram(loadedHistograms.stream().filter(histogram -> histogram.getClusterInfoId().equals(clusterInfo.getId())).map(ScoredPointHistogramDto::toData).sorted().collect(Collectors.toList()));

            // Example points are matched by the map key, which is the id they were saved under in
            // save.
            clusterInfo.getClusterExamples().keySet().forEach(clusterExampleId -> {
                        clusterInfo.getClusterExamples().put(clusterExampleId, loadedClusterExamplePoints.stream()
                                .filter(examplePoint -> examplePoint.getClusterExampleId().equals(clusterExampleId))
                                .map(ScoredPointClusterDto::toData).sorted().collect(Collectors.toList()));
                    }
            );
        });
    }

    /**
     * Each load helper returns an empty list for an empty id set without querying, so no IN clause
     * is built from an empty collection.
     */
    private List<ScoredPointCentroidDto> loadCentroidByClusterInfoId(Set<UUID> clusterInfoIds) {
        if (clusterInfoIds.isEmpty()) {
            return Collections.emptyList();
        }
        return scoredPointCentroidRepository.findByClusterInfoIds(clusterInfoIds);
    }

    private List<ScoredPointHistogramDto> loadHistogramByClusterInfoId(Set<UUID> clusterInfoIds) {
        if (clusterInfoIds.isEmpty()) {
            return Collections.emptyList();
        }
        return scoredPointHistogramRepository.findByClusterInfoIds(clusterInfoIds);
    }

    private List<ScoredPointClusterDto> loadScoredPointsByClusterExampleId(Set<UUID> clusterExampleIds) {
        if (clusterExampleIds.isEmpty()) {
            return Collections.emptyList();
        }
        return scoredPointClusterRepository.findByClusterExampleIds(clusterExampleIds);
    }

    /**
     * The three get*Dtos helpers turn domain points into rows tagged with the owner id passed in,
     * since a point does not carry its owner.
     */
    private List<ScoredPointCentroidDto> getCentroidDtos(List<ScoredPoint> centroids, UUID clusterInfoId) {
        return centroids.stream().map(scoredPoint -> ScoredPointCentroidDto.from(scoredPoint, clusterInfoId)).collect(Collectors.toList());
    }

    private List<ScoredPointHistogramDto> getHistogramDtos(List<ScoredPoint> histograms, UUID clusterInfoId) {
        return histograms.stream().map(scoredPoint -> ScoredPointHistogramDto.from(scoredPoint, clusterInfoId)).collect(Collectors.toList());
    }

    private List<ScoredPointClusterDto> getClusterExamplePointsDtos(List<ScoredPoint> clusterExamplePoints, UUID clusterExampleId) {
        return clusterExamplePoints.stream().map(scoredPoint -> ScoredPointClusterDto.from(scoredPoint, clusterExampleId)).collect(Collectors.toList());
    }

    /**
     * The three get*PointPojos helpers pick the rows of one owner out of all saved rows and sort
     * them by ScoredPoint's natural ordering.
     */
    private List<ScoredPoint> getCentroidPointPojos(List<ScoredPointCentroidDto> allCentroidPointDtos, UUID clusterInfoId) {
        return allCentroidPointDtos.stream().filter(centroid -> centroid.getClusterInfoId().equals(clusterInfoId))
                .map(ScoredPointCentroidDto::toData).sorted().collect(Collectors.toList());
    }

    private List<ScoredPoint> getHistogramPointPojos(List<ScoredPointHistogramDto> allHistogramPointDtos, UUID clusterInfoId) {
        return allHistogramPointDtos.stream().filter(histogram -> histogram.getClusterInfoId().equals(clusterInfoId))
                .map(ScoredPointHistogramDto::toData).sorted().collect(Collectors.toList());
    }

    private List<ScoredPoint> getClusterExamplePointPojos(List<ScoredPointClusterDto> allClusterExamplePointDtos, UUID clusterExampleId) {
        return allClusterExamplePointDtos.stream().filter(clusterExamplePoint -> clusterExamplePoint.getClusterExampleId().equals(clusterExampleId))
                .map(ScoredPointClusterDto::toData).sorted().collect(Collectors.toList());
    }
}
