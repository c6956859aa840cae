/*
 * Exposes fixed build metadata as public constants: build timestamp, application version and build
 * number.
 */
package org.cyberix.util;

public final class Version {
    public final static String build_time = "2026-01-20T13:58:29Z";
    public final static String appVersion = "17.2.1";
    public final static String buildNumber = "778ef8972081a33456dcacef2d0400745718a468";
}
