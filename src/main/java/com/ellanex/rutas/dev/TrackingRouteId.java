/*
 * Validates a route ID: only Integer or Long values are accepted, so decimals and strings fail,
 * within 1 to 2^53−1, the largest integer JavaScript represents exactly.
 */
package com.ellanex.rutas.dev;

final class TrackingRouteId {
    private static final long MAX_SAFE_JS_INTEGER = 9007199254740991L;

    private TrackingRouteId() {}

    static long require(Object value) {
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IllegalArgumentException("Invalid route ID type");
        }
        long routeId = ((Number) value).longValue();
        if (routeId <= 0 || routeId > MAX_SAFE_JS_INTEGER) {
            throw new IllegalArgumentException("Invalid route ID range");
        }
        return routeId;
    }
}
