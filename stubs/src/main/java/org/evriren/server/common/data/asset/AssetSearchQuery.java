// Stand-in for the platform's data library (org.evriren.server.common.data), which cannot be had;
// written from the project's callers, with only the members they use.
package org.evriren.server.common.data.asset;

import java.util.List;

import lombok.Data;
import org.evriren.server.common.data.relation.RelationsSearchParameters;

/**
 * Body of POST /api/assets: assets of the given types related to the root by relationType.
 */
@Data
public class AssetSearchQuery {
    private RelationsSearchParameters parameters;
    private String relationType;
    private List<String> assetTypes;
}
