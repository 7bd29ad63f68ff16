/*
 * Gives the service layer access to task run-history records, converting
 * ScheduledTaskHistoryRecord to and from its DTO around each repository call. The class-level
 * @Transactional runs each public method in a transaction, which the repository's modifying delete
 * query needs.
 */
package org.evriren.trendz.dao.scheduledtask;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.evriren.trendz.service.scheduledtask.ScheduledTaskHistoryRecord;

@Slf4j
@Component
@Transactional
public class ScheduledTaskHistoryRecordDao {
    @Autowired
    private ScheduledTaskHistoryRecordRepository scheduledTaskHistoryRecordRepository;

    /**
     * Returns the DTO that the repository saved, converted back, so the caller sees the id
     * generated for a new record.
     */
    public ScheduledTaskHistoryRecord saveRecord(ScheduledTaskHistoryRecord record) {
        return scheduledTaskHistoryRecordRepository.save(ScheduledTaskHistoryRecordDto.from(record)).toData();
    }

    public List<ScheduledTaskHistoryRecord> getAllRecordsForScheduledTask(UUID taskId) {
        List<ScheduledTaskHistoryRecordDto> dtos = scheduledTaskHistoryRecordRepository.getAllRecordsByTaskId(taskId);
        // The query has no ordering, so records are sorted here in ascending recordTimestamp
        // order. For example, timestamps 300, 100 and 200 come back as 100, 200 and 300. A task id
        // with no records gives an empty list.
        List<ScheduledTaskHistoryRecord> records = dtos.stream()
                .map(ScheduledTaskHistoryRecordDto::toData)
                .sorted(Comparator.comparingLong(ScheduledTaskHistoryRecord::getRecordTimestamp))
                .collect(Collectors.toList());
        return records;
    }

    /**
     * Runs as one bulk delete of every history row with this task id. The scheduled_task row
     * itself is not affected.
     */
    public void removeAllRecordsForScheduledTask(UUID taskId) {
        scheduledTaskHistoryRecordRepository.removeAllRecordsByTaskId(taskId);
    }
}
