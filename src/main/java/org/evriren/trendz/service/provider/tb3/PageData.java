/*
 * Generic holder that Jackson fills through the annotated constructor from one page of a paged
 * answer. Its fields are final and set only there. hasNext() exposes the page flag under that
 * name, and PageDataIterableV3 uses it to decide whether to fetch another page.
 */
package org.evriren.trendz.service.provider.tb3;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * One page of a paged platform answer: {"data": [...], "totalPages": n, "totalElements": n,
 * "hasNext": bool}.
 */
@Getter
@ToString
public class PageData<T> {

    private final List<T> data;
    private final int totalPages;
    private final long totalElements;
    private final boolean hasNext;

    @JsonCreator
    public PageData(@JsonProperty("data") List<T> data,
                    @JsonProperty("totalPages") int totalPages,
                    @JsonProperty("totalElements") long totalElements,
                    @JsonProperty("hasNext") boolean hasNext) {
        this.data = data;
        this.totalPages = totalPages;
        this.totalElements = totalElements;
        this.hasNext = hasNext;
    }

    /**
     * Lombok's getter for a boolean field named hasNext would be isHasNext; this method gives
     * callers the plain hasNext() form.
     */
    @JsonProperty("hasNext")
    public boolean hasNext() {
        return hasNext;
    }
}
