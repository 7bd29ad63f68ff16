/*
 * Contract for loading a dataset as per-entity DataVectors, either whole, narrowed to one item, or
 * item by item through a DatasetIterator.
 */
package org.evriren.trendz.ml.fetcher;

import java.util.List;
import java.util.UUID;

import org.evriren.trendz.ml.domain.DataVector;
import org.evriren.trendz.ml.domain.DatasetConfig;

public interface DatasetFetcher {
    List<DataVector> fetchItemFieldFromDataset(DatasetConfig originalDataset, UUID viewFieldId, String itemName);

    List<DataVector> fetchDataset(DatasetConfig datasetConfig);

    DatasetIterator getDatasetIterator(DatasetConfig datasetConfig);
}
