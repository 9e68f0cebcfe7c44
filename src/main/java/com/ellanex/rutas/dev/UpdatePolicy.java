/*
 * Stateless checks for app self-updates: when to poll, which channel URL is acceptable, whether a
 * download URL shares its origin, whether an offered package is eligible, and how long to wait
 * after failures.
 */
package com.ellanex.rutas.dev;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

final class UpdatePolicy {
  static final long SIX_HOURS = 6L * 60L * 60L * 1000L;
  static final long DAY = 24L * 60L * 60L * 1000L;
  /**
   * 250 MiB upper bound on the package size.
   */
  static final long MAX_APK = 250L * 1024L * 1024L;

  static boolean shouldCheck(long now, long retryAt, long nextCheck, boolean manual, boolean startup) {
    // retryAt gates every check, even manual ones; otherwise manual or startup checks skip the
    // nextCheck schedule.
    return now >= retryAt && (manual || startup || now >= nextCheck);
  }

  static URI channel(String value, boolean debug) {
    URI uri = URI.create(value);
    // The channel needs a host, no user info, query or fragment, and the exact update path with a
    // 36-character hex-and-dash id.
    if (uri.getHost() == null || uri.getRawUserInfo() != null || uri.getFragment() != null ||
        uri.getQuery() != null || !uri.getPath().matches("/api/v1/apps/[a-fA-F0-9-]{36}/update"))
      throw new IllegalArgumentException("Canal de actualización inválido.");
    // Plain HTTP is only tolerated against localhost in debug builds.
    if (!("https".equals(uri.getScheme()) && (uri.getPort() == -1 || uri.getPort() == 443)) &&
        !(debug && "http".equals(uri.getScheme()) && "localhost".equals(uri.getHost())))
      throw new IllegalArgumentException("El canal debe usar HTTPS.");
    return uri;
  }

  static void sameOrigin(URI channel, URI candidate) {
    // Ports are compared after defaulting, so an implicit port and an explicit 443 on https match.
    if (!channel.getScheme().equals(candidate.getScheme()) ||
        !channel.getHost().equalsIgnoreCase(candidate.getHost()) ||
        port(channel) != port(candidate) || candidate.getRawUserInfo() != null || candidate.getFragment() != null)
      throw new IllegalArgumentException("La descarga no pertenece al canal autorizado.");
  }

  private static int port(URI uri) {
    return uri.getPort() == -1 ? ("https".equals(uri.getScheme()) ? 443 : 80) : uri.getPort();
  }

  static void eligible(long installed, long offered, int sdk, int minimum, long bytes, String sha256) {
    // Requires a strictly newer version no higher than 2,100,000,000, a minimum SDK from 1 to the
    // device's, a size from 1 byte to MAX_APK, and a 64-digit hex hash in either case.
    if (offered <= installed || offered > 2_100_000_000L || minimum < 1 || minimum > sdk ||
        bytes < 1 || bytes > MAX_APK || !sha256.matches("(?i)[a-f0-9]{64}"))
      throw new IllegalArgumentException("La actualización no es válida o no es compatible.");
  }

  static long delay(int failures, String retryAfter, long now) {
    // Doubling backoff in minutes: failures 0 or 1 give 1 minute, 3 gives 4, and 9 or more stay at
    // 256.
    long fallback = Math.min(SIX_HOURS, (1L << Math.min(8, Math.max(0, failures - 1))) * 60_000L);
    if (retryAfter == null) return fallback;
    // Retry-After may be given in seconds or as an HTTP date.
    try { return Math.max(fallback, Math.multiplyExact(Long.parseLong(retryAfter.trim()), 1000)); }
    catch (Exception ignored) {
      try {
        SimpleDateFormat parser = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        parser.setTimeZone(TimeZone.getTimeZone("GMT"));
        // A server value shorter than the backoff, including a past date, never shortens it;
        // unparseable or overflowing values fall back to the backoff.
        return Math.max(fallback, parser.parse(retryAfter).getTime() - now);
      } catch (Exception ignoredDate) { return fallback; }
    }
  }
}
