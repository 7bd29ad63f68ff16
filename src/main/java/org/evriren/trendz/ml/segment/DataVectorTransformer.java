/*
 * Pivots per-field time series into one ascending list of multi-field points. Each field's points
 * are first indexed by timestamp. The union of all timestamps is then walked in order, and every
 * field is looked up at each one, so all output points carry the same field keys.
 */
package org.evriren.trendz.ml.segment;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.ml.domain.ComplexTsPoint;
import org.evriren.trendz.ml.domain.SimpleTsPoint;

@Component
public class DataVectorTransformer {

    private static final Logger log = LoggerFactory.getLogger(DataVectorTransformer.class);

    public List<ComplexTsPoint> toComplexPoints(Map<UUID, List<SimpleTsPoint>> allPoints) {
        List<ComplexTsPoint> complexPoints = Lists.newArrayList();

        Map<UUID, Map<Long, SimpleTsPoint>> hashedPoints = new HashMap<>();
        for (Map.Entry<UUID, List<SimpleTsPoint>> entry : allPoints.entrySet()) {
            Map<Long, SimpleTsPoint> map = hashedPoints.computeIfAbsent(entry.getKey(), i -> new HashMap<>());
            // If a field has two points at the same timestamp, only the later one in its list is
            // kept.
            entry.getValue().forEach(p -> map.put(p.getTs(), p));
        }

        Set<Long> allTs = allPoints.values().stream().flatMap(Collection::stream).map(SimpleTsPoint::getTs)
                .collect(Collectors.toCollection(TreeSet::new));

        for (Long ts: allTs) {
            Map<UUID, Double> values = new HashMap<>();


            // A field without a point at this ts gets its key with a null value, as does every ts
            // for a field whose list is empty. Example: A at ts 1,2 and B at ts 2,3 give {A, null}
            // at 1, {A, B} at 2 and {null, B} at 3.
            for (Map.Entry<UUID, Map<Long, SimpleTsPoint>> entry: hashedPoints.entrySet()) {
                SimpleTsPoint simpleTsPoint = entry.getValue().get(ts);
                if (simpleTsPoint != null) {
                    values.put(entry.getKey(), simpleTsPoint.getValue());
                } else {
                    values.put(entry.getKey(), null);
                }
            }

            ComplexTsPoint complexTsPoint = new ComplexTsPoint();
            complexTsPoint.setTs(ts);
            complexTsPoint.setValues(values);

            complexPoints.add(complexTsPoint);
        }

        complexPoints.sort(Comparator.comparingLong(ComplexTsPoint::getTs));

        return complexPoints;
    }

}
