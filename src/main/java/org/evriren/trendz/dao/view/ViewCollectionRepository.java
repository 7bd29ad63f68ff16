/*
 * Spring Data repository for ViewCollectionDto. Its custom JPQL and native queries all bind a
 * tenant id and a customer id set, so reads, renames, deletes and moves only reach rows of those
 * customers. The modifying queries run as bulk updates or deletes that skip entity loading and
 * return nothing, so callers cannot tell how many rows changed. They rely on the caller's
 * transaction, which ViewCollectionDao provides through @Transactional. getParentPathById walks
 * the parent chain in SQL with a recursive common table expression.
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

@Repository
public interface ViewCollectionRepository extends CrudRepository<ViewCollectionDto, UUID> {

    /**
     * The customer set is expanded into the IN list, so a row matches only when its customer id is
     * one of its members.
     */
    @Query("select vc from ViewCollectionDto vc where vc.tenantId = :tenantId and vc.customerId in (:customerIdSet)")
    Set<ViewCollectionDto> findAllByUserSet(@Param("tenantId") final UUID tenantId,
                                            @Param("customerIdSet") final Set<UUID> customerIdSet);

    @Query("select vc from ViewCollectionDto vc where vc.parentId in (:parentIds)" +
            " and vc.tenantId = :tenantId and vc.customerId in (:customerIdSet)")
    Set<ViewCollectionDto> findAllByParentCollectionSetAndUserSet(@Param("parentIds") final Set<UUID> parentCollectionIdSet,
                                                               @Param("tenantId") final UUID tenantId,
                                                               @Param("customerIdSet") final Set<UUID> customerIdSet);

    @Query("select vc from ViewCollectionDto vc where vc.id in (:idSet)" +
            " and vc.tenantId = :tenantId and vc.customerId in (:customerIdSet)")
    Set<ViewCollectionDto> findAllByIdSetAndUserSet(@Param("tenantId") final UUID tenantId,
                                                    @Param("customerIdSet") final Set<UUID> customerIdSet,
                                                    @Param("idSet") final Set<UUID> idSet);

    /**
     * The bound prefix is followed by the % wildcard, so only names starting with it match.
     */
    @Query("select vc from ViewCollectionDto vc where vc.tenantId = :tenantId and vc.customerId in (:customerIdSet)" +
            " and vc.name like :prefix%")
    Set<ViewCollectionDto> findAllByUserSetAndPrefix(@Param("tenantId") final UUID tenantId,
                                                     @Param("customerIdSet") final Set<UUID> customerIdSet,
                                                     @Param("prefix") final String prefix);

    @Query("select vc from ViewCollectionDto vc where vc.id = :id" +
            " and vc.tenantId = :tenantId and vc.customerId in (:customerIdSet)")
    Optional<ViewCollectionDto> findByIdAndUserSet(@Param("id") final UUID id,
                                                   @Param("tenantId") final UUID tenantId,
                                                   @Param("customerIdSet") final Set<UUID> customerIdSet);

    /**
     * This bulk update does not clear the persistence context, so an entity already loaded in the
     * same context keeps its old name until it is read again.
     */
    @Query("update ViewCollectionDto vc set vc.name = :name where vc.id = :id and vc.tenantId = :tenantId" +
            " and vc.customerId in (:customerIdSet)")
    @Modifying
    void renameByUserSetAndId(@Param("name") final String name,
                              @Param("id") final UUID id,
                              @Param("tenantId") final UUID tenantId,
                              @Param("customerIdSet") final Set<UUID> customerIdSet);

    /**
     * A bulk delete works on the table directly, so JPA lifecycle callbacks do not run and
     * entities already loaded in the persistence context are not updated.
     */
    @Query("delete from ViewCollectionDto vc where vc.id = :id and vc.tenantId = :tenantId and vc.customerId" +
            " in (:customerIdSet)")
    @Modifying
    void deleteByUserSetAndId(@Param("id") final UUID id,
                              @Param("tenantId") final UUID tenantId,
                              @Param("customerIdSet") final Set<UUID> customerIdSet);

    /**
     * Same as the single-id delete, applied to every id in idSet in one statement.
     */
    @Query("delete from ViewCollectionDto vc where vc.id in (:idSet) and vc.tenantId = :tenantId" +
            " and vc.customerId in (:customerIdSet)")
    @Modifying
    void deleteByUserSetAndIdSet(@Param("idSet") final Set<UUID> idSet,
                                 @Param("tenantId") final UUID tenantId,
                                 @Param("customerIdSet") final Set<UUID> customerIdSet);

    /**
     * parentId is written as given; nothing here checks that it exists or that the move would not
     * create a cycle. The persistence context is cleared afterwards, so the collections loaded
     * before the move are read again with their new parent when config paths are rebuilt.
     */
    @Query("update ViewCollectionDto vc set vc.parentId = :parentId where vc.id in (:idSet)" +
            " and vc.tenantId = :tenantId and vc.customerId in (:customerIdSet)")
    @Modifying(clearAutomatically = true)
    void moveByUserSetAndIdSetAndParentId(@Param("idSet") final Set<UUID> idSet,
                                          @Param("tenantId") final UUID tenantId,
                                          @Param("customerIdSet") final Set<UUID> customerIdSet,
                                          @Param("parentId") final UUID parentId);

    /**
     * The anchor part selects the start collection with the tenant and customer checks. Each
     * recursive step joins a row's parent_id to the next collection's id, adding that parent's
     * name and parent_id. Rows with the fixed id in the recursive WHERE are never added, so the
     * climb stops there. For C under B under A, with A's parent being that id, the rows are C, B,
     * A. UNION, unlike UNION ALL, drops rows already produced, so a repeated (name, parent_id)
     * pair ends the walk instead of repeating it.
     */
    @Query(nativeQuery = true, value = "WITH RECURSIVE r AS (\n" +
            "    SELECT\n" +
            "        vc.collection_name,\n" +
            "        vc.parent_id\n" +
            "    FROM view_collection vc\n" +
            "    WHERE vc.id = :id AND vc.tenant_id = :tenantId AND vc.customer_id in (:customerIdSet)\n" +
            "\n" +
            "    UNION\n" +
            "\n" +
            "    SELECT\n" +
            "        vc.collection_name,\n" +
            "        vc.parent_id\n" +
            "    FROM view_collection vc INNER JOIN r ON vc.id = r.parent_id\n" +
            "    WHERE vc.id <> '13814000-1dd2-11b2-8080-808080808080'\n" +
            ")\n" +
            "SELECT r.collection_name FROM r;")
    List<Object[]> getParentPathById(@Param("id") final UUID id,
                                     @Param("tenantId") final UUID tenantId,
                                     @Param("customerIdSet") final Set<UUID> customerIdSet);
}
