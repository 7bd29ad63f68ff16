/*
 * Contract for a task whose outcome is read back as an untyped Object.
 */
package org.evriren.trendz.domain.simple;

public interface SimpleApiTask {
    Object getResult();
}
