/*
 * Spring Data JPA repository for scheduled task rows keyed by UUID. A scheduler-style caller uses
 * loadFreshJobs to pick tasks that are due, then labelJobById to change a task's status and stamp
 * the time. The remaining queries read or delete tasks for one tenant, customer and user triple.
 * The two @Modifying statements run as JPQL bulk updates, so under JPA they need an active
 * transaction from the caller.
 */
package org.evriren.trendz.dao.scheduledtask;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.evriren.trendz.service.scheduledtask.ScheduledTaskStatus;

@Repository
public interface ScheduledTaskRepository extends CrudRepository<ScheduledTaskDto, UUID> {

    /**
     * Times are epoch-style milliseconds: a task qualifies if enabled, FREE or stuck BUSY longer
     * than expirationTime, and at least regularDelay units have passed since lastUpdateTime. For
     * example, regularDelay 2 in HOURS needs 2*60000*60 = 7,200,000 ms elapsed. Pageable limits
     * how many rows come back.
     */
    @Query("select st from ScheduledTaskDto st where st.enabled = true and (st.status = 'FREE' or (st.status = 'BUSY' and st.lastUpdateTime < (:currentTime - :expirationTime))) and ((st.delayTimeUnit = 'MINUTES' and (:currentTime - st.lastUpdateTime) >= st.regularDelay * 60000) or (st.delayTimeUnit = 'HOURS' and (:currentTime - st.lastUpdateTime) >= st.regularDelay * 60000 * 60) or (st.delayTimeUnit = 'DAYS' and (:currentTime - st.lastUpdateTime) >= st.regularDelay * 60000 * 60 * 24))")
    List<ScheduledTaskDto> loadFreshJobs(@Param("expirationTime") long expirationTime, @Param("currentTime") long currentTime, Pageable pageable);

    /**
     * Status and lastUpdateTime change together, so marking a task BUSY also restarts both its
     * expiration window and its delay countdown in loadFreshJobs.
     */
    @Query("update ScheduledTaskDto st set st.status = :status, st.lastUpdateTime = :currentTime where st.id = :taskId")
    @Modifying
    void labelJobById(@Param("taskId") UUID id, @Param("status") ScheduledTaskStatus status, @Param("currentTime") long currentTime);

    @Query("select st from ScheduledTaskDto st where st.tenantId = :tenantId and st.customerId = :customerId and st.userId = :userId")
    List<ScheduledTaskDto> findAllBySecurityUser(@Param("tenantId") UUID tenantId, @Param("customerId") UUID customerId, @Param("userId") UUID userId);

    @Query("select st from ScheduledTaskDto st where st.enabled = true and st.tenantId = :tenantId and st.customerId = :customerId and st.userId = :userId")
    List<ScheduledTaskDto> findAllEnabledBySecurityUser(@Param("tenantId") UUID tenantId, @Param("customerId") UUID customerId, @Param("userId") UUID userId);

    @Modifying
    @Query("delete from ScheduledTaskDto st where st.tenantId = :tenantId and st.customerId = :customerId and st.userId = :userId")
    void removeAllBySecurityUser(@Param("tenantId") UUID tenantId, @Param("customerId") UUID customerId, @Param("userId") UUID userId);

    /**
     * Each row is an Object[] of tenantId, customerId and userId in that order; without distinct,
     * a user with three tasks appears three times.
     */
    @Query("select st.tenantId, st.customerId, st.userId from ScheduledTaskDto st")
    List<Object[]> findAllUsers();
}
