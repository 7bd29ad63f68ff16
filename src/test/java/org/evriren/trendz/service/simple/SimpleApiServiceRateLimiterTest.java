/*
 * Checks that a limiter with one worker thread and one queue slot runs the first task, queues the
 * second and hands back the third as an already-cancelled future. A mocked service blocks on a
 * latch, so the first task keeps the thread busy until the test releases it.
 */
package org.evriren.trendz.service.simple;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.google.common.util.concurrent.ListenableFuture;
import org.evriren.trendz.domain.simple.BuildViewByReferenceTask;
import org.evriren.trendz.domain.simple.SimpleApiTask;
import org.evriren.trendz.domain.simple.SimpleViewReport;
import org.evriren.trendz.domain.simple.ViewConfigReference;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class SimpleApiServiceRateLimiterTest {

    @Test
    void aTaskBeyondThePoolAndQueueComesBackCancelled() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        SimpleViewReport report = new SimpleViewReport();
        SimpleApiService service = mock(SimpleApiService.class);
        // The worker stays busy until the latch opens. The 10-second wait bounds the test if the
        // latch is never released.
        when(service.buildViewByReference(any(), any(), any())).thenAnswer(invocation -> {
            release.await(10, TimeUnit.SECONDS);
            return report;
        });
        SimpleApiServiceRateLimiter limiter = new SimpleApiServiceRateLimiter();
        ReflectionTestUtils.setField(limiter, "simpleApiService", service);
        // One thread and one queue slot: the first task takes the thread, the second fills the
        // queue, and the third has no room.
        ReflectionTestUtils.setField(limiter, "queueCapacity", 1);
        ReflectionTestUtils.setField(limiter, "threadPoolSize", 1);
        // The fields above are set by reflection before this call.
        limiter.initializeService();
        try {
            ListenableFuture<SimpleApiTask> running = limiter.submitTask(task());
            ListenableFuture<SimpleApiTask> queued = limiter.submitTask(task());
            ListenableFuture<SimpleApiTask> rejected = limiter.submitTask(task());

            // Overflow is reported through the returned future being cancelled, not through an
            // exception from submitTask.
            assertThat(rejected.isCancelled()).isTrue();
            assertThat(running.isDone()).isFalse();
            // Opening the latch lets the running task finish, and then the queued one runs. Both
            // return the mocked report.
            release.countDown();
            assertThat(running.get(10, TimeUnit.SECONDS).getResult()).isSameAs(report);
            assertThat(queued.get(10, TimeUnit.SECONDS).getResult()).isSameAs(report);
        } finally {
            // Shuts the limiter down even when an assertion fails.
            limiter.disposeService();
        }
    }

    private static BuildViewByReferenceTask task() {
        // A minimal task with an empty reference; the mock matches any arguments, so its contents
        // do not matter.
        return BuildViewByReferenceTask.builder().reference(new ViewConfigReference()).build();
    }
}
