/*
 * Converts a scheduled task between the service-layer ScheduledTask and one flat row of the
 * scheduled_task table. The nested user is split into three id columns. The scheduling config is
 * split into two delay columns plus the time unit, which is stored as its enum name. toData
 * rebuilds both nested objects. The job collection is not stored: toData always supplies an empty
 * one, so any jobs on a task are gone after a round trip through from and toData.
 */
package org.evriren.trendz.dao.scheduledtask;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.hibernate.annotations.GenericGenerator;
import org.evriren.trendz.security.JwtSecurityUser;
import org.evriren.trendz.service.scheduledtask.ScheduledJobCollection;
import org.evriren.trendz.service.scheduledtask.ScheduledTask;
import org.evriren.trendz.service.scheduledtask.ScheduledTaskStatus;
import org.evriren.trendz.service.scheduledtask.SchedulingConfig;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Entity
@Table(name = "scheduled_task")
public class ScheduledTaskDto {

    /**
     * Hibernate fills this key from the named generator strategy when it generates the id for a
     * new row.
     */
    @Id
    @GenericGenerator(name = "timestampUuidGenerator", strategy = "org.evriren.trendz.dao.sql.TimeStampUUIDGenerator")
    @GeneratedValue(generator = "timestampUuidGenerator")
    @Column(name = "id")
    private UUID id;

    @Column(name = "tenant_id")
    private UUID tenantId;

    @Column(name = "customer_id")
    private UUID customerId;

    @Column(name = "user_id")
    private UUID userId;

    @Column(name = "enabled")
    private boolean enabled;

    @Column(name = "initial_delay")
    private long initialDelay;

    @Column(name = "regular_delay")
    private long regularDelay;

    /**
     * Holds a TimeUnit constant name such as "SECONDS". toData parses it back with
     * TimeUnit.valueOf, which throws IllegalArgumentException for any other text and
     * NullPointerException for null.
     */
    @Column(name = "delay_time_unit")
    private String delayTimeUnit;

    /**
     * Stored as the constant's name, not its ordinal, so reordering the ScheduledTaskStatus
     * constants does not change what stored rows mean.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private ScheduledTaskStatus status;

    @Column(name = "last_update_time")
    private long lastUpdateTime;

    /**
     * Builds a new JwtSecurityUser from the three stored ids and a new SchedulingConfig from the
     * delay columns. Each call returns a fresh object graph with an empty, mutable job list.
     */
    public ScheduledTask toData() {
        return ScheduledTask.builder()
                .id(id)
                .user(new JwtSecurityUser(tenantId, customerId, userId))
                .enabled(enabled)
                .status(status)
                .lastUpdateTime(lastUpdateTime)
                .schedulingConfig(SchedulingConfig.builder()
                        .initialDelay(initialDelay)
                        .regularDelay(regularDelay)
                        .delayTimeUnit(TimeUnit.valueOf(delayTimeUnit))
                        .build())
                .scheduledJobCollection(new ScheduledJobCollection(new ArrayList<>()))
                .build();
    }

    public static ScheduledTaskDto from(ScheduledTask entity) {
        // The entity's scheduling config and time unit must be non-null, or this line throws
        // NullPointerException. name() produces exactly the string that toData later passes to
        // TimeUnit.valueOf.
        String delayTimeUnit = entity.getSchedulingConfig().getDelayTimeUnit().name();
        return builder()
                .id(entity.getId())
                .tenantId(entity.getUser().getTenantId())
                .customerId(entity.getUser().getCustomerId())
                .userId(entity.getUser().getUserId())
                .enabled(entity.isEnabled())
                .status(entity.getStatus())
                .lastUpdateTime(entity.getLastUpdateTime())
                .initialDelay(entity.getSchedulingConfig().getInitialDelay())
                .regularDelay(entity.getSchedulingConfig().getRegularDelay())
                .delayTimeUnit(delayTimeUnit)
                .build();
    }

}
