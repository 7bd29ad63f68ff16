/*
 * Declares two JPQL lookups of ViewFieldDto by entity field ids: one keeps the given ids, the
 * other keeps a business entity's fields except those ids.
 */
package org.evriren.trendz.dao.view;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ViewFieldRepository extends CrudRepository<ViewFieldDto, UUID> {

    @Query(value = "select vf from view_field vf where vf.entityFieldId in (:entityFieldIdSet)")
    public List<ViewFieldDto> findViewFieldsByEntityFieldIdSet(@Param("entityFieldIdSet") Set<UUID> entityFieldIdSet);

    /**
     * A field whose entityFieldId is null is never returned, because null not in (...) evaluates
     * to unknown in SQL.
     */
    @Query(value = "select vf from view_field vf where vf.businessEntityId = :businessEntityId " +
            "and vf.entityFieldId not in (:entityFieldIdSet)")
    public List<ViewFieldDto> findViewFieldsByBusinessEntityIdWithException(@Param("businessEntityId") UUID businessEntityId,
                                                                            @Param("entityFieldIdSet") Set<UUID> entityFieldIdSet);

}
