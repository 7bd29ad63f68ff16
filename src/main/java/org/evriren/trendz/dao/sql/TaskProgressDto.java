/*
 * Maps a task's progress between the domain TaskProgress object and the task_progress table,
 * together with its list of step rows. toData builds the domain object from a loaded row, and from
 * builds a row from the domain object, handing each step the parent id. Lombok supplies the
 * builder, constructors, accessors, equals and hashCode that both directions use.
 */
package org.evriren.trendz.dao.sql;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.hibernate.annotations.GenericGenerator;
import org.evriren.trendz.task.TaskProgress;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
@Entity
@Table(name = "task_progress")
public class TaskProgressDto {

    /**
     * The id is filled in by the named generator class when a new row is persisted.
     */
    @Id
    @GenericGenerator(name = "timestampUuidGenerator", strategy = "org.evriren.trendz.dao.sql.TimeStampUUIDGenerator")
    @GeneratedValue(generator = "timestampUuidGenerator")
    @Column(name = "id")
    private UUID id;

    /**
     * Steps are loaded together with their parent, and every persist, merge and remove on the
     * parent is passed on to them; the link is the task_progress_id column of the step table.
     */
    @OneToMany(cascade= CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "task_progress_id", referencedColumnName = "id")
    private List<ProgressStepDto> steps;

    /**
     * A null steps list becomes an empty list, so the returned object never holds null steps.
     */
    public TaskProgress toData() {
        return TaskProgress.builder()
                .id(id)
                .steps(
                        getSteps() == null
                            ? Collections.emptyList()
                            : getSteps().stream().map(ProgressStepDto::toData).collect(Collectors.toList())
                )
                .build();
    }

    public static TaskProgressDto from(TaskProgress entity) {
        return TaskProgressDto.builder()
                .id(entity.getId())
                .steps(entity.getSteps().stream().map(progressStep -> ProgressStepDto.from(progressStep, entity.getId())).collect(Collectors.toList()))
                .build();
    }

}
