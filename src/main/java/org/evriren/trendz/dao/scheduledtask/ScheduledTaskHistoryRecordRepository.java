/*
 * Spring Data repository for history record DTOs keyed by UUID. It adds two JPQL queries that find
 * or delete all records of one task by scheduledTaskId, and the DAO uses CrudRepository's save
 * alongside them.
 */
package org.evriren.trendz.dao.scheduledtask;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ScheduledTaskHistoryRecordRepository extends CrudRepository<ScheduledTaskHistoryRecordDto, UUID> {
    /**
     * The query has no order by, so the DAO sorts the result itself.
     */
    @Query("select record from ScheduledTaskHistoryRecordDto record where record.scheduledTaskId = :taskId")
    List<ScheduledTaskHistoryRecordDto> getAllRecordsByTaskId(@Param("taskId") UUID taskId);

    @Modifying
    @Query("delete from ScheduledTaskHistoryRecordDto record where record.scheduledTaskId = :taskId")
    void removeAllRecordsByTaskId(@Param("taskId") UUID taskId);

}
