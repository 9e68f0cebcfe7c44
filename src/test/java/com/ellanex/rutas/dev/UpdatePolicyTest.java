/*
 * Checks UpdatePolicy's static rules for app updates with literal inputs. These cover the shape
 * and scheme of the update channel URL, same-origin checks against it, release eligibility, retry
 * delays, and when a check is due. Refusals are asserted as IllegalArgumentException, with the
 * message compared where one is given.
 */
package com.ellanex.rutas.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.junit.Test;

public class UpdatePolicyTest {
    private static final String KEY = "3f2b7c1e-9a4d-4e8b-b1c2-5d6e7f8a9b0c";

    @Test public void channelNeedsTheUpdatePathAndHttps() {
        // An explicit :443 is allowed and kept as the port.
        assertEquals(443, UpdatePolicy.channel("https://u.example:443/api/v1/apps/" + KEY + "/update", false).getPort());
        // With the second argument true, plain http to localhost on another port passes.
        UpdatePolicy.channel("http://localhost:8787/api/v1/apps/" + KEY + "/update", true);
        // Refused by shape: a query, abc in place of KEY, user info, and a trailing slash.
        for (String refused : new String[] {"https://u.example/api/v1/apps/" + KEY + "/update?x=1", "https://u.example/api/v1/apps/abc/update",
                "https://user@u.example/api/v1/apps/" + KEY + "/update", "https://u.example/api/v1/apps/" + KEY + "/update/"})
            assertEquals("Canal de actualización inválido.", assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.channel(refused, true)).getMessage());
        // With the second argument false, http is refused even on localhost, and so is https on
        // 8443.
        for (String refused : new String[] {"http://localhost/api/v1/apps/" + KEY + "/update", "https://u.example:8443/api/v1/apps/" + KEY + "/update"})
            assertEquals("El canal debe usar HTTPS.", assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.channel(refused, false)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.channel("http://127.0.0.1/api/v1/apps/" + KEY + "/update", true));
    }

    @Test public void sameOriginNormalizesDefaultPorts() {
        URI channel = URI.create("https://u.example/api/v1/apps/" + KEY + "/update");
        // Host case and the default port 443 don't count as differences.
        UpdatePolicy.sameOrigin(channel, URI.create("https://U.example:443/x"));
        // A different scheme, host or port, user info, or a fragment is refused.
        for (String other : new String[] {"http://u.example/x", "https://v.example/x", "https://u.example:8443/x", "https://a@u.example/x", "https://u.example/x#f"})
            assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.sameOrigin(channel, URI.create(other)));
    }

    @Test public void eligibleNeedsANewerFittingRelease() {
        String sha = "a".repeat(64);
        UpdatePolicy.eligible(28, 29, 35, 35, UpdatePolicy.MAX_APK, sha);
        // Each row differs from the base 28, 29, 35, 23, 1 in one value: the second equals the
        // first, the second is 2 100 000 001, the fourth is above the third, the fourth is 0, the
        // fifth is 0, or the fifth is over MAX_APK.
        long[][] refused = {{28, 28, 35, 23, 1}, {28, 2_100_000_001L, 35, 23, 1}, {28, 29, 35, 36, 1}, {28, 29, 35, 0, 1}, {28, 29, 35, 23, 0}, {28, 29, 35, 23, UpdatePolicy.MAX_APK + 1}};
        for (long[] r : refused)
            assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.eligible(r[0], r[1], (int) r[2], (int) r[3], r[4], sha));
        // The same base with 64 g's, not hex digits, is refused.
        assertThrows(IllegalArgumentException.class, () -> UpdatePolicy.eligible(28, 29, 35, 23, 1, "g".repeat(64)));
    }

    @Test public void delayDoublesAndHonoursRetryAfter() {
        // Trace: attempts 0 and 1 give one minute and later ones double, so 3 gives 60 000·2² =
        // 240 000. Attempt 20 gives 256 minutes, not 2^19, so the growth stops at a cap.
        assertEquals(60_000, UpdatePolicy.delay(0, null, 0));
        assertEquals(240_000, UpdatePolicy.delay(3, null, 0));
        assertEquals(256 * 60_000, UpdatePolicy.delay(20, null, 0));
        // Retry-After seconds are trimmed and used when they are longer: 600 s gives 600 000 ms,
        // while 5 s stays at the one-minute backoff.
        assertEquals(600_000, UpdatePolicy.delay(1, " 600 ", 0));
        assertEquals(60_000, UpdatePolicy.delay(1, "5", 0));
        long now = 784_111_777_000L - 3_600_000L; // an hour before Sun, 06 Nov 1994 08:49:37 GMT
        // An HTTP date an hour ahead of now gives 3 600 000 ms. A date already past, or an
        // unparseable value, falls back to the backoff.
        assertEquals(3_600_000, UpdatePolicy.delay(1, "Sun, 06 Nov 1994 08:49:37 GMT", now));
        assertEquals(60_000, UpdatePolicy.delay(1, "Sun, 06 Nov 1994 08:49:37 GMT", now + 7_200_000L));
        assertEquals(60_000, UpdatePolicy.delay(1, "soon", now));
    }

    @Test public void shouldCheckSkipsOnlyNextCheckForManualAndStartup() {
        // In these cases, the second value blocks the check while it is after now, whatever the
        // flags. The third blocks only when both flags are false, and stops blocking once it
        // equals now.
        assertFalse(UpdatePolicy.shouldCheck(10, 11, 0, true, true));
        assertFalse(UpdatePolicy.shouldCheck(10, 0, 11, false, false));
        assertTrue(UpdatePolicy.shouldCheck(10, 10, 11, true, false));
        assertTrue(UpdatePolicy.shouldCheck(10, 0, 11, false, true));
        assertTrue(UpdatePolicy.shouldCheck(11, 0, 11, false, false));
    }
}
