/*
 * Gives CRUD access to task progress rows keyed by UUID, plus a bulk delete by a set of ids.
 */
package org.evriren.trendz.dao.sql;

import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface TaskProgressRepository extends CrudRepository<TaskProgressDto, UUID> {

    /**
     * Runs as one JPQL bulk delete, so the cascade on steps is not applied and entities already
     * loaded are not updated.
     */
    @Modifying
    @Query("delete from TaskProgressDto tp where tp.id in :taskProgressIds")
    void removeAllByIds(@Param("taskProgressIds") Set<UUID> taskProgressIds);

}
