/*
 * Creates, updates, lists and deletes history records through the DAO, which is called through
 * saveRecord for both create and update. A new record gets a time-based id, the task's id, the
 * current time and IN_PROGRESS status. The executor later passes back the record that DAO call
 * returns, with its status and duration set.
 */
package org.evriren.trendz.service.scheduledtask;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.evriren.trendz.dao.scheduledtask.ScheduledTaskHistoryRecordDao;
import org.evriren.trendz.dao.sql.TimeStampUUIDGenerator;
import org.evriren.trendz.service.ViewConfigService;

@Service
public class ScheduledTaskHistoryRecordService {

    private static final Logger log = LoggerFactory.getLogger(ScheduledTaskHistoryRecordService.class);

    @Autowired
    private ScheduledTaskHistoryRecordDao scheduledTaskHistoryRecordDao;

    @Autowired
    private ViewConfigService viewConfigService;

    public ScheduledTaskHistoryRecord createHistoryRecord(ScheduledTask task) {
        ScheduledTaskHistoryRecord historyRecord = ScheduledTaskHistoryRecord.builder()
                .id(TimeStampUUIDGenerator.generateId())
                .scheduledTaskId(task.getId())
                .recordTimestamp(System.currentTimeMillis())
                .status(ScheduledTaskHistoryStatus.IN_PROGRESS)
                .build();
        // Returns what the DAO returns rather than the object built above.
        return scheduledTaskHistoryRecordDao.saveRecord(historyRecord);
    }

    public void updateHistoryRecord(ScheduledTaskHistoryRecord historyRecord) {
        // A record without an id is rejected before reaching the DAO.
        if (historyRecord.getId() == null) {
            throw new IllegalArgumentException("Record doesn't have ID therefore it can't be updated");
        }
        scheduledTaskHistoryRecordDao.saveRecord(historyRecord);
        log.debug("History record has been saved: {}", historyRecord);
    }

    public List<ScheduledTaskHistoryRecord> getHistoryRecordsForScheduledTask(UUID taskId) {
        return scheduledTaskHistoryRecordDao.getAllRecordsForScheduledTask(taskId);
    }

    public void removeHistoryRecordsForScheduledTask(UUID taskId) {
        scheduledTaskHistoryRecordDao.removeAllRecordsForScheduledTask(taskId);
    }

}
