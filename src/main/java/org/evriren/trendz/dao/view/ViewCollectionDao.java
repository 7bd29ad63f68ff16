/*
 * Stores and reads view collections, which form a tree through their parent id. Every repository
 * query used here is limited to the caller's tenant and to a customer id set. Each method hands
 * off to ViewCollectionRepository and turns the returned ViewCollectionDto rows into
 * ViewCollection objects with toData. save goes the other way with ViewCollectionDto.from. Reads,
 * renames, deletes and moves take the tenant from the JwtSecurityUser but the customer set from
 * the caller, so that set decides whose rows are visible. save instead stamps both tenant and
 * customer from the user.
 */
package org.evriren.trendz.dao.view;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.trendz.domain.definition.view.config.ViewCollection;
import org.evriren.trendz.exception.view.TrendzViewException;
import org.evriren.trendz.security.JwtSecurityUser;

@Service
@Transactional
public class ViewCollectionDao {

    private static final Logger log = LoggerFactory.getLogger(ViewCollectionDao.class);

    private final ViewCollectionRepository viewCollectionRepository;

    private final EntityManager entityManager;

    public ViewCollectionDao(ViewCollectionRepository viewCollectionRepository,
                             EntityManager entityManager) {
        this.viewCollectionRepository = viewCollectionRepository;
        this.entityManager = entityManager;
    }

    /**
     * Results are collected into a Set, so any row order the query produced is lost.
     */
    public Set<ViewCollection> findAll(final JwtSecurityUser user, final Set<UUID> customerIdSet) {
        return viewCollectionRepository.findAllByUserSet(user.getTenantId(), customerIdSet).stream()
                .map(ViewCollectionDto::toData).collect(Collectors.toSet());
    }

    public Set<ViewCollection> findAllByIdSet(final JwtSecurityUser user, final Set<UUID> customerIdSet,
                                              final Set<UUID> idSet) {
        return viewCollectionRepository.findAllByIdSetAndUserSet(user.getTenantId(), customerIdSet, idSet)
                .stream()
                .map(ViewCollectionDto::toData)
                .collect(Collectors.toSet());
    }

    public Set<ViewCollection> findAllByParentCollectionSet(final JwtSecurityUser user, final Set<UUID> customerIdSet,
                                                            final Set<UUID> parentCollectionIdSet) {
        return viewCollectionRepository.findAllByParentCollectionSetAndUserSet(parentCollectionIdSet,
                user.getTenantId(), customerIdSet).stream()
                .map(ViewCollectionDto::toData).collect(Collectors.toSet());
    }

    /**
     * The prefix is bound into a LIKE pattern with a trailing wildcard, so "Sales" matches "Sales"
     * and "Sales Q1" but not "Old Sales".
     */
    public Set<ViewCollection> findAllByPrefix(final JwtSecurityUser user, final Set<UUID> customerIdSet,
                                               final String prefix) {
        return viewCollectionRepository.findAllByUserSetAndPrefix(user.getTenantId(), customerIdSet, prefix).stream()
                .map(ViewCollectionDto::toData).collect(Collectors.toSet());
    }

    /**
     * Detaching takes the loaded row out of the persistence context, so it is no longer tracked
     * for the rest of the transaction. toData then copies its fields into a new ViewCollection.
     */
    public Optional<ViewCollection> findByIdAndUserSet(final JwtSecurityUser user, final Set<UUID> customerIdSet,
                                                       final UUID id) {
        return viewCollectionRepository.findByIdAndUserSet(id, user.getTenantId(), customerIdSet)
                .map(vc -> {
                    entityManager.detach(vc);
                    return vc;
                })
                .map(ViewCollectionDto::toData);
    }

    /**
     * The update returns nothing, so a wrong id or an id outside the tenant and customer set
     * changes no row and raises no error.
     */
    public void renameById(final String newName, final JwtSecurityUser user, final Set<UUID> customerIdSet,
                           final UUID id) {
        viewCollectionRepository.renameByUserSetAndId(newName, id, user.getTenantId(), customerIdSet);
    }

    /**
     * A null id marks a new collection: only then is creationTs set, and the entity's generator
     * assigns the id on save. updateTs is set on every call. For example, now = 1000 gives a new
     * collection creationTs 1000 and updateTs 1000, while an existing one keeps whatever
     * creationTs the passed object carries.
     */
    public ViewCollection save(final JwtSecurityUser user, final ViewCollection collection) {
        final long now = System.currentTimeMillis();
        if (collection.getId() == null) {
            collection.setCreationTs(now);
        }
        collection.setUpdateTs(now);

        // Tenant and customer are always overwritten from the user, so a saved collection belongs
        // to the caller's own customer, not to one from a customer set.
        collection.setTenantId(user.getTenantId());
        collection.setCustomerId(user.getCustomerId());

        // A missing parent is stored as EntityId.NULL_UUID rather than null, so
        // findAllByParentCollectionSet can find these rows by passing that value in its IN list.
        if (collection.getParentId() == null) {
            collection.setParentId(EntityId.NULL_UUID);
        }
        // The name check runs after the input object has been changed, so on failure the caller's
        // object already carries the new timestamps, tenant, customer and parent.
        if (StringUtils.isEmpty(collection.getName())) {
            throw new TrendzViewException("Collection name must not be empty");
        }

        // The saved entity is converted back, so a new collection comes back with its generated
        // id.
        return viewCollectionRepository.save(ViewCollectionDto.from(collection)).toData();
    }

    /**
     * Only this row is deleted; nothing in this method touches child collections or the configs
     * that point at it.
     */
    public void deleteById(final JwtSecurityUser user, final Set<UUID> customerIdSet, final UUID id) {
        viewCollectionRepository.deleteByUserSetAndId(id, user.getTenantId(), customerIdSet);
    }

    public void deleteByIdSet(final JwtSecurityUser user, final Set<UUID> customerIdSet, final Set<UUID> idSet) {
        viewCollectionRepository.deleteByUserSetAndIdSet(idSet, user.getTenantId(), customerIdSet);
    }

    /**
     * All ids in idSet receive the same parentId in one update; rows outside the tenant or
     * customer set are left as they are.
     */
    public void moveByIdSetAndParent(final JwtSecurityUser user, final Set<UUID> customerIdSet, final Set<UUID> idSet,
                                     final UUID parentId) {
        viewCollectionRepository.moveByUserSetAndIdSetAndParentId(idSet, user.getTenantId(), customerIdSet, parentId);
    }

    /**
     * The recursive query yields names starting at the collection itself and climbing towards its
     * ancestors, and each row is read as an array whose first element is collection_name.
     * Reversing puts the topmost ancestor first: C under B under A comes back as C, B, A and is
     * returned as A, B, C.
     */
    public List<String> getParentPathById(final JwtSecurityUser user, final Set<UUID> customerIdSet, final UUID id) {
        final List<String> path = viewCollectionRepository.getParentPathById(id, user.getTenantId(), customerIdSet).stream()
                .map(objects -> (String) objects[0])
                .collect(Collectors.toList());
        Collections.reverse(path);
        return path;
    }

}
