// Stand-in for the platform's data library (org.evriren.server.common.data), which cannot be had;
// written from the project's callers, with only the members they use.
package org.evriren.server.common.data.page;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks every entity of a paged listing: fetches the first page of fetchSize with the given
 * function, then each next page by the link the previous page returned, while the pages say more
 * follow. The object is its own iterator, so it can be walked once.
 */
public class PageDataIterable<T> implements Iterable<T>, Iterator<T> {

    private final FetchFunction<T> function;
    private final int fetchSize;
    private TextPageLink nextPageLink;
    private List<T> currentItems;
    private int currentIdx;
    private boolean hasNextPack;
    private boolean initialized;

    public PageDataIterable(FetchFunction<T> function, int fetchSize) {
        this.function = function;
        this.fetchSize = fetchSize;
    }

    @Override
    public Iterator<T> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        if (!initialized) {
            fetch(new TextPageLink(fetchSize));
            initialized = true;
        }
        while (currentIdx == currentItems.size() && hasNextPack) {
            fetch(nextPageLink);
        }
        return currentIdx < currentItems.size();
    }

    private void fetch(TextPageLink link) {
        TextPageData<T> pageData = function.fetch(link);
        currentIdx = 0;
        currentItems = pageData.getData();
        hasNextPack = pageData.hasNext() && pageData.getNextPageLink() != null;
        nextPageLink = pageData.getNextPageLink();
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return currentItems.get(currentIdx++);
    }

    public interface FetchFunction<T> {
        TextPageData<T> fetch(TextPageLink link);
    }
}
