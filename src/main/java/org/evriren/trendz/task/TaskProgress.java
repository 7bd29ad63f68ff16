/*
 * Lombok data holder grouping a task's progress steps under one id.
 */
package org.evriren.trendz.task;

import com.google.common.collect.Lists;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.UUID;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskProgress {
    private UUID id;
    /**
     * Builder-made instances start with an empty mutable list rather than null.
     */
    @Builder.Default
    private List<ProgressStep> steps = Lists.newArrayList();
}
