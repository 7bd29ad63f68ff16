/*
 * Constant project version and build date strings; the build date must match yyyy-MM-dd for
 * license client startup.
 */
package org.evriren.trendz.subscription;

public final class Version {

    public static final String PROJECT_VERSION =
            "1.10.1-SNAPSHOT";

    public static final String PROJECT_BUILD_DATE =
            "2023-05-10";
}
