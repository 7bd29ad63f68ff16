package org.evriren.trendz.domain.simple;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.trendz.security.JwtSecurityUser;

/**
 * Builds the report of a saved view given by reference, on behalf of the requesting user.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class BuildViewByReferenceTask implements SimpleApiTask {

    private ViewConfigReference reference;
    private JwtSecurityUser securityUser;
    private String jwtToken;

    /**
     * Output of the task, set by whoever runs it; the fields above are its input.
     */
    private SimpleViewReport result;
}
