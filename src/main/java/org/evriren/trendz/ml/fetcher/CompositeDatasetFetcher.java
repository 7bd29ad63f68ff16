/*
 * Implements DatasetFetcher by forwarding each of the three calls unchanged to the injected
 * DirectDatasetFetcher and returning its result. The BaseDatasetFetcher it also holds is not
 * called by any of these methods.
 */
package org.evriren.trendz.ml.fetcher;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.trendz.ml.domain.DataVector;
import org.evriren.trendz.ml.domain.DatasetConfig;

@Component
public class CompositeDatasetFetcher implements DatasetFetcher {
    @Autowired
    private BaseDatasetFetcher baseDatasetFetcher;
    @Autowired
    private DirectDatasetFetcher directDatasetFetcher;
    @Override
    public List<DataVector> fetchItemFieldFromDataset(DatasetConfig originalDataset, UUID viewFieldId, String itemName) {
        return directDatasetFetcher.fetchItemFieldFromDataset(originalDataset, viewFieldId, itemName);
    }

    @Override
    public List<DataVector> fetchDataset(DatasetConfig datasetConfig) {
        return directDatasetFetcher.fetchDataset(datasetConfig);
    }

    @Override
    public DatasetIterator getDatasetIterator(DatasetConfig datasetConfig) {
        return directDatasetFetcher.getDatasetIterator(datasetConfig);
    }
}
