/*
 * Declares a single log operation keyed by function name.
 */
package org.evriren.trendz.service.script.calculatedfield;

public interface MyCustomLoggerInterface {
    void log(String functionName, String message);
}
