/*
 * Lombok data holder carrying one flag that reports whether a task was canceled.
 */
package org.evriren.trendz.task;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskCancellationStatus {
    private boolean canceled;
}
