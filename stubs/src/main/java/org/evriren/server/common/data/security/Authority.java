// Stand-in for the platform's data library (org.evriren.server.common.data), which cannot be had;
// written from the project's callers, with only the members they use.
package org.evriren.server.common.data.security;

/**
 * The user's authority, as the first scope of the platform's token names it.
 */
public enum Authority {
    SYS_ADMIN,
    TENANT_ADMIN,
    CUSTOMER_USER;

    /**
     * Throws IllegalArgumentException for a scope that names no authority.
     */
    public static Authority parse(String value) {
        return Authority.valueOf(value);
    }
}
