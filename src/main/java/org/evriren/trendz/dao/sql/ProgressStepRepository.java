/*
 * Spring Data CRUD access to progress_step rows keyed by UUID, plus one bulk delete of all steps
 * belonging to a set of task progress ids.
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
public interface ProgressStepRepository extends CrudRepository<ProgressStepDto, UUID> {

    @Modifying
    @Query("delete from ProgressStepDto ps where ps.taskProgressId in :taskProgressIds")
    void removeAllByTaskProgressIds(@Param("taskProgressIds") Set<UUID> taskProgressIds);
}
