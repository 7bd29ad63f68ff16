/*
 * Persists a scheduled job as one row holding its task link and the whole job serialized as JSON,
 * and converts it back. from serializes a ScheduledJob with Jackson and pairs it with the owning
 * task id, while toData parses the JSON back. Failures in either direction surface as
 * TrendzInternalException carrying the row id or the job, plus the JSON.
 */
package org.evriren.trendz.dao.scheduledtask;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.hibernate.annotations.GenericGenerator;
import org.evriren.trendz.exception.TrendzInternalException;
import org.evriren.trendz.service.scheduledtask.ScheduledJob;

@Entity
@Table(name = "scheduled_job")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledJobDto {

    /**
     * A single ObjectMapper is shared by all instances; Jackson mappers can be used across threads
     * once configured, and this one is never reconfigured.
     */
    @Transient
    private static final ObjectMapper mapper = new ObjectMapper();
    @Id
    @GenericGenerator(name = "timestampUuidGenerator", strategy = "org.evriren.trendz.dao.sql.TimeStampUUIDGenerator")
    @GeneratedValue(generator = "timestampUuidGenerator")
    @Column(name = "id")
    private UUID id;

    @Column(name = "task_id")
    private UUID taskId;

    @Column(name = "json_data")
    private String jsonData;


    /**
     * Only jsonData is read, so the returned job's id is whatever was serialized, and neither the
     * id column nor taskId is applied to it.
     */
    public ScheduledJob toData() {
        try {
            return mapper.readValue(jsonData, ScheduledJob.class);
        } catch (IOException e) {
            throw new TrendzInternalException("Could not deserialize Scheduled Job from DB: " + id + "  json: " + jsonData, e);
        }
    }

    public static ScheduledJobDto from(ScheduledJob entity, UUID taskId) {
        String jsonData;
        try {
            jsonData = mapper.writeValueAsString(entity);
        } catch (JsonProcessingException e) {
            throw new TrendzInternalException("Could not serialize Scheduled Task: " + entity, e);
        }
        return ScheduledJobDto.builder()
                .id(entity.getId())
                .taskId(taskId)
                .jsonData(jsonData)
                .build();
    }
}
