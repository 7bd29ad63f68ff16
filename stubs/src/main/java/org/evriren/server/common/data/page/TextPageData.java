// Stand-in for the platform's data library (org.evriren.server.common.data), which cannot be had;
// written from the project's callers, with only the members they use.
package org.evriren.server.common.data.page;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One page of the older paging: the entities, and when more follow, the link to the next page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TextPageData<T> {

    private final List<T> data;
    private final TextPageLink nextPageLink;
    private final boolean hasNext;

    @JsonCreator
    public TextPageData(@JsonProperty("data") List<T> data,
                        @JsonProperty("nextPageLink") TextPageLink nextPageLink,
                        @JsonProperty("hasNext") boolean hasNext) {
        this.data = data;
        this.nextPageLink = nextPageLink;
        this.hasNext = hasNext;
    }

    public List<T> getData() {
        return data;
    }

    public TextPageLink getNextPageLink() {
        return nextPageLink;
    }

    @JsonProperty("hasNext")
    public boolean hasNext() {
        return hasNext;
    }
}
