/*
 * Holds a page size and a page index; the one-argument constructor starts at page 0, and
 * nextPageLink returns a new link one page further on while leaving this one unchanged.
 */
package org.evriren.trendz.service.provider.tb3;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

@Data
public class PageLink {
	private int pageSize;
	private int page;
	
	public PageLink(int pageSize) {
		this(pageSize, 0);
	}

	public PageLink(int pageSize, int page) {
		this.pageSize = pageSize;
		this.page = page;
	}
	
	@JsonIgnore
	public PageLink nextPageLink() {
		return new PageLink(pageSize, page + 1);
	}
}
