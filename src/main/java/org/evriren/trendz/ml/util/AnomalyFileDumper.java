/*
 * Picks sample anomalies per cluster and writes them as JSON to a UI asset file, printing every
 * anomaly's points to standard output along the way. For each distinct cluster id, dump sorts the
 * shared input list by score in ascending order to take the lowest-scoring anomaly, then in
 * descending order to take up to five of the highest-scoring ones. It then prints each anomaly as
 * rows of time, UTC hour and value, and drops duplicate samples. It runs fillGaps on each sample
 * and overwrites one JSON file with them. Failures are printed, not thrown.
 */
package org.evriren.trendz.ml.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.evriren.trendz.ml.domain.Anomaly;
import org.evriren.trendz.ml.domain.ScoredPoint;

public class AnomalyFileDumper {

    private static final Logger log = LoggerFactory.getLogger(AnomalyFileDumper.class);

    /**
     * Samples per cluster: the first count is taken from the lowest scores, the second from the
     * highest.
     */
    private static long goodSamples = 1;
    private static long strangeSamples = 5;

    public static void dump(List<Anomaly> anomalies) {

        List<Anomaly> samples = Lists.newArrayList();

        for (Long clId : anomalies.stream().map(Anomaly::getClusterId).collect(Collectors.toSet())) {

            // Sorting changes the caller's list. With at least one cluster, the list is left in
            // descending score order, and the printing loop below follows that order.
            anomalies.sort(Comparator.comparingDouble(Anomaly::getScore));
            samples.addAll(
                    anomalies.stream().filter(a -> a.getClusterId() == clId).limit(goodSamples).collect(Collectors.toList())
            );

            anomalies.sort(Comparator.comparingDouble(Anomaly::getScore).reversed());
            samples.addAll(
                    anomalies.stream().filter(a -> a.getClusterId() == clId).limit(strangeSamples).collect(Collectors.toList())
            );

        }

        for (Anomaly anomaly : anomalies) {

            List<List<Long>> raw = Lists.newArrayList();

            for (ScoredPoint point : anomaly.getData()) {
                // getT is read as epoch milliseconds: t = 7,200,000 gives 7,200 seconds, which is
                // hour 2 in UTC.
                long hour = LocalDateTime.ofEpochSecond(point.getT() / 1000, 0, ZoneOffset.UTC).getHour();
                raw.add(Lists.newArrayList(point.getT(), hour, point.getS().longValue()));
            }

            System.out.println();
            try {
                System.out.println(new ObjectMapper().writeValueAsString(raw));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            System.out.println();

        }

        // A cluster with three anomalies adds its lowest one twice, once from each pass. The
        // HashSet keeps a single copy but loses the list order.
        samples = Lists.newArrayList(Sets.newHashSet(samples));
        samples.forEach(a -> fillGaps(a.getData()));
        try {
            String str = new ObjectMapper().writeValueAsString(samples);
            FileUtils.write(new File("/home/devuser/projects/trendz_copy/ui/src/assets/data-ext.json"), str, Charset.defaultCharset());
            log.info("Dumped {} anomalies. Size {} chars", samples.size(), str.length() / 1000000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void fillGaps(List<ScoredPoint> records) {
    }

}
