/*
 * Reads and writes view configurations through ViewConfigRepository, limiting queries to the
 * caller's tenant and a customer id set. Full reads turn ViewConfigDto rows into ViewConfig with
 * toData. The lite queries return raw column arrays that mapArrayToObject turns into
 * ViewConfigLite, so the column order of those queries must match its index order. Apart from
 * save, writes are repository updates that rename, delete, move configs between collections, set
 * the favorite flag or set the stored parent path. findByIdWithoutSecurity and
 * findViewConfigNamesByIdSet take no user and no customer set.
 */
package org.evriren.trendz.dao.view;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.server.common.data.id.EntityId;
import org.evriren.trendz.domain.definition.view.config.ViewConfig;
import org.evriren.trendz.domain.definition.view.config.ViewConfigLite;
import org.evriren.trendz.domain.definition.view.config.ViewType;
import org.evriren.trendz.security.JwtSecurityUser;

@Service
@Transactional
public class ViewConfigDao {

    private static final Logger log = LoggerFactory.getLogger(ViewConfigDao.class);

    @Autowired
    private ViewConfigRepository viewConfigRepository;

    @Autowired
    private EntityManager entityManager;

    public Set<ViewConfig> getAll(final JwtSecurityUser user, final Set<UUID> customerIdSet) {
        return viewConfigRepository.findAllByUserSet(user.getTenantId(), customerIdSet).stream()
                .map(ViewConfigDto::toData)
                .collect(Collectors.toSet());
    }

    /**
     * Lite results skip the full entity and are built column by column in mapArrayToObject.
     */
    public Set<ViewConfigLite> getAllLite(final JwtSecurityUser user, final Set<UUID> customerIdSet) {
        return viewConfigRepository.findAllLiteByUserSet(user.getTenantId(), customerIdSet).stream()
                .map(this::mapArrayToObject)
                .collect(Collectors.toSet());
    }

    public Set<ViewConfigLite> getAllLiteByIdSet(final JwtSecurityUser user, final Set<UUID> customerIdSet,
                                                 final Set<UUID> configIdSet) {
        // When either set is empty, no query runs and an immutable empty set is returned, so
        // callers must not add to the result.
        if (configIdSet.isEmpty() || customerIdSet.isEmpty()) {
            return Set.of();
        }
        return viewConfigRepository.findAllLiteByUserSetAndConfigIdSet(user.getTenantId(), customerIdSet,
                configIdSet).stream()
                .map(this::mapArrayToObject)
                .collect(Collectors.toSet());
    }

    public Set<ViewConfigLite> getAllLiteByCollection(final JwtSecurityUser user, final Set<UUID> customerIdSet,
                                                      final UUID collectionId) {
        return viewConfigRepository.findAllLiteByUserSetAndCollectionId(user.getTenantId(), customerIdSet, collectionId)
                .stream()
                .map(this::mapArrayToObject)
                .collect(Collectors.toSet());
    }

    public Set<ViewConfigLite> getAllLiteByCollectionSet(final JwtSecurityUser user, final Set<UUID> customerIdSet,
                                                         final Set<UUID> collectionIdSet) {
        return viewConfigRepository.findAllLiteByUserSetAndCollectionIdSet(user.getTenantId(), customerIdSet,
                collectionIdSet).stream()
                .map(this::mapArrayToObject)
                .collect(Collectors.toSet());
    }

    public Set<ViewConfigLite> getAllLiteByWord(final JwtSecurityUser user, final Set<UUID> customerIdSet,
                                                final String word) {
        return viewConfigRepository.findAllLiteByUserSetAndWord(user.getTenantId(), customerIdSet, word).stream()
                .map(this::mapArrayToObject)
                .collect(Collectors.toSet());
    }

    /**
     * Uses the inherited findById, which has no tenant or customer condition, so a config with
     * this id is returned whoever owns it. It is detached before conversion, as in
     * findByUserAndId.
     */
    public Optional<ViewConfig> findByIdWithoutSecurity(final UUID id) {
        return viewConfigRepository.findById(id)
                .map(vc -> {
                    entityManager.detach(vc);
                    return vc;
                })
                .map(ViewConfigDto::toData);
    }

    /**
     * Detaching stops the persistence context from tracking the loaded row for the rest of the
     * transaction; toData then copies it into a new ViewConfig.
     */
    public Optional<ViewConfig> findByUserAndId(final JwtSecurityUser user, final Set<UUID> customerIdSet, final UUID id) {
        return viewConfigRepository.findByIdAndUserSet(id, user.getTenantId(), customerIdSet)
                .map(vc -> {
                    entityManager.detach(vc);
                    return vc;
                })
                .map(ViewConfigDto::toData);
    }

    /**
     * Like the collection rename, a non-matching id or owner changes nothing and raises no error.
     */
    public void rename(final String newName, final JwtSecurityUser user, final Set<UUID> customerIdSet,
                       final UUID id) {
        viewConfigRepository.renameByIdAndUserSet(newName, id, user.getTenantId(), customerIdSet);
    }

    /**
     * Unlike ViewCollectionDao.save, this sets no timestamps and does not check the name. Tenant
     * and customer are overwritten from the user, and a null collection id is stored as
     * EntityId.NULL_UUID.
     */
    public ViewConfig save(final JwtSecurityUser user, final ViewConfig viewConfig) {
        viewConfig.setTenantId(user.getTenantId());
        viewConfig.setCustomerId(user.getCustomerId());
        if (viewConfig.getCollectionId() == null) {
            viewConfig.setCollectionId(EntityId.NULL_UUID);
        }
        return viewConfigRepository.save(ViewConfigDto.from(viewConfig)).toData();
    }

    public void deleteById(final JwtSecurityUser user, final Set<UUID> customerIdSet, final UUID id) {
        viewConfigRepository.deleteByIdAndUserSet(id, user.getTenantId(), customerIdSet);
    }

    public void deleteByIdSet(final JwtSecurityUser user, final Set<UUID> customerIdSet, final Set<UUID> idSet) {
        viewConfigRepository.deleteByIdSetAndUserSet(idSet, user.getTenantId(), customerIdSet);
    }

    /**
     * Moves every config in idSet to the collection parent in one update, limited to the tenant
     * and customer set.
     */
    public void moveByIdSetAndParent(final JwtSecurityUser user, final Set<UUID> customerIdSet, final Set<UUID> idSet,
                                     final UUID parent) {
        viewConfigRepository.moveByIdSetAndParent(idSet, user.getTenantId(), customerIdSet, parent);
    }

    public Set<ViewConfigLite> getAllFavorite(final JwtSecurityUser user, final Set<UUID> customerIdSet) {
        return viewConfigRepository.findAllFavoriteByUserSet(user.getTenantId(), customerIdSet).stream()
                .map(this::mapArrayToObject)
                .collect(Collectors.toSet());
    }

    /**
     * addToFavorite and removeFromFavorite share one update that writes true or false to the
     * favorite flag of a single config.
     */
    public void addToFavorite(final JwtSecurityUser user, final Set<UUID> customerIdSet, final UUID id) {
        viewConfigRepository.setFavoriteByIdAndUserSet(true, id, user.getTenantId(), customerIdSet);
    }

    public void removeFromFavorite(final JwtSecurityUser user, final Set<UUID> customerIdSet, final UUID id) {
        viewConfigRepository.setFavoriteByIdAndUserSet(false, id, user.getTenantId(), customerIdSet);
    }

    /**
     * The parent path is stored on each config rather than computed, so it changes only when this
     * runs. newParentPath is written to the configs the repository query matches for parentId
     * within the tenant and customer set.
     */
    public void setParentPathByParentId(final JwtSecurityUser user, final Set<UUID> customerIdSet,
                                        final UUID parentId, final String newParentPath) {
        viewConfigRepository.setParentPathByParentIdAndUserSet(user.getTenantId(), customerIdSet, parentId, newParentPath);
    }

    /**
     * Takes no user or customer set, so the result depends only on the ids given.
     */
    public List<String> findViewConfigNamesByIdSet(final Set<UUID> viewConfigIdSet) {
        return viewConfigRepository.findViewConfigNamesByIdSet(viewConfigIdSet);
    }

    /**
     * Reads a twelve-column row by position: id, tenant, customer, collection, parent path, name,
     * view type, created and updated times, cache and save task ids, and favorite. The i++ chain
     * makes this order the contract with the lite queries. The view type string must exactly match
     * a ViewType constant name, or valueOf throws. taskStatus is always left null here.
     */
    private ViewConfigLite mapArrayToObject(Object[] dataArray) {
        int i = 0;
        return ViewConfigLite.builder()
                .id((UUID) dataArray[i++])
                .tenantId((UUID) dataArray[i++])
                .customerId((UUID) dataArray[i++])
                .collectionId((UUID) dataArray[i++])
                .parentPath((String) dataArray[i++])
                .name((String) dataArray[i++])
                .viewType(ViewType.valueOf((String) dataArray[i++]))
                .createdAt((Long) dataArray[i++])
                .updatedAt((Long) dataArray[i++])
                .cacheTaskId((UUID) dataArray[i++])
                .saveTaskId((UUID) dataArray[i++])
                .favorite((Boolean) dataArray[i++])
                .taskStatus(null)
                .build();
    }
}
