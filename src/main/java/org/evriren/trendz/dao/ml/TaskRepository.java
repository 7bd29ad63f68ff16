/*
 * Spring Data repository for TaskDto rows keyed by UUID, adding JPQL queries that list tasks by
 * model or by status and a bulk delete of one model's tasks.
 */
package org.evriren.trendz.dao.ml;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.evriren.trendz.dao.sql.TaskDto;
import org.evriren.trendz.task.TaskStatus;

@Repository
public interface TaskRepository extends CrudRepository<TaskDto, UUID> {

    @Query("select task from TaskDto task where task.modelId = :modelId")
    List<TaskDto> findByModelId(@Param("modelId") UUID modelId);

    /**
     * Deletes the rows directly in the database; TaskDao collects the tasks' progress ids first,
     * because they can no longer be read once this runs.
     */
    @Modifying
    @Query("delete from TaskDto task where task.modelId = :modelId")
    void removeByModelId(@Param("modelId") UUID modelId);

    @Query("select task from TaskDto task where task.status = :status")
    List<TaskDto> findTasksInStatus(@Param("status") TaskStatus status);
}
