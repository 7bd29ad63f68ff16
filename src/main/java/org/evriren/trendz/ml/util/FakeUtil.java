/*
 * Spring bean that, once its fetcher is injected, stores the fetcher's data in allData through the
 * @PostConstruct init. getTelemetry reads neither that field nor the item name and returns an
 * immutable empty list, so callers must not add to it.
 */
package org.evriren.trendz.ml.util;

import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.trendz.ml.domain.DataVector;
import org.evriren.trendz.ml.domain.SimpleTsPoint;

@Component
public class FakeUtil {

    private List<DataVector> allData;

    @Autowired
    private FakeMlDataFetcher fakeMlDataFetcher;

    @PostConstruct
    public void init() {
        allData = fakeMlDataFetcher.fetch();
    }

    public List<SimpleTsPoint> getTelemetry(String itemName) {
        return Collections.emptyList();
    }

}
