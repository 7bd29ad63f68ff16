/*
 * Spring bean whose fetch returns a new, empty, mutable list of data vectors on every call, so
 * callers may add to it.
 */
package org.evriren.trendz.ml.util;

import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.trendz.ml.domain.DataVector;

@Component
public class FakeMlDataFetcher {

    private static final Logger log = LoggerFactory.getLogger(FakeMlDataFetcher.class);

    public List<DataVector> fetch() {
        List<DataVector> data = Lists.newArrayList();
        return data;
    }

}
