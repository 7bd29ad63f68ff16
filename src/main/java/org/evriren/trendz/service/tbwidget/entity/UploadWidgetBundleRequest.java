/*
 * Lombok data class with a builder and constructors that carries one URL string for a widget
 * bundle upload request.
 */
package org.evriren.trendz.service.tbwidget.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class UploadWidgetBundleRequest {
    private String trendzUrl;
}
