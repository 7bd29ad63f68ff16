/*
 * Declares one operation that maps a view request and its context to a list of view fields.
 */
package org.evriren.trendz.service.view.proto;

import java.util.List;

import org.evriren.trendz.domain.definition.view.config.ViewField;
import org.evriren.trendz.service.view.ViewContext;

public interface LoadFieldOrderer {
    List<ViewField> order(ViewRequest request, ViewContext ctx);
}
