/*
 * Runs the alarm report task over date ranges and checks how alarm counts and durations are
 * grouped into day, week and month buckets. run makes sure topology discovery is done, posts the
 * request with a UTC date picker, and polls the task until it is READY or CANCELED. report
 * requires READY and parses alarmAggregatedInfo out of the task's JSON string result. The keys of
 * that object are bucket start times in epoch milliseconds.
 */
package org.evriren.trendz.service.alarm;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import org.evriren.trendz.ApiTestBase;
import org.evriren.trendz.tools.json.JsonUtils;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class AlarmRequestTest extends ApiTestBase {

    private static long ts(String iso) {
        return Instant.parse(iso).toEpochMilli();
    }

    /** Discovers the topology if not yet done, runs the alarm report task over [from, to) and returns the ended task. */
    private JsonNode run(String from, String to, String rangeBy) throws Exception {
        String token = tenantToken();
        // Unlike the ML helper, a refresh is requested whenever discovery is not done, even while
        // one is running.
        if (!call(HttpMethod.GET, "/apiTrendz/init/status", token, null, JsonNode.class).getBody().path("inited").asBoolean()) {
            call(HttpMethod.POST, "/apiTrendz/init/refresh", token, Map.of(), String.class);
        }
        // Waits up to 100 polls of 300 ms, 30 s in all. It leaves once discovery is done and idle;
        // on timeout it goes on anyway.
        for (int i = 0; i < 100; i++) {
            JsonNode status = call(HttpMethod.GET, "/apiTrendz/init/status", token, null, JsonNode.class).getBody();
            if (status.path("inited").asBoolean() && !status.path("inProgress").asBoolean()) {
                break;
            }
            Thread.sleep(300);
        }
        Map<String, Object> request = Map.of("tzName", "UTC", "datePickerConfig",
                Map.of("startTs", ts(from), "endTs", ts(to), "rangeBy", rangeBy, "rangeByAmount", 1));
        JsonNode task = call(HttpMethod.POST, "/apiTrendz/alarm/request", token, request, JsonNode.class).getBody();
        String taskId = task.get("id").asText();
        // At most 100 polls of 300 ms; the last task seen is returned even if still pending, and
        // callers check its status.
        for (int i = 0; i < 100 && !task.path("status").asText().matches("READY|CANCELED"); i++) {
            Thread.sleep(300);
            task = call(HttpMethod.GET, "/apiTrendz/task/" + taskId, token, null, JsonNode.class).getBody();
        }
        return task;
    }

    private JsonNode report(String from, String to, String rangeBy) throws Exception {
        JsonNode task = run(from, to, rangeBy);
        assertThat(task.path("status").asText()).isEqualTo("READY");
        // jsonResult is text, so it is parsed with readTree; a parse failure is thrown out of the
        // test.
        return JsonUtils.getObjectMapper().readTree(task.get("jsonResult").asText()).get("alarmAggregatedInfo");
    }

    @Test
    void reportCountsAlarmsByDaySeverityAndStatusWithinRange() throws Exception {
        // The end 03-05 is exclusive, so the alarms of 03-06 and 03-07 stay outside.
        JsonNode buckets = report("2024-03-01T00:00:00Z", "2024-03-05T00:00:00Z", "day");

        // 03-02 Low Humidity MINOR cleared+acked, 03-03 Battery Low WARNING cleared, 03-04 High Temperature
        // CRITICAL (these two on the same device); the alarms of 03-06 and 03-07 lie outside the range
        assertThat(buckets.size()).isEqualTo(3);
        // JSON object keys are strings, so the bucket start is looked up as its decimal text.
        JsonNode day2 = buckets.get(String.valueOf(ts("2024-03-02T00:00:00Z")));
        assertThat(day2.get("severityCount").fieldNames()).toIterable().containsExactly("MINOR");
        assertThat(day2.get("statusCount").fieldNames()).toIterable().containsExactly("CLEARED_ACK");
        // The ack time is 30 minutes, 1,800,000 ms; the clear time is 60 minutes, 3,600,000 ms.
        assertThat(day2.get("aggregatedAckDuration").get("Low Humidity").asDouble()).isEqualTo(30 * 60_000.0);
        assertThat(day2.get("aggregatedClearDuration").get("Low Humidity").asDouble()).isEqualTo(60 * 60_000.0);
        JsonNode day3 = buckets.get(String.valueOf(ts("2024-03-03T00:00:00Z")));
        assertThat(day3.get("severityCount").fieldNames()).toIterable().containsExactly("WARNING");
        assertThat(day3.get("statusCount").fieldNames()).toIterable().containsExactly("CLEARED_UNACK");
        // The 03-03 alarm was cleared but never acknowledged, so both its ack count and its ack
        // duration are zero.
        assertThat(day3.get("ackCountAll").asInt()).isZero();
        assertThat(day3.get("aggregatedAckDurationAll").asDouble()).isZero();
        JsonNode day4 = buckets.get(String.valueOf(ts("2024-03-04T00:00:00Z")));
        assertThat(day4.get("severityCount").fieldNames()).toIterable().containsExactly("CRITICAL");
        assertThat(day4.get("statusCount").fieldNames()).toIterable().containsExactly("ACTIVE_UNACK");
        assertThat(day4.get("typeCount").fieldNames()).toIterable().containsExactly("High Temperature");
        assertThat(day4.get("aggregatedClearDurationAll").asDouble()).isZero();
    }

    @Test
    void monthBucketMergesEntitiesAndAveragesTheirAckTimes() throws Exception {
        JsonNode buckets = report("2024-03-01T00:00:00Z", "2024-03-09T00:00:00Z", "month");

        // All alarms from 03-01 to 03-08 fall into one bucket keyed at the first of the month.
        assertThat(buckets.size()).isOne();
        JsonNode month = buckets.get(String.valueOf(ts("2024-03-01T00:00:00Z")));
        assertThat(month.get("severityCount").fieldNames()).toIterable()
                .containsExactlyInAnyOrder("CRITICAL", "MAJOR", "MINOR", "WARNING", "INDETERMINATE");
        assertThat(month.get("statusCount").get("ACTIVE_UNACK").asInt()).isEqualTo(2 * month.get("statusCount").get("ACTIVE_ACK").asInt());
        assertThat(month.get("entityCount").size()).isEqualTo(2);
        // thermometers: one ack after 30 min; energy meters: one ack after 20 min
        assertThat(month.get("aggregatedAckDurationAll").asDouble()).isEqualTo(25 * 60_000.0);
        assertThat(month.get("aggregatedClearDurationAll").asDouble()).isEqualTo(60 * 60_000.0);
    }

    @Test
    void weekBucketStartsOnTheMondayOfEachAlarm() throws Exception {
        JsonNode buckets = report("2024-03-01T00:00:00Z", "2024-03-09T00:00:00Z", "week");

        // 2024-03-01 is a Friday, so its week is keyed at Monday 02-26. The alarms from 03-04 to
        // 03-07 all fall into the week keyed at 03-04.
        assertThat(buckets.size()).isEqualTo(2);
        assertThat(buckets.get(String.valueOf(ts("2024-02-26T00:00:00Z"))).get("typeCount").fieldNames()).toIterable()
                .containsExactlyInAnyOrder("Low Humidity", "Battery Low");
        assertThat(buckets.get(String.valueOf(ts("2024-03-04T00:00:00Z"))).get("typeCount").fieldNames()).toIterable()
                .containsExactlyInAnyOrder("High Temperature", "Power Spike", "Device Inactive");
    }

    @Test
    void unsupportedGroupingEndsTheTask() throws Exception {
        // quarter is not a grouping the report handles, so the task is expected to end CANCELED,
        // not READY.
        assertThat(run("2024-03-01T00:00:00Z", "2024-03-09T00:00:00Z", "quarter").path("status").asText()).isEqualTo("CANCELED");
    }
}
