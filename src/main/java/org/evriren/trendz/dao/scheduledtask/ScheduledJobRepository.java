/*
 * Spring Data repository for scheduled job rows, queried and deleted by owning task id, by a set
 * of task ids, or by the owning user's tenant, customer and user ids.
 */
package org.evriren.trendz.dao.scheduledtask;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ScheduledJobRepository extends CrudRepository<ScheduledJobDto, UUID> {

    @Query("select sj from ScheduledJobDto sj where sj.taskId =:taskId")
    List<ScheduledJobDto> getJobListByTaskId(@Param("taskId") UUID taskId);

    @Modifying
    @Query("delete from ScheduledJobDto sj where sj.taskId =:taskId")
    void removeJobsByTaskId(@Param("taskId") UUID taskId);

    /**
     * A null set makes coalesce yield null, so the first condition holds and every job is
     * returned; a non-null set filters by task id.
     */
    @Query("select sj from ScheduledJobDto sj where coalesce(:taskIds, null) is null or sj.taskId in (:taskIds)")
    List<ScheduledJobDto> getJobListByTaskIdSet(@Param("taskIds") Set<UUID> taskIds);

    /**
     * Reaches the tasks through a subquery on ScheduledTaskDto, so it only finds jobs while their
     * owning task rows still exist.
     */
    @Modifying
    @Query("delete from ScheduledJobDto sj where sj.taskId in " +
            "(select st.id from ScheduledTaskDto st where st.tenantId = :tenantId and st.customerId = :customerId and st.userId = :userId)")
    void removeAllJobsByUser(@Param("tenantId") UUID tenantId, @Param("customerId") UUID customerId, @Param("userId") UUID userId);
}
