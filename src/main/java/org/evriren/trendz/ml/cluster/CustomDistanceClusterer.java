/*
 * Clusters segments with a seeding heuristic built on precomputed pairwise distances, then merges
 * the results. Points are split into chunks of 1000. For each chunk, fit fills a full distance
 * list per point, greedily picks up to clustersCount seed points, and assigns every chunk point to
 * its nearest seed. The chunk clusters are then clustered again with k-means on their centers. The
 * used flags on points and on distance entries are shared state: getCentroid sets them, so each
 * later seed search within the same fit sees only points not yet claimed.
 */
package org.evriren.trendz.ml.cluster;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.Clusterable;
import org.apache.commons.math3.ml.distance.DistanceMeasure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.ml.domain.ClusterableSegment;
import org.evriren.trendz.ml.domain.MlProperties;
import org.evriren.trendz.ml.domain.Segment;

@Component
public class CustomDistanceClusterer implements SegmentClusterer {

    private static final Logger log = LoggerFactory.getLogger(CustomDistanceClusterer.class);

    @Override
    public List<CentroidCluster<ClusterableSegment>> cluster(List<Segment> segments, DistanceMeasure distanceMeasure, MlProperties.ClusteringProperties properties) {
        int clustersCount = properties.getClustersCount();

        List<ClusterableSegment> clusterInput = segments.stream().map(ClusterableSegment::new).collect(Collectors.toList());

        List<CustomDataPoint> dataPoints = Lists.newArrayList();
        for (int i = 0; i < clusterInput.size(); i++) {
            // The id is the point's index in the whole input, and distance entries find points by
            // this id. Ids are unique within each chunk.
            CustomDataPoint dataPoint = new CustomDataPoint(i, clusterInput.get(i));
            dataPoints.add(dataPoint);
        }

        Map<Integer, List<CentroidCluster<ClusterableSegment>>> partitionedClusters = new HashMap<>();
        int i = 0;
        // Chunks are consecutive views of 1000 points, and the last one may be smaller: 2500
        // points gives chunks of 1000, 1000 and 500. Each chunk needs size² distance computations,
        // so one chunk costs at most 1,000,000.
        for (List<CustomDataPoint> partitionDS : Lists.partition(dataPoints, 1000)) {
            List<CentroidCluster<ClusterableSegment>> clusters = fit(partitionDS, clustersCount, distanceMeasure);

            partitionedClusters.put(i, clusters);

            // The chunk's distance lists are released once its clusters are built; nothing after
            // fit reads them.
            partitionDS.forEach(p -> p.distanceDetails = null);

            i++;
        }

        return mergeClusters(partitionedClusters, properties, distanceMeasure);
    }

    /**
     * Every chunk cluster becomes one item whose coordinates are that cluster's center. K-means
     * then groups these items, and each result is expanded back into the segments it covers.
     */
    private List<CentroidCluster<ClusterableSegment>> mergeClusters(Map<Integer, List<CentroidCluster<ClusterableSegment>>> partitionedClusters, MlProperties.ClusteringProperties properties, DistanceMeasure distanceMeasure) {
        List<ClusterableSegmentsCollection> clusterables = partitionedClusters.values().stream()
                .flatMap(l -> l.stream())
                .map(cc -> new ClusterableSegmentsCollection(cc.getPoints(), cc.getCenter().getPoint()))
                .collect(Collectors.toList());

        // The merge runs at most 20 k-means iterations and clusters chunk centers, not segments,
        // into no more clusters than there are chunk clusters;
        // each merged cluster then collects every segment of its member chunk clusters.
        LoggedKMean<ClusterableSegmentsCollection> clusterer = new LoggedKMean<>(Math.min(properties.getClustersCount(), clusterables.size()), 20, distanceMeasure);
        List<CentroidCluster<ClusterableSegmentsCollection>> mergedClusters = clusterer.cluster(clusterables);

        List<CentroidCluster<ClusterableSegment>> finalCentroids = mergedClusters.stream().map(c -> {
            // A merged cluster's members are all the segments of its chunk clusters, concatenated.
            List<ClusterableSegment> segments = c.getPoints().stream().flatMap(csc -> csc.getSegments().stream()).collect(Collectors.toList());
            // The merged cluster keeps the k-means center, which need not equal any segment.
            CentroidCluster<ClusterableSegment> cc = new CentroidCluster<>(c.getCenter());
            cc.getPoints().addAll(segments);
            return cc;
        }).collect(Collectors.toList());

        return finalCentroids;
    }

    /**
     * This requires every point in the chunk to be present in the chunk's distance lists, because
     * the nearest-seed lookup below expects an entry from each seed to each point.
     */
    private List<CentroidCluster<ClusterableSegment>> fit(List<CustomDataPoint> dataset, int clustersCount, DistanceMeasure distanceMeasure) {
        calculateDistances(dataset, distanceMeasure);

        List<CustomDataPoint> centroids = Lists.newArrayList();
        // Each pass seeds from the points no earlier seed has claimed. It stops early once every
        // point is used, so fewer than clustersCount seeds may come out.
        for (int i = 0; i < clustersCount; i++) {
            List<CustomDataPoint> unusedPoints = dataset.stream().filter(ds -> !ds.used).collect(Collectors.toList());
            if (unusedPoints.isEmpty()) {
                break;
            }
            centroids.add(getCentroid(unusedPoints));
        }

        Map<CustomDataPoint, CentroidCluster<ClusterableSegment>> centroidToCluster = new HashMap<>();

        // Every chunk point is assigned, claimed or not, to the seed with the smallest stored
        // distance to it. On a tie, the earlier seed wins.
        for (CustomDataPoint dataPoint : dataset) {
            CustomDataPoint closestCentroid = null;
            double closestDistance = Double.MAX_VALUE;
            for (CustomDataPoint centroid : centroids) {
                DistanceDetails distanceDetails = centroid.distanceDetails.stream().filter(dd -> dd.toId == dataPoint.id).findFirst().get();
                if (distanceDetails.distance < closestDistance) {
                    closestCentroid = centroid;
                    closestDistance = distanceDetails.distance;
                }
            }

            // Clusters are keyed by seed, and each one's center is the seed's own segment, not a
            // mean. A seed that attracts no points yields no cluster.
            CentroidCluster<ClusterableSegment> cluster = centroidToCluster.computeIfAbsent(closestCentroid, d -> new CentroidCluster<>(d.segment));
            cluster.addPoint(dataPoint.segment);
        }

        log.info("{} centroids found", centroids.size());

        return Lists.newArrayList(centroidToCluster.values());
    }

    /**
     * Distances are computed for every ordered pair, the point itself included, so 1000 points
     * means 1,000,000 computations. A progress line is logged every million. Each point's list is
     * then sorted by ascending distance, so position k holds its k-th nearest point, counting from
     * 0.
     */
    private void calculateDistances(List<CustomDataPoint> dataset, DistanceMeasure distanceMeasure) {
        AtomicLong counter = new AtomicLong();
        AtomicInteger operations = new AtomicInteger();
        for (CustomDataPoint point : dataset) {
            dataset.stream().forEach(otherPoint -> {
                double distance = distanceMeasure.compute(point.segment.getPoint(), otherPoint.segment.getPoint());
                DistanceDetails distanceDetails = new DistanceDetails(point.id, otherPoint.id, distance);
                point.distanceDetails.add(distanceDetails);
                operations.incrementAndGet();
                if (counter.incrementAndGet() % 1000000 == 0) {
                    log.info("already perfromed {}", counter.get());
                }
            });
        }
        log.info("Operations performed {}. Waiting for {}", operations.get(), dataset.size() * dataset.size());
        log.info("Operations finised {}", operations.get());
        dataset.forEach(dp -> dp.distanceDetails.sort(Comparator.comparingDouble(dd -> dd.distance)));
    }

    /**
     * Picks as seed the unused point whose neighbour at position checkIndex in its list of
     * unclaimed distance entries is closest. That distance becomes the radius eps. With 200 unused
     * points, checkIndex is 20, so the point whose 21st-nearest unclaimed entry is smallest wins.
     */
    private CustomDataPoint getCentroid(List<CustomDataPoint> dataset) {
        double minEps = Double.MAX_VALUE;
        CustomDataPoint centroid = dataset.get(0);
        // The position is truncated, so with 9 points checkIndex is 0 and eps is taken from the
        // first entry in the point's list.
        int checkIndex = (int) (dataset.size() * 0.10);

        for (CustomDataPoint dataPoint : dataset.stream().filter(ds -> !ds.used).collect(Collectors.toList())) {
            List<DistanceDetails> distanceDetailsList = dataPoint.distanceDetails.stream().filter(dd -> !dd.used).collect(Collectors.toList());
            int index = checkIndex < distanceDetailsList.size() ? checkIndex : distanceDetailsList.size();
            double distance = distanceDetailsList.get(index).distance;
            if (minEps > distance) {
                minEps = distance;
                centroid = dataPoint;
            }
        }

        log.info("Cluster start for Eps {}", minEps);

        Set<Integer> excludeFromClusterIds = Sets.newHashSet();

        double finalMinEps = minEps;
        // A neighbour within eps counts only if the relation is mutual. The seed must sit at
        // position checkIndex or earlier in the neighbour's own unclaimed list. A neighbour that
        // fails this, or is already used, is excluded.
        for (DistanceDetails distanceDetails : centroid.distanceDetails.stream().filter(dd -> !dd.used).filter(dd -> dd.distance <= finalMinEps).collect(Collectors.toList())) {
            Optional<CustomDataPoint> any = dataset.stream().filter(ds -> !ds.used).filter(ds -> ds.id == distanceDetails.toId).filter(ds -> {
                // The index counts the entries that come before the seed's entry. If the seed is
                // absent from the list, the index ends at the list size.
                int index = 0;
                for (DistanceDetails details : ds.distanceDetails.stream().filter(dd -> !dd.used).collect(Collectors.toList())) {
                    if (details.toId == distanceDetails.fromId) {
                        break;
                    }
                    index++;
                }
                return index <= checkIndex;
            }).findAny();

            if (!any.isPresent()) {
                excludeFromClusterIds.add(distanceDetails.toId);
            }
        }

        Set<Integer> alreadyProcessedIds = Sets.newHashSet();
        alreadyProcessedIds.add(centroid.id);
        // This walks the seed's unclaimed, non-excluded entries from nearest to farthest. The
        // first entry must exist, or next() throws.
        Iterator<DistanceDetails> iterator = centroid.distanceDetails.stream().filter(dd -> !dd.used).filter(dd -> !excludeFromClusterIds.contains(dd.toId)).collect(Collectors.toList()).iterator();
        DistanceDetails next = iterator.next();

        int clusterSize = 1;

        // Entries within eps are claimed until one lies beyond eps. The loop also ends when no
        // entry follows, and that final entry is not added.
        while (next.distance <= minEps && iterator.hasNext()) {
            alreadyProcessedIds.add(next.toId);
            next.used = true;
            next = iterator.next();
            clusterSize++;
        }

        int originalSize = dataset.size();


        // The claimed ids are marked used on the point objects themselves. Because these are the
        // chunk's objects, fit's next filter skips them.
        dataset.forEach(point -> {
            if (alreadyProcessedIds.contains(point.id)) {
                point.used = true;
            }
        });

        // Distance entries that point at claimed ids are flagged too, so later radius and
        // mutual-neighbour checks ignore those points.
        for (CustomDataPoint dataPoint : dataset) {
            Iterator<DistanceDetails> iter = dataPoint.distanceDetails.iterator();
            while (iter.hasNext()) {
                DistanceDetails details = iter.next();
                if (alreadyProcessedIds.contains(details.toId)) {
                    details.used = true;
                }
            }
        }

        log.info("Centroid found. Possible cluster size {}. Cleared datapoints {}", clusterSize, originalSize - dataset.size());

        return centroid;
    }

    /**
     * One directed distance, from point fromId to point toId. used is set once toId has been
     * claimed by some seed.
     */
    private class DistanceDetails {
        int fromId;
        int toId;
        double distance;
        boolean used;

        public DistanceDetails(int fromId, int toId, double distance) {
            this.fromId = fromId;
            this.toId = toId;
            this.distance = distance;
        }
    }

    /**
     * A chunk point holding its distance list, which calculateDistances fills and sorts. used
     * marks that a seed has claimed it.
     */
    private class CustomDataPoint {
        int id;
        ClusterableSegment segment;
        List<DistanceDetails> distanceDetails = new CopyOnWriteArrayList<>();
        boolean used;

        public CustomDataPoint(int id, ClusterableSegment segment) {
            this.id = id;
            this.segment = segment;
        }

    }

    /**
     * Adapts one chunk cluster for k-means. Its coordinates are the chunk cluster's center, and it
     * carries that cluster's member segments.
     */
    private static class ClusterableSegmentsCollection implements Clusterable {

        private List<ClusterableSegment> segments;
        private double[] points;

        public ClusterableSegmentsCollection(List<ClusterableSegment> segments, double[] points) {
            this.segments = segments;
            this.points = points;
        }

        public List<ClusterableSegment> getSegments() {
            return segments;
        }

        @Override
        public double[] getPoint() {
            return points;
        }
    }


}
