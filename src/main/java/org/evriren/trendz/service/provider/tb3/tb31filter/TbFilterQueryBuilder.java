/*
 * Translates a view's business-entity definition and runtime filters into EntityDataQuery objects
 * for the tb3 entity-data filter API. Four public builders each choose an entity filter: by entity
 * type and subtype, by a single id, by direct relations of one root, or by a multi-level walk from
 * many roots. Three private helpers then derive the key filters, the entity-field keys and the
 * latest attribute keys from those view fields of the request that belong to a business entity.
 * They read the request's field list and the ViewContext maps and relation graph. Each query asks
 * for the first page sorted by createdTime ascending.
 */
package org.evriren.trendz.service.provider.tb3.tb31filter;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.evriren.server.common.data.EntityType;
import org.evriren.server.common.data.id.AssetId;
import org.evriren.server.common.data.id.DeviceId;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.server.common.data.relation.EntitySearchDirection;
import org.evriren.trendz.domain.definition.entity.BusinessEntity;
import org.evriren.trendz.domain.definition.entity.BusinessEntityType;
import org.evriren.trendz.domain.definition.entity.TbBusinessEntityQuery;
import org.evriren.trendz.domain.definition.entity.field.BusinessEntityField;
import org.evriren.trendz.domain.definition.entity.field.TbBusinessEntityFieldQuery;
import org.evriren.trendz.domain.definition.entity.relation.Direction;
import org.evriren.trendz.domain.definition.entity.relation.Relation;
import org.evriren.trendz.domain.definition.entity.relation.RelationNode;
import org.evriren.trendz.domain.definition.entity.relation.TbRelationQuery;
import org.evriren.trendz.domain.definition.view.config.FilterCondition;
import org.evriren.trendz.domain.definition.view.config.RuntimeFilterField;
import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.AssetSearchQueryFilter;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.AssetTypeFilter;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.BooleanFilterPredicate;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.ComplexFilterPredicate;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.DeviceSearchQueryFilter;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.DeviceTypeFilter;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityDataPageLink;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityDataQuery;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityDataSortOrder;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityFilter;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityKey;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityKeyType;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.EntityNameFilter;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.FilterPredicateValue;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.KeyFilter;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.KeyFilterPredicate;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.NumericFilterPredicate;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.RelationEntityTypeFilter;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.RelationsQueryFilter;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.SingleEntityFilter;
import org.evriren.trendz.service.provider.tb3.tb31filter.query.StringFilterPredicate;
import org.evriren.trendz.service.view.ViewContext;
import org.evriren.trendz.service.view.proto.ViewRequest;

/**
 * Holds no state besides the logger, so each call builds its result only from its arguments and
 * the ViewContext passed in.
 */
@Component
public class TbFilterQueryBuilder {

    /**
     * Used for the warning on mixed relation directions and for debug notes on field kinds that
     * are skipped.
     */
    private static final Logger log = LoggerFactory.getLogger(TbFilterQueryBuilder.class);

    /**
     * Lists one page of entities of one entity type and subtype. The key filters, entity fields
     * and latest values all come from the view fields of businessEntity found in request. If
     * businessEntity, request or ctx is null, these helpers fall back to no key filters, the four
     * fixed entity fields and no latest keys.
     */
    public EntityDataQuery buildFilterQuery(EntityType entityType, String type, BusinessEntity businessEntity,
                                            ViewRequest request, ViewContext ctx, int pageSize) {

        // The entity filter picks the candidate set, the key filters narrow it, and the two key
        // lists choose which values come back for each row.
        EntityFilter entityFilter = getEntityFilter(entityType, type);
        List<KeyFilter> keyFilters = buildKeyFilters(businessEntity, request, ctx);
        List<EntityKey> entityFields = getEntityKeys(businessEntity, request, ctx);
        List<EntityKey> latestValues = getLatestKeys(businessEntity, request, ctx);
        // Page index 0 requests the first page of pageSize rows. Every builder here uses this same
        // createdTime ascending sort, so repeated calls return rows in creation order.
        EntityDataSortOrder sortOrder = new EntityDataSortOrder(
                new EntityKey(EntityKeyType.ENTITY_FIELD, "createdTime"),
                EntityDataSortOrder.Direction.ASC);
        EntityDataPageLink pageLink = new EntityDataPageLink(pageSize, 0, null, sortOrder);
        EntityDataQuery query = new EntityDataQuery(entityFilter, pageLink, entityFields, latestValues, keyFilters);
        return query;
    }

    /**
     * Resolves one asset or device by id by wrapping the UUID in the typed id that matches
     * entityType; any other type throws IllegalStateException. The query fetches only the name
     * field, with no key filters or latest values, in a fixed page of 10.
     */
    public EntityDataQuery buildSingleEntityQuery(EntityType entityType, UUID entityId) {
        SingleEntityFilter entityFilter = new SingleEntityFilter();
        switch (entityType) {
            case ASSET:
                entityFilter.setSingleEntity(new AssetId(entityId));
                break;
            case DEVICE:
                entityFilter.setSingleEntity(new DeviceId(entityId));
                break;
            default:
                throw new IllegalStateException("Entity type not supported for WS query filter: " + entityType);
        }
        List<KeyFilter> keyFilters = Collections.emptyList();
        List<EntityKey> entityFields =
                Collections.singletonList(new EntityKey(EntityKeyType.ENTITY_FIELD, "name"));
        List<EntityKey> latestValues = Collections.emptyList();
        EntityDataSortOrder sortOrder = new EntityDataSortOrder(
                new EntityKey(EntityKeyType.ENTITY_FIELD, "createdTime"),
                EntityDataSortOrder.Direction.ASC);
        EntityDataPageLink pageLink = new EntityDataPageLink(10, 0, null, sortOrder);
        return new EntityDataQuery(entityFilter, pageLink, entityFields, latestValues, keyFilters);
    }

    /**
     * Lists entities related to one root entity. buildRelatedEntityFilter limits the search to
     * direct relations of relationType in the given direction. The key filters and keys come from
     * businessEntity's view fields, exactly as in buildFilterQuery.
     */
    public EntityDataQuery buildRelationQuery(EntityId entityId, EntitySearchDirection direction, BusinessEntity businessEntity, ViewRequest request,
                                              String relatedEntityType, EntityType entityType, ViewContext ctx, String relationType, int pageSize) {
        EntityFilter entityFilter = buildRelatedEntityFilter(entityType, relatedEntityType, direction, relationType, entityId);
        List<KeyFilter> keyFilters = buildKeyFilters(businessEntity, request, ctx);
        List<EntityKey> entityFields = getEntityKeys(businessEntity, request, ctx);
        List<EntityKey> latestValues = getLatestKeys(businessEntity, request, ctx);

        EntityDataSortOrder sortOrder = new EntityDataSortOrder(
                new EntityKey(EntityKeyType.ENTITY_FIELD, "createdTime"),
                EntityDataSortOrder.Direction.ASC);
        EntityDataPageLink pageLink = new EntityDataPageLink(pageSize, 0, null, sortOrder);
        return new EntityDataQuery(entityFilter, pageLink, entityFields, latestValues, keyFilters);
    }

    /**
     * Multi-root relation query
     */
    public EntityDataQuery buildMultiRelationQuery(Set<EntityId> entityIds, ViewRequest request, ViewContext ctx, int pageSize) {
        // Searches relations from many roots at once, up to 10 levels deep. Relation filters and
        // keys are added per child business entity in the loop below.
        RelationsQueryFilter entityFilter = new RelationsQueryFilter();
        // Returning every level keeps the intermediate entities on each path, not only the deepest
        // ones.
        entityFilter.setFetchLastLevelOnly(false);
        entityFilter.setMaxLevel(10);
        entityFilter.setMultiRoot(true);
        // Only the UUID part of each id is sent; the entity type travels separately on the next
        // line.
        entityFilter.setMultiRootEntityIds(entityIds.stream().map(id -> id.getId().toString()).collect(Collectors.toSet()));
        // The type comes from whichever id the set yields first. An empty set throws
        // NoSuchElementException here, and ids of mixed types are all sent under that one type.
        entityFilter.setMultiRootEntitiesType(entityIds.stream().findFirst().get().getEntityType());
        // Starts a mutable list, because the loop appends one RelationEntityTypeFilter per child
        // business entity to it.
        entityFilter.setFilters(Lists.newArrayList());

        // keyFilters is never filled in this method, so runtime filters do not narrow the
        // multi-root query.
        List<KeyFilter> keyFilters = Lists.newArrayList();
        List<EntityKey> entityFields = Lists.newArrayList();
        List<EntityKey> latestValues = Lists.newArrayList();

        // Ensures that several view fields of the same business entity add its relation filter and
        // keys only once.
        Set<UUID> processedBeIds = Sets.newHashSet();

        // The order of ctx.getOrderedFields decides the order of the relation filters and of the
        // appended keys. Fields whose business entity is missing from the map are skipped.
        for (ViewField viewField: ctx.getOrderedFields()) {
            BusinessEntity childBusinessEntity = ctx.getBusinessEntityMap().get(viewField.getBusinessEntityId());
            if (childBusinessEntity != null && !processedBeIds.contains(viewField.getBusinessEntityId())) {
                processedBeIds.add(viewField.getBusinessEntityId());
                // A field with no parent business entity adds nothing, but its entity is still
                // marked as processed, so later fields of that entity are skipped too.
                Optional<UUID> optParentBeId = ctx.findParentEntityId(viewField);
                if (optParentBeId.isPresent()) {
                    Relation relation = findRelationBetweenBE(ctx, optParentBeId.get(), viewField.getBusinessEntityId());
                    entityFilter.getFilters().add(buildRelationEntityTypeFilter(relation, childBusinessEntity));
                    // The first relation found sets the direction for the whole filter. For
                    // example, a FROM relation followed by a TO relation leaves the filter at
                    // FROM; the mismatch only logs a warning.
                    if (entityFilter.getDirection() == null) {
                        entityFilter.setDirection(getSearchDirection(relation));
                    } else if (entityFilter.getDirection() != getSearchDirection(relation)) {
                        log.warn("bidirectional multi-root relation query detected. Root {}", request.getRootEntityId());
                    }
                    List<EntityKey> localLatestValues = getLatestKeys(childBusinessEntity, request, ctx);
                    List<EntityKey> localEntityFields = getEntityKeys(childBusinessEntity, request, ctx);
                    // parentId is appended after each child's id, name, label and type. Because
                    // addAll keeps repeats, the fixed fields appear once per child business
                    // entity.
                    localEntityFields.add(new EntityKey(EntityKeyType.ENTITY_FIELD, "parentId"));
                    entityFields.addAll(localEntityFields);
                    latestValues.addAll(localLatestValues);
                }
            }
        }

        EntityDataSortOrder sortOrder = new EntityDataSortOrder(
                new EntityKey(EntityKeyType.ENTITY_FIELD, "createdTime"),
                EntityDataSortOrder.Direction.ASC);
        EntityDataPageLink pageLink = new EntityDataPageLink(pageSize, 0, null, sortOrder);
        return new EntityDataQuery(entityFilter, pageLink, entityFields, latestValues, keyFilters);
    }

    /**
     * Maps the child's business-entity type to a platform entity type: DEVICE and CUSTOMER map to
     * themselves, and any other type falls back to ASSET. The relation's name becomes the relation
     * type to match. The child's query must be a TbBusinessEntityQuery, or the cast throws
     * ClassCastException.
     */
    private RelationEntityTypeFilter buildRelationEntityTypeFilter(Relation relation, BusinessEntity childBE) {
        BusinessEntityType beType = ((TbBusinessEntityQuery)childBE.getQuery()).getEntityType();
        EntityType entityType = EntityType.ASSET;
        if (beType == BusinessEntityType.DEVICE) {
            entityType = EntityType.DEVICE;
        } else if (beType == BusinessEntityType.CUSTOMER) {
            entityType = EntityType.CUSTOMER;
        }

        return new RelationEntityTypeFilter(relation.getName(), Lists.newArrayList(entityType));
    }

    /**
     * Reads the edge stored in the parent node's adjacency map under the child node. It returns
     * null when the graph holds no direct edge from parent to child.
     */
    private Relation findRelationBetweenBE(ViewContext ctx, UUID parentBeId, UUID childBeId) {
        RelationNode parentNode = ctx.getRelationGraph().getNodeById(parentBeId);
        RelationNode childNode = ctx.getRelationGraph().getNodeById(childBeId);
        Relation relation = parentNode.getAdjacentNodes().get(childNode);
        return relation;
    }

    private EntitySearchDirection getSearchDirection(Relation relation) {
        // Only Direction.FROM maps to FROM; any other value maps to TO. The relation's query must
        // be a TbRelationQuery for the cast to succeed.
        return ((TbRelationQuery) relation.getQuery()).getDirection() == Direction.FROM ? EntitySearchDirection.FROM: EntitySearchDirection.TO;
    }

    /**
     * Builds key filters from the runtime filters of the entity's view fields
     */
    private List<KeyFilter> buildKeyFilters(BusinessEntity businessEntity, ViewRequest request, ViewContext ctx) {
        // A fresh mutable list is returned on every path.
        List<KeyFilter> keyFilters = Lists.newArrayList();
        // A null argument yields no key filters rather than an exception.
        if (businessEntity == null || request == null || ctx == null) {
            return keyFilters;
        }

        // Keeps only the request's view fields that point at a field of this business entity, so
        // filters on other entities in the same request are left out here.
        Set<UUID> fieldIds = businessEntity.getFields().stream().map(BusinessEntityField::getId).collect(Collectors.toSet());
        List<ViewField> viewFields = request.getFields()
                .stream()
                .filter(f -> fieldIds.contains(f.getEntityFieldId()))
                .collect(Collectors.toList());

        for (ViewField viewField: viewFields) {
            BusinessEntityField businessEntityField = ctx.getBusinessEntityFieldMap().get(viewField.getEntityFieldId());
            switch (businessEntityField.getQuery().getQueryType()) {
                case ENTITY_ID:
                    // Only the first runtime filter whose view field id matches is used; any
                    // further filters on the same view field are ignored.
                    Optional<RuntimeFilterField> idFilter = request.getRuntimeFilters().stream()
                            .filter(rf -> rf.getViewFieldId().equals(viewField.getId()))
                            .findFirst();
                    // A filter whose parameter is null is dropped, as decided by isEmptyFilter.
                    if (idFilter.isPresent() && !isEmptyFilter(idFilter.get())) {
                        // Id, name and label filters all target ENTITY_FIELD keys under fixed
                        // names; only attribute filters use the field's own key.
                        keyFilters.add(buildEntityKeyFilter(EntityKeyType.ENTITY_FIELD, "id", idFilter.get(), request, ctx));
                    }
                    break;
                case ENTITY_NAME:
                    Optional<RuntimeFilterField> nameFilter = request.getRuntimeFilters().stream()
                            .filter(rf -> rf.getViewFieldId().equals(viewField.getId()))
                            .findFirst();
                    if (nameFilter.isPresent() && !isEmptyFilter(nameFilter.get())) {
                        keyFilters.add(buildEntityKeyFilter(EntityKeyType.ENTITY_FIELD, "name", nameFilter.get(), request, ctx));
                    }
                    break;
                case ENTITY_LABEL:
                    Optional<RuntimeFilterField> labelFilter = request.getRuntimeFilters().stream()
                            .filter(rf -> rf.getViewFieldId().equals(viewField.getId()))
                            .findFirst();
                    if (labelFilter.isPresent() && !isEmptyFilter(labelFilter.get())) {
                        keyFilters.add(buildEntityKeyFilter(EntityKeyType.ENTITY_FIELD, "label", labelFilter.get(), request, ctx));
                    }
                    break;
                case ATTRIBUTE:
                    Optional<RuntimeFilterField> attrFilter = request.getRuntimeFilters().stream()
                            .filter(rf -> rf.getViewFieldId().equals(viewField.getId()))
                            .findFirst();
                    if (attrFilter.isPresent() && !isEmptyFilter(attrFilter.get())) {
                        TbBusinessEntityFieldQuery query = (TbBusinessEntityFieldQuery) businessEntityField.getQuery();
                        // The scope string picks the attribute key type. A scope other than these
                        // three adds no filter and throws nothing.
                        switch (query.getScope()) {
                            case "CLIENT_SCOPE":
                                keyFilters.add(buildEntityKeyFilter(EntityKeyType.CLIENT_ATTRIBUTE, query.getKey(), attrFilter.get(), request, ctx));
                                break;
                            case "SHARED_SCOPE":
                                keyFilters.add(buildEntityKeyFilter(EntityKeyType.SHARED_ATTRIBUTE, query.getKey(), attrFilter.get(), request, ctx));
                                break;
                            case "SERVER_SCOPE":
                                keyFilters.add(buildEntityKeyFilter(EntityKeyType.SERVER_ATTRIBUTE, query.getKey(), attrFilter.get(), request, ctx));
                                break;
                        }
                    }
                    break;
                // Filters on these field kinds are logged at debug level and dropped, so the query
                // is still built without them.
                case OWNER:
                case TELEMETRY:
                case STATE:
                case CALCULATED:
                case BATCH_CALCULATED:
                    log.debug("{} field type not supported in filter API. Skip", businessEntityField.getQuery().getQueryType());
                    break;
                // Any other query type throws IllegalStateException and aborts building the whole
                // query.
                default:
                    throw new IllegalStateException("Unsupported entity Field type for query filter " + businessEntityField.getQuery().getQueryType());
            }
        }
        return keyFilters;
    }

    /**
     * Entity field keys to fetch for each entity
     */
    private List<EntityKey> getEntityKeys(BusinessEntity businessEntity, ViewRequest request, ViewContext ctx) {
        // The four fixed entity fields always come first, in this order, whatever the view fields
        // are.
        List<EntityKey> entityKeys = Lists.newArrayList();
        entityKeys.add(new EntityKey(EntityKeyType.ENTITY_FIELD, "id"));
        entityKeys.add(new EntityKey(EntityKeyType.ENTITY_FIELD, "name"));
        entityKeys.add(new EntityKey(EntityKeyType.ENTITY_FIELD, "label"));
        entityKeys.add(new EntityKey(EntityKeyType.ENTITY_FIELD, "type"));
        List<EntityKey> latestKeys = Lists.newArrayList();

        // With a null argument, only the fixed fields are returned.
        if (businessEntity == null || request == null || ctx == null) {
            return entityKeys;
        }

        Set<UUID> fieldIds = businessEntity.getFields().stream().map(BusinessEntityField::getId).collect(Collectors.toSet());
        List<ViewField> viewFields = request.getFields()
                .stream()
                .filter(f -> fieldIds.contains(f.getEntityFieldId()))
                .collect(Collectors.toList());

        // The loop still checks each field's query type, and a type outside the listed cases
        // throws IllegalStateException. Attribute keys for these fields reach the query through
        // getLatestKeys.
        for (ViewField viewField: viewFields) {
            BusinessEntityField businessEntityField = ctx.getBusinessEntityFieldMap().get(viewField.getEntityFieldId());
            switch (businessEntityField.getQuery().getQueryType()) {
                case ENTITY_ID:
                case ENTITY_NAME:
                case ENTITY_LABEL:
                    break;
                case ATTRIBUTE:
                    TbBusinessEntityFieldQuery tbQuery = (TbBusinessEntityFieldQuery) businessEntityField.getQuery();
                    switch (tbQuery.getScope()) {
                        case "CLIENT_SCOPE":
                            latestKeys.add(new EntityKey(EntityKeyType.CLIENT_ATTRIBUTE, tbQuery.getKey()));
                            break;
                        case "SHARED_SCOPE":
                            latestKeys.add(new EntityKey(EntityKeyType.SHARED_ATTRIBUTE, tbQuery.getKey()));
                            break;
                        case "SERVER_SCOPE":
                            latestKeys.add(new EntityKey(EntityKeyType.SERVER_ATTRIBUTE, tbQuery.getKey()));
                            break;
                    }
                    break;
                case OWNER:
                case TELEMETRY:
                case STATE:
                case CALCULATED:
                case BATCH_CALCULATED:
                    log.debug("{} field type not supported in filter API. Skip", businessEntityField.getQuery().getQueryType());
                    break;
                default:
                    throw new IllegalStateException("Unsupported entity Field type for query keys " + businessEntityField.getQuery().getQueryType());
            }
        }
        return entityKeys;
    }

    /**
     * Collects one attribute key per ATTRIBUTE view field of the business entity, typed by its
     * scope. For example, a SERVER_SCOPE field with key temperature gives a SERVER_ATTRIBUTE key
     * named temperature. Every such field is included whether or not it has a runtime filter. All
     * other field kinds are ignored without logging or throwing, unlike the other two helpers.
     */
    private List<EntityKey> getLatestKeys(BusinessEntity businessEntity, ViewRequest request, ViewContext ctx) {
        List<EntityKey> latestKeys = Lists.newArrayList();

        // A null argument yields an empty list, so no latest values are requested.
        if (businessEntity == null || request == null  || ctx == null) {
            return latestKeys;
        }

        Set<UUID> fieldIds = businessEntity.getFields().stream().map(BusinessEntityField::getId).collect(Collectors.toSet());
        List<ViewField> viewFields = request.getFields()
                .stream()
                .filter(f -> fieldIds.contains(f.getEntityFieldId()))
                .collect(Collectors.toList());

        // Keys follow the order of request.getFields, and a field listed twice yields two equal
        // keys.
        for (ViewField viewField: viewFields) {
            BusinessEntityField businessEntityField = ctx.getBusinessEntityFieldMap().get(viewField.getEntityFieldId());
            switch (businessEntityField.getQuery().getQueryType()) {
                case ATTRIBUTE:
                    TbBusinessEntityFieldQuery tbQuery = (TbBusinessEntityFieldQuery) businessEntityField.getQuery();
                    // A scope outside these three adds no key.
                    switch (tbQuery.getScope()) {
                        case "CLIENT_SCOPE":
                            latestKeys.add(new EntityKey(EntityKeyType.CLIENT_ATTRIBUTE, tbQuery.getKey()));
                            break;
                        case "SHARED_SCOPE":
                            latestKeys.add(new EntityKey(EntityKeyType.SHARED_ATTRIBUTE, tbQuery.getKey()));
                            break;
                        case "SERVER_SCOPE":
                            latestKeys.add(new EntityKey(EntityKeyType.SERVER_ATTRIBUTE, tbQuery.getKey()));
                            break;
                    }
                    break;
            }
        }
        return latestKeys;
    }

    /**
     * Decides whether a runtime filter has a parameter to apply. String conditions need strParam
     * and numeric or date conditions need numericParam; only a null parameter marks the filter as
     * empty. Any other condition, including ONE_OF, never counts as empty, so a ONE_OF with an
     * empty selection still yields a filter with no predicates.
     */
    private boolean isEmptyFilter(RuntimeFilterField filterField) {
        FilterCondition condition = filterField.getCondition();
        if (condition == FilterCondition.START_WITH || condition == FilterCondition.END_WITH || condition == FilterCondition.CONTAINS) {
            return filterField.getStrParam() == null;
        } else if (condition == FilterCondition.GREATER || condition == FilterCondition.GREATER_EQUALS ||
                condition == FilterCondition.LOWER || condition == FilterCondition.LOWER_EQUALS
                || condition == FilterCondition.BEFORE || condition == FilterCondition.BEFORE_EQUALS
                || condition == FilterCondition.AFTER || condition == FilterCondition.AFTER_EQUALS) {
            return filterField.getNumericParam() == null;
        }

        return false;
    }

    /**
     * Turns one runtime filter into a KeyFilter on the key given by keyType and keyName. Every
     * branch wraps its predicates in an OR ComplexFilterPredicate, so even a single comparison is
     * sent as an OR of one predicate.
     */
    private KeyFilter buildEntityKeyFilter(EntityKeyType keyType, String keyName, RuntimeFilterField filterField,
                                           ViewRequest request, ViewContext ctx) {
        KeyFilter filter = new KeyFilter();
        filter.setKey(new EntityKey(keyType, keyName));
        List<KeyFilterPredicate> predicates = Lists.newArrayList();
        FilterCondition condition = filterField.getCondition();

        // These are the same string conditions that isEmptyFilter checks, so strParam is non-null
        // whenever the call comes from buildKeyFilters. The comparison ignores case.
        if (condition == FilterCondition.START_WITH || condition == FilterCondition.END_WITH || condition == FilterCondition.CONTAINS) {
            StringFilterPredicate.StringOperation operation = null;
            switch (filterField.getCondition()) {
                case START_WITH:
                    operation = StringFilterPredicate.StringOperation.STARTS_WITH;
                    break;
                case CONTAINS:
                    operation = StringFilterPredicate.StringOperation.CONTAINS;
                    break;
                case END_WITH:
                    operation = StringFilterPredicate.StringOperation.ENDS_WITH;
                    break;
            }

            StringFilterPredicate predicate = new StringFilterPredicate();
            predicate.setValue(FilterPredicateValue.fromString(filterField.getStrParam()));
            predicate.setOperation(operation);
            predicate.setIgnoreCase(true);
            predicates.add(predicate);

        } else if (condition == FilterCondition.GREATER || condition == FilterCondition.GREATER_EQUALS ||
                condition == FilterCondition.LOWER || condition == FilterCondition.LOWER_EQUALS) {

            // LOWER maps to LESS, and the EQUALS variants map to the inclusive operations. For
            // example, LOWER_EQUALS with 5.0 keeps values up to and including 5.0.
            NumericFilterPredicate.NumericOperation operation = null;
            switch (filterField.getCondition()) {
                case GREATER:
                    operation = NumericFilterPredicate.NumericOperation.GREATER;
                    break;
                case GREATER_EQUALS:
                    operation = NumericFilterPredicate.NumericOperation.GREATER_OR_EQUAL;
                    break;
                case LOWER:
                    operation = NumericFilterPredicate.NumericOperation.LESS;
                    break;
                case LOWER_EQUALS:
                    operation = NumericFilterPredicate.NumericOperation.LESS_OR_EQUAL;
                    break;
            }

            NumericFilterPredicate predicate = new NumericFilterPredicate();
            // isEmptyFilter has already ruled out a null numericParam for calls from
            // buildKeyFilters.
            predicate.setValue(FilterPredicateValue.fromDouble(filterField.getNumericParam()));
            predicate.setOperation(operation);
            predicates.add(predicate);
        } else if (condition == FilterCondition.BEFORE || condition == FilterCondition.BEFORE_EQUALS
                || condition == FilterCondition.AFTER || condition == FilterCondition.AFTER_EQUALS) {

            // Date conditions reuse numeric comparison on numericParam, so the date is compared as
            // a number: AFTER becomes GREATER and BEFORE becomes LESS. For example, AFTER_EQUALS
            // with 1000 keeps values of at least 1000.
            NumericFilterPredicate.NumericOperation operation = null;
            switch (filterField.getCondition()) {
                case AFTER:
                    operation = NumericFilterPredicate.NumericOperation.GREATER;
                    break;
                case AFTER_EQUALS:
                    operation = NumericFilterPredicate.NumericOperation.GREATER_OR_EQUAL;
                    break;
                case BEFORE:
                    operation = NumericFilterPredicate.NumericOperation.LESS;
                    break;
                case BEFORE_EQUALS:
                    operation = NumericFilterPredicate.NumericOperation.LESS_OR_EQUAL;
                    break;
            }

            NumericFilterPredicate predicate = new NumericFilterPredicate();
            predicate.setValue(FilterPredicateValue.fromDouble(filterField.getNumericParam()));
            predicate.setOperation(operation);
            predicates.add(predicate);
        } else if (condition == FilterCondition.ONE_OF) {
            // predicate type depends on the field type
            Set<String> selection = filterField.getSelection();
            ComplexFilterPredicate complexFilterPredicate = new ComplexFilterPredicate();
            complexFilterPredicate.setOperation(ComplexFilterPredicate.ComplexOperation.OR);

            // The view field is looked up again by the filter's view field id to learn the value
            // type of its business field. If the request holds no such field, get throws
            // NoSuchElementException.
            ViewField filteredViewField = request.getFields().stream().filter(viewField -> filterField.getViewFieldId().equals(viewField.getId())).findAny().get();
            BusinessEntityField filteredBusinessEntityField = ctx.getBusinessEntityFieldMap().get(filteredViewField.getEntityFieldId());

            // The field's value type decides how each selected string is parsed: numbers and dates
            // through Double.parseDouble, booleans through Boolean.parseBoolean, and strings as
            // given.
            switch (filteredBusinessEntityField.getType()) {
                case NUMERIC:
                case DATE:
                    // For example, the selection 1 and 2.5 gives EQUAL 1.0 OR EQUAL 2.5. Text that
                    // is not a number makes Double.parseDouble throw NumberFormatException.
                    for (String value : selection) {
                        NumericFilterPredicate predicate = new NumericFilterPredicate();
                        predicate.setValue(FilterPredicateValue.fromDouble(Double.parseDouble(value)));
                        predicate.setOperation(NumericFilterPredicate.NumericOperation.EQUAL);
                        predicates.add(predicate);
                    }
                    break;
                case BOOLEAN:
                    // Boolean.parseBoolean returns true only for true in any letter case, so any
                    // other text selects false.
                    for (String value : selection) {
                        BooleanFilterPredicate predicate = new BooleanFilterPredicate();
                        predicate.setValue(FilterPredicateValue.fromBoolean(Boolean.parseBoolean(value)));
                        predicate.setOperation(BooleanFilterPredicate.BooleanOperation.EQUAL);
                        predicates.add(predicate);
                    }
                    break;
                case STRING:
                    // Each name is an exact, case-insensitive match, and the OR means a value
                    // passes when it equals any one of them.
                    for (String name : selection) {
                        StringFilterPredicate predicate = new StringFilterPredicate();
                        predicate.setValue(FilterPredicateValue.fromString(name));
                        predicate.setOperation(StringFilterPredicate.StringOperation.EQUAL);
                        predicate.setIgnoreCase(true);
                        predicates.add(predicate);
                    }
                    break;
                default:
                    // Any other field type throws IllegalStateException instead of sending an
                    // empty selection.
                    throw new IllegalStateException("Field type cannot be Calculated or Blank in the query builder.");
            }
            complexFilterPredicate.setPredicates(predicates);
            filter.setPredicate(complexFilterPredicate);

            // Returns early because this branch has already set its own OR predicate on the
            // filter.
            return filter;
        }

        // Reached by the string, numeric and date branches, and by any condition none of the
        // branches matches; in that last case the OR holds no predicates.
        ComplexFilterPredicate complexFilterPredicate = new ComplexFilterPredicate();
        complexFilterPredicate.setOperation(ComplexFilterPredicate.ComplexOperation.OR);
        complexFilterPredicate.setPredicates(predicates);
        filter.setPredicate(complexFilterPredicate);

        return filter;
    }

    /**
     * Builds a one-level relation search from rootId in the given direction. Devices and assets
     * use typed search filters narrowed to one device or asset type. Customers use a generic
     * relations filter whose relation-type filter lists no entity types, and the type argument is
     * not used for them. Any other entity type throws IllegalStateException.
     */
    private EntityFilter buildRelatedEntityFilter(EntityType entityType, String type, EntitySearchDirection direction, String relationType, EntityId rootId) {
        if (EntityType.DEVICE.equals(entityType)) {
            DeviceSearchQueryFilter entityFilter = new DeviceSearchQueryFilter();
            entityFilter.setDeviceTypes(Collections.singletonList(type));
            entityFilter.setDirection(direction);
            entityFilter.setFetchLastLevelOnly(false);
            entityFilter.setRelationType(relationType);
            // Max level 1 returns only the direct relations of rootId. relationType restricts
            // which relation edges are followed.
            entityFilter.setMaxLevel(1);
            entityFilter.setRootEntity(rootId);
            return entityFilter;
        } else if (EntityType.ASSET.equals(entityType)) {
            AssetSearchQueryFilter entityFilter = new AssetSearchQueryFilter();
            entityFilter.setAssetTypes(Collections.singletonList(type));
            entityFilter.setDirection(direction);
            entityFilter.setFetchLastLevelOnly(false);
            entityFilter.setRelationType(relationType);
            entityFilter.setMaxLevel(1);
            entityFilter.setRootEntity(rootId);
            return entityFilter;
        } else if (EntityType.CUSTOMER.equals(entityType)) {
            // The relation type is the only constraint placed on the related customers.
            RelationEntityTypeFilter relTypeFilter = new RelationEntityTypeFilter(relationType, Collections.emptyList());
            RelationsQueryFilter entityFilter = new RelationsQueryFilter();
            entityFilter.setDirection(direction);
            entityFilter.setFetchLastLevelOnly(false);
            entityFilter.setFilters(Lists.newArrayList(relTypeFilter));
            entityFilter.setMaxLevel(1);
            entityFilter.setRootEntity(rootId);
            return entityFilter;
        }
        throw new IllegalStateException("Entity type not supported: " + entityType);
    }

    /**
     * Chooses the filter that lists entities of one kind. Device and asset filters match the given
     * type, while customers are matched by entity type alone and the type argument does not apply
     * to them. Every branch sets the name filter to an empty string, and any other entity type
     * throws IllegalStateException.
     */
    private EntityFilter getEntityFilter(EntityType entityType, String type) {
        if (EntityType.DEVICE.equals(entityType)) {
            DeviceTypeFilter filter = new DeviceTypeFilter();
            filter.setDeviceType(type);
            filter.setDeviceNameFilter("");
            return filter;
        } else if (EntityType.ASSET.equals(entityType)) {
            AssetTypeFilter filter = new AssetTypeFilter();
            filter.setAssetType(type);
            filter.setAssetNameFilter("");
            return filter;
        } else if (EntityType.CUSTOMER.equals(entityType)) {
            EntityNameFilter filter = new EntityNameFilter();
            filter.setEntityType(EntityType.CUSTOMER);
            filter.setEntityNameFilter("");
            return filter;
        }
        throw new IllegalStateException("Entity type not supported: " + entityType);
    }
}
