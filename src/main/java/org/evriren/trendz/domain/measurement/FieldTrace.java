package org.evriren.trendz.domain.measurement;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Per-column timing record; the time fields hold milliseconds, and "others" collects measurements
 * that fit none of the named fields.
 */
@Data
public class FieldTrace {
    private String fieldName;
    private long itemsCnt;
    private long rawValuesSize;
    private int processingOrder;

    //общее время обработки колонки
    private long totalTime;

    //время загрузки списка элементов (time series related)
    private long itemLoad;
    // общее время загрузки значений элементов (time series related)
    private long relatedItemLoad;
    // тб вызов методов запроса значений (time series related)
    private long tbLoadTime;
    //итог возврата из кеша загруженных значений (time series related)
    private long cacheLoadTime;
    // время исполнения скрипта предобработки полученных значений (time series related)
    private long scriptLoadTime;

    /**
     * The time fields below follow the same pattern, one per processing stage, each a total for
     * this column.
     */
    private long batchCalcTime;
    private long stateTime;
    private long predictTime;
    private long anomalyTime;
    private long aggTime;
    private long preAggTime;
    private long dateGroupTime;
    private List<MeasurementInfo> others = new ArrayList<>();
}
