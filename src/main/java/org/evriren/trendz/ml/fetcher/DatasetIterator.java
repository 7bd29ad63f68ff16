/*
 * Walks a set of items in first-in, first-out order, fetching each item's data lazily through a
 * caller-supplied function. Each next call takes one item off the queue, fetches its vectors and
 * records it as processed, so the two size getters can report progress.
 */
package org.evriren.trendz.ml.fetcher;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.ml.domain.DataVector;

public class DatasetIterator implements Iterator<List<DataVector>> {
    private final FetchFunction fetchFunction;
    private final Queue<Item> unprocessedItems;
    private  final List<Item> processedItems;

    public DatasetIterator(Set<Item> items, FetchFunction function) {
        this.fetchFunction = function;
        // The queue takes the set's iteration order, which sets the order in which items are
        // fetched.
        this.unprocessedItems =  Lists.newLinkedList(items);
        this.processedItems = Lists.newArrayList();
    }

    @Override
    public boolean hasNext() {
        return unprocessedItems.size() > 0;
    }

    @Override
    public List<DataVector> next() {
        // Callers must check hasNext first: on an empty queue poll returns null and the fetch
        // function receives null. If the fetch throws, the item is already off the queue but never
        // counted as processed.
        Item item = unprocessedItems.poll();
        List<DataVector> data = fetchFunction.fetch(item);
        processedItems.add(item);
        return data;
    }

    public int getProcessedSize() {
        return processedItems.size();
    }

    public int getUnprocessedSize() {
        return unprocessedItems.size();
    }


    public interface FetchFunction {
        List<DataVector> fetch(Item item);
    }
}
