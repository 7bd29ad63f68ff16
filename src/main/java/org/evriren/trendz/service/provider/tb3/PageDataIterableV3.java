package org.evriren.trendz.service.provider.tb3;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Lazy iterator over the pages of a page-numbered platform listing, starting at page 0. The object
 * is its own iterator, so the items can be walked only once.
 */
public class PageDataIterableV3<T> implements Iterable<T>, Iterator<T> {

	private final FetchFunction<T> function;
	private PageLink nextPageLink;
	private List<T> currentItems;
	private int currentIdx;
	private boolean hasNextPack;
	private boolean initialized;

	/**
	 * Every request asks for pageSize items.
	 */
	public PageDataIterableV3(FetchFunction<T> function, int pageSize) {
		this.function = function;
		this.nextPageLink = new PageLink(pageSize);
	}

	@Override
	public Iterator<T> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		// The first page is fetched on the first hasNext(), not in the constructor.
		if (!initialized) {
			fetch();
			initialized = true;
		}
		// A new page is asked for only when the current one is used up and the platform said more
		// follow; an empty page ends the walk.
		if (currentIdx == currentItems.size() && hasNextPack) {
			fetch();
		}
		return currentIdx < currentItems.size();
	}

	private void fetch() {
		PageData<T> pageData = function.fetch(nextPageLink);
		currentIdx = 0;
		currentItems = pageData.getData();
		hasNextPack = pageData.hasNext();
		// Advances after every fetch, so the next call asks for the page after the one just read.
		nextPageLink = nextPageLink.nextPageLink();
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// Post-increment: returns the current item, then moves on.
		return currentItems.get(currentIdx++);
	}

	public interface FetchFunction<T> {
		PageData<T> fetch(PageLink link);
	}

}
