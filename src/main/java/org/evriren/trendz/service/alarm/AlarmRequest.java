/*
 * Carries the inputs of an alarm query, a time zone name and a date picker configuration, built or
 * set through Lombok.
 */
package org.evriren.trendz.service.alarm;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.evriren.trendz.domain.definition.view.config.DatePickerConfig;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmRequest {

    private String tzName;
    private DatePickerConfig datePickerConfig;

}
