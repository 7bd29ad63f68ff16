package org.evriren.trendz.security;

public enum TrendzErrorCode {
    PERMISSION_DENIED
}
