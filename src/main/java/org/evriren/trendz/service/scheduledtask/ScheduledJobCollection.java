/*
 * Lombok bean wrapping a job list, with a toString that names the simple class of each job.
 */
package org.evriren.trendz.service.scheduledtask;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ScheduledJobCollection {
    private List<ScheduledJob> scheduledJobs;

    @Override
    public String toString() {
        // An empty list gets a fixed message instead of empty parentheses.
        if (scheduledJobs.isEmpty()) {
            return "ScheduledJobCollection( empty job list )";
        }
        // Drops everything up to the last dot and joins with commas, so jobs of classes a.b.FooJob
        // and a.b.BarJob give "FooJob, BarJob"; orElseThrow cannot fire because the list is not
        // empty here.
        String names = scheduledJobs.stream()
                .map(Object::getClass)
                .map(clazz -> clazz.getName().substring( clazz.getName().lastIndexOf(".")+1 ))
                .reduce((o1, o2) -> o1 + ", " + o2)
                .orElseThrow();
        return "ScheduledJobCollection(" + names + ")";
    }
}
