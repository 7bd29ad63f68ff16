/*
 * Pairs one view field UUID with a set of option strings; Lombok generates accessors, builder,
 * constructors and value-based equality.
 */
package org.evriren.trendz.domain.runtime;

import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FieldFilterOption {
    private UUID viewFieldId;
    private Set<String> options;

}
