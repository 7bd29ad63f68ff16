package org.evriren.trendz.security;

/**
 * The user of a platform token, as the data source interface names it; JwtSecurityUser is it.
 */
public interface JwtSecUser {
}
