/*
 * Declares Spring Data JPA queries over ViewConfigDto. Spring builds each method from its @Query
 * and binds arguments by their @Param names. The reads return either whole entities or lite rows
 * of twelve columns. The modifying statements set the favorite flag, rename, delete, or move views
 * and their paths. Lite rows carry no entity, so callers read each Object[] by position.
 */
package org.evriren.trendz.dao.view;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Every query here is scoped by tenantId plus a customer id set, except
 * findViewConfigNamesByIdSet, which filters on ids alone.
 */
@Repository
public interface ViewConfigRepository extends CrudRepository<ViewConfigDto, UUID> {

    /**
     * Each lite row is an Object[] whose indexes follow the select list: 0 id, 1 tenantId, 2
     * customerId, 3 collectionId, 4 parentPath, 5 name, 6 viewType, 7 createdAt, 8 updatedAt, 9
     * taskId, 10 calculatedTelemetrySavingTaskId, 11 favorite. The other lite queries use the same
     * order, so changing it here means changing it in all of them and wherever rows are read by
     * index.
     */
    @Query(value = "select vc.id, vc.tenantId, vc.customerId, vc.collectionId, vc.parentPath, vc.name, vc.viewType, vc.createdAt, vc.updatedAt, vc.taskId, vc.calculatedTelemetrySavingTaskId, vc.favorite from ViewConfigDto vc where vc.tenantId = :tenantId and vc.collectionId = :collectionId and vc.customerId in (:customerIdSet)")
    List<Object[]> findAllLiteByUserSetAndCollectionId(@Param("tenantId") UUID tenantId,
                                              @Param("customerIdSet") Set<UUID> customerIdSet,
                                              @Param("collectionId") UUID collectionId);

    /**
     * Same twelve-column rows, but a view matches when its collectionId is any member of
     * collectionIdSet, so one call covers several collections.
     */
    @Query(value = "select vc.id, vc.tenantId, vc.customerId, vc.collectionId, vc.parentPath, vc.name, vc.viewType, vc.createdAt, vc.updatedAt, vc.taskId, vc.calculatedTelemetrySavingTaskId, vc.favorite from ViewConfigDto vc where vc.tenantId = :tenantId and vc.collectionId in (:collectionIdSet) and vc.customerId in (:customerIdSet)")
    List<Object[]> findAllLiteByUserSetAndCollectionIdSet(@Param("tenantId") UUID tenantId,
                                              @Param("customerIdSet") Set<UUID> customerIdSet,
                                              @Param("collectionIdSet") Set<UUID> collectionIdSet);

    /**
     * An id whose view lies in another tenant, or whose customerId is not in customerIdSet, is
     * dropped without error. The result can therefore hold fewer rows than configIdSet has ids.
     */
    @Query(value = "select vc.id, vc.tenantId, vc.customerId, vc.collectionId, vc.parentPath, vc.name, vc.viewType, vc.createdAt, vc.updatedAt, vc.taskId, vc.calculatedTelemetrySavingTaskId, vc.favorite from ViewConfigDto vc where vc.id in (:configIdSet) and vc.tenantId = :tenantId and vc.customerId in (:customerIdSet)")
    List<Object[]> findAllLiteByUserSetAndConfigIdSet(@Param("tenantId") UUID tenantId,
                                              @Param("customerIdSet") Set<UUID> customerIdSet,
                                              @Param("configIdSet") Set<UUID> configIdSet);

    /**
     * Matches a substring of the name without regard to case: both sides are lowercased and word
     * is wrapped in %, so "Temp" finds "Room temperature". An empty word gives the pattern %%,
     * which matches every in-scope view with a non-null name.
     */
    @Query(value = "select vc.id, vc.tenantId, vc.customerId, vc.collectionId, vc.parentPath, vc.name, vc.viewType, vc.createdAt, vc.updatedAt, vc.taskId, vc.calculatedTelemetrySavingTaskId, vc.favorite from ViewConfigDto vc where vc.tenantId = :tenantId and vc.customerId in (:customerIdSet) and lower(vc.name) like lower(concat('%', :word, '%'))")
    List<Object[]> findAllLiteByUserSetAndWord(@Param("tenantId") UUID tenantId,
                                      @Param("customerIdSet") Set<UUID> customerIdSet,
                                      @Param("word") String word);

    /**
     * Object[] uses identity equality, so this Set never merges rows with equal contents and holds
     * one row per view.
     */
    @Query(value = "select vc.id, vc.tenantId, vc.customerId, vc.collectionId, vc.parentPath, vc.name, vc.viewType, vc.createdAt, vc.updatedAt, vc.taskId, vc.calculatedTelemetrySavingTaskId, vc.favorite from ViewConfigDto vc where vc.tenantId = :tenantId and vc.customerId in (:customerIdSet)")
    Set<Object[]> findAllLiteByUserSet(@Param("tenantId") UUID tenantId,
                                       @Param("customerIdSet") Set<UUID> customerIdSet);

    /**
     * Loads full entities, with the same tenant and customer scope as findAllLiteByUserSet.
     */
    @Query(value = "select vc from ViewConfigDto vc where vc.tenantId = :tenantId and vc.customerId in (:customerIdSet)")
    Set<ViewConfigDto> findAllByUserSet(@Param("tenantId") UUID tenantId,
                                       @Param("customerIdSet") Set<UUID> customerIdSet);

    /**
     * Empty when the id does not exist or the view is out of the tenant or customer scope; the
     * result cannot tell these cases apart.
     */
    @Query(value = "select vc from ViewConfigDto vc where vc.id = :id and vc.tenantId = :tenantId and vc.customerId in (:customerIdSet)")
    Optional<ViewConfigDto> findByIdAndUserSet(@Param("id") UUID id,
                                  @Param("tenantId") UUID tenantId,
                                  @Param("customerIdSet") Set<UUID> customerIdSet);

    /**
     * Only views whose favorite flag is true, in the same lite row layout.
     */
    @Query(value = "select vc.id, vc.tenantId, vc.customerId, vc.collectionId, vc.parentPath, vc.name, vc.viewType, vc.createdAt, vc.updatedAt, vc.taskId, vc.calculatedTelemetrySavingTaskId, vc.favorite from ViewConfigDto vc where vc.tenantId = :tenantId and vc.customerId in (:customerIdSet) and vc.favorite = true")
    Set<Object[]> findAllFavoriteByUserSet(@Param("tenantId") UUID tenantId,
                                          @Param("customerIdSet") Set<UUID> customerIdSet);

    /**
     * A bulk JPQL update that writes the database directly, needs a transaction, and leaves
     * already-loaded ViewConfigDto instances unrefreshed. It returns nothing, so an out-of-scope
     * id changes no row and raises no error.
     */
    @Query(value = "update ViewConfigDto vc set vc.favorite = :favorite where vc.id = :id and vc.tenantId = :tenantId and vc.customerId in (:customerIdSet)")
    @Modifying
    void setFavoriteByIdAndUserSet(@Param("favorite") boolean favorite,
                                  @Param("id") UUID id,
                                  @Param("tenantId") UUID tenantId,
                                  @Param("customerIdSet") Set<UUID> customerIdSet);

    /**
     * Same bulk-update rules as setFavoriteByIdAndUserSet; only name is written, and updatedAt is
     * not set by this statement.
     */
    @Query(value = "update ViewConfigDto vc set vc.name = :name where vc.id = :id and vc.tenantId = :tenantId and vc.customerId in (:customerIdSet)")
    @Modifying
    void renameByIdAndUserSet(@Param("name") String name,
                                  @Param("id") UUID id,
                                  @Param("tenantId") UUID tenantId,
                                  @Param("customerIdSet") Set<UUID> customerIdSet);

    /**
     * A bulk JPQL delete that removes rows without loading entities, so JPA cascades and lifecycle
     * callbacks on ViewConfigDto do not run.
     */
    @Query(value = "delete from ViewConfigDto vc where vc.id = :id and vc.tenantId = :tenantId and vc.customerId in (:customerIdSet)")
    @Modifying
    void deleteByIdAndUserSet(@Param("id") UUID id,
                                  @Param("tenantId") UUID tenantId,
                                  @Param("customerIdSet") Set<UUID> customerIdSet);

    /**
     * Ids outside the tenant or customer scope are skipped, while the in-scope ones are still
     * deleted.
     */
    @Query(value = "delete from ViewConfigDto vc where vc.id in (:idSet) and vc.tenantId = :tenantId and vc.customerId in (:customerIdSet)")
    @Modifying
    void deleteByIdSetAndUserSet(@Param("idSet") Set<UUID> idSet,
                               @Param("tenantId") UUID tenantId,
                               @Param("customerIdSet") Set<UUID> customerIdSet);

    /**
     * Changes only collectionId; parentPath is left as it was and is updated separately by
     * setParentPathByParentIdAndUserSet.
     */
    @Query(value = "update ViewConfigDto vc set vc.collectionId = :parentId where vc.id in (:idSet) and vc.tenantId = :tenantId and vc.customerId in (:customerIdSet)")
    @Modifying
    void moveByIdSetAndParent(@Param("idSet") Set<UUID> idSet,
                               @Param("tenantId") UUID tenantId,
                               @Param("customerIdSet") Set<UUID> customerIdSet,
                               @Param("parentId") UUID parentId
    );

    /**
     * Matches on collectionId = parentId, so every view in that collection gets the new
     * parentPath.
     */
    @Query(value = "update ViewConfigDto vc set vc.parentPath = :parentPath where vc.collectionId = :parentId and vc.tenantId = :tenantId and vc.customerId in (:customerIdSet)")
    @Modifying
    void setParentPathByParentIdAndUserSet(@Param("tenantId") UUID tenantId,
                               @Param("customerIdSet") Set<UUID> customerIdSet,
                               @Param("parentId") UUID parentId,
                               @Param("parentPath") String parentPath
    );

    /**
     * Returns names only, with no tenant or customer filter.
     */
    @Query(value = "select vc.name from ViewConfigDto vc where vc.id in (:viewConfigIdSet)")
    List<String> findViewConfigNamesByIdSet(@Param("viewConfigIdSet") Set<UUID> viewConfigIdSet);

}
