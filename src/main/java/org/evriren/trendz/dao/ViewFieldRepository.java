/*
 * Spring Data repository for view fields, with two lookups driven by a set of entity field ids.
 */
package org.evriren.trendz.dao;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.evriren.trendz.dao.sql.ViewFieldDto;

@Repository
public interface ViewFieldRepository extends CrudRepository<ViewFieldDto, UUID> {

    /**
     * Returns every view field whose entity field id is in the set.
     */
    @Query("select vf from view_field vf where vf.entityFieldId in (:entityFieldIdSet)")
    List<ViewFieldDto> findViewFieldsByEntityFieldIdSet(@Param("entityFieldIdSet") Set<UUID> entityFieldIdSet);

    /**
     * Returns the entity's view fields except those whose entity field id is in the set, that is,
     * the fields the given ids do not cover.
     */
    @Query("select vf from view_field vf where vf.businessEntityId = :businessEntityId and vf.entityFieldId not in (:entityFieldIdSet)")
    List<ViewFieldDto> findViewFieldsByBusinessEntityIdWithException(@Param("businessEntityId") UUID businessEntityId,
            @Param("entityFieldIdSet") Set<UUID> entityFieldIdSet);

}
