// Stand-in for the platform's data library (org.evriren.server.common.data), which cannot be had;
// written from the project's callers, with only the members they use.
package org.evriren.server.common.data.page;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A page request of the older paging: up to limit entities whose search text matches textSearch,
 * after the entity given by idOffset and textOffset (both null for the first page).
 */
@Data
@NoArgsConstructor
public class TextPageLink {
    private int limit;
    private String textSearch;
    private UUID idOffset;
    private String textOffset;

    public TextPageLink(int limit) {
        this.limit = limit;
    }
}
