/*
 * Reactive contract for loading runtime items. loadItems fetches a business entity's items for a
 * view field. loadRelated follows a stream of items from a source entity to a target entity.
 * loadAllMultiRootRelatedItems loads the items related to a list of roots. Every method takes the
 * view request, the context and a JWT token.
 */
package org.evriren.trendz.service.view;

import java.util.List;
import java.util.UUID;

import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.domain.runtime.Item;
import org.evriren.trendz.service.view.proto.ViewRequest;

import reactor.core.publisher.Flux;

public interface ItemService {

    Flux<Item> loadItems(BusinessEntity entity,
                         ViewField viewField,
                         ViewRequest vReq,
                         ViewContext vCtx, String jwtToken);

    Flux<Item> loadRelated(ViewContext ctx,
                           ViewField viewField,
                           ViewRequest vReq,
                           Flux<Item> items,
                           UUID sourceEntityId,
                           UUID targetEntityId, String jwtToken);

    /** related only to roots */
    Flux<Item> loadAllMultiRootRelatedItems(ViewContext ctx, ViewRequest vReq, List<Item> roots, String jwtToken);
}
