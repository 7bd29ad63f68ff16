/*
 * Lazily walks the pages returned by a fetch function, acting as both the Iterable and its own
 * single Iterator, so each instance can be traversed only once. The first hasNext call loads the
 * first page. Once the current page is used up, the next page is fetched only if the previous page
 * reported more data. The query advances after every fetch.
 */
package org.evriren.trendz.service.provider.tb3.tb31filter;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.evriren.trendz.service.provider.tb3.PageData;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityDataQuery;

public class PageDataIterableV3Filterable<T> implements Iterable<T>, Iterator<T> {

	private final FetchFunction<T> function;
	private EntityDataQuery query;
	private List<T> currentItems;
	private int currentIdx;
	private boolean hasNextPack;
	private boolean initialized;
	
	public PageDataIterableV3Filterable(FetchFunction<T> function, EntityDataQuery query) {
		this.function = function;
		this.query = query;
	}

	@Override
	public Iterator<T> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		if (!initialized) {
			fetch();
			initialized = true;
		}
		// Only one fetch happens per call, so if the following page comes back empty, iteration
		// ends even when that page reports more data.
		if (currentIdx == currentItems.size() && hasNextPack) {
			fetch();
		}
		return currentIdx < currentItems.size();
	}
	
	private void fetch() {
        PageData<T> pageData = function.fetch(query);
        currentIdx = 0;
        currentItems = pageData.getData();
        hasNextPack = pageData.hasNext();
        // Advances the query after every fetch, so it always points at the page after the one
        // currently held.
        query = query.next();
    }

	@Override
	public T next() {
		if (!hasNext()) {
	        throw new NoSuchElementException();
	    }
	    return currentItems.get(currentIdx++);
	}
	
	public interface FetchFunction<T> {
		PageData<T> fetch(EntityDataQuery query);
	}

}
