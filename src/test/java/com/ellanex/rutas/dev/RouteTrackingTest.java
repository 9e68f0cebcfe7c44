/*
 * Drives the RouteTracking plugin under Robolectric through call() with JSON options, then checks
 * its answers, what it shows, and what the tracking store and server see. The tests cover the
 * permission prompts and the foreground service on start, the filtering of fixes in TrackingStore,
 * fifty-point batches and their acknowledgement, the checks GpsSession makes on the stored
 * session, the route id range, and how server answers end tracking. Before each test, the static
 * state in TrackingService, TrackingStore and GpsSync is reset and the app is launched again.
 * Uploads go to PORT. Either the GpsServer stub serves it as a separate process, whose output
 * gives a line per accepted point, or an in-process HttpServer does.
 */
package com.ellanex.rutas.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class RouteTrackingTest extends Host {
    /**
     * This is also the port in the baseUrl that session() stores. So the stub and the in-process
     * server of serverRefusalsStopTracking both bind it, one at a time.
     */
    private static final int PORT = 8788;
    /**
     * This is the GpsServer process started by serve(). It stays null in tests that never call
     * serve().
     */
    private Process stub;
    private BufferedReader uploads;

    @Before public void start() {
        // A new process: the app's static state starts afresh.
        TrackingService.running = false;
        ReflectionHelpers.setStaticField(TrackingStore.class, "instance", null);
        // GpsSync's failure count and its next value are reset too. serverRefusalsStopTracking
        // asserts the failure count, so a value left by an earlier test would change it.
        ReflectionHelpers.setStaticField(GpsSync.class, "failures", 0);
        ReflectionHelpers.setStaticField(GpsSync.class, "next", 0L);
        launch();
    }

    @After public void stop() throws Exception {
        app.pause().stop().destroy();
        // waitFor blocks until the stub has exited, so the port is released before the next test's
        // serve() starts another one.
        if (stub != null) { stub.destroy(); stub.waitFor(); }
    }

    private void serve(String open, String closed) throws Exception {
        // Runs the stub's source file with the java launcher of the JVM running the tests. It
        // passes the port, the token tok that session() stores, and the open and closed route
        // lists, where - means none.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GpsServer.java", "" + PORT, "tok", open, closed).start();
        uploads = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        // The first line is the banner the stub prints once its server has started. Reading it
        // makes serve() wait until the stub listens, and leaves only accepted-point lines for
        // later reads.
        uploads.readLine();
    }

    private void session(Object... fields) throws Exception {
        // The defaults are contract 3, an expiry far ahead, token tok, a baseUrl on PORT, device
        // d1, and user 7 of company 3. These are the values sessionIsReadForGps reads back.
        JSONObject session = new JSONObject().put("contract", 3).put("expiresAt", "2099-01-01T00:00:00Z").put("token", "tok")
            .put("baseUrl", "http://localhost:" + PORT).put("deviceId", "d1").put("profile", new JSONObject("{\"id\":7,\"company\":{\"id\":3}}"));
        // Arguments come as name, value pairs that overwrite the defaults; for example,
        // session("contract", 2) replaces 3. An odd count throws on the missing value.
        for (int i = 0; i < fields.length; i += 2) session.put((String) fields[i], fields[i + 1]);
        // The session reaches the app only through the SecureSession plugin's set, as a JSON
        // string.
        assertTrue(call("SecureSession", "set", new JSONObject().put("value", session.toString())).getBoolean("success"));
    }

    private JSONObject track(String method, Object... options) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < options.length; i += 2) o.put((String) options[i], options[i + 1]);
        return call("RouteTracking", method, o);
    }

    private JSONObject status() throws Exception { return track("getStatus").getJSONObject("data"); }

    private JSONObject started(long route, String source) throws Exception {
        // Permissions are granted first so start answers at once. In
        // startAsksPermissionsAndStartsForegroundService, by contrast, start answers null while
        // the prompts are open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        session();
        return track("start", "routeId", route, "routeSource", source);
    }

    /**
     * Always the same point, -33.45, -70.66, which the stub's printed lines are matched against.
     */
    private void fix(float accuracy) { fix(-33.45, -70.66, accuracy, now()); }

    @Test public void sessionIsReadForGps() throws Exception {
        assertThrows(Exception.class, () -> new GpsSession(activity()));
        session();
        GpsSession session = new GpsSession(activity());
        assertEquals("tok http://localhost:8788 d1 7 3", session.token + " " + session.origin + " " + session.device + " " + session.user + " " + session.company);
    }

    @Test public void startAsksPermissionsAndStartsForegroundService() throws Exception {
        session();
        // Without granted permissions, start answers null at once; its real answer is shown later,
        // after the prompts.
        assertNull(track("start", "routeId", 41));
        assertEquals("permissions [android.permission.ACCESS_FINE_LOCATION, android.permission.ACCESS_COARSE_LOCATION]", shown.get(shown.size() - 1));
        grant();
        // Notification permission is asked in a second prompt, after location was granted.
        assertEquals("permissions [android.permission.POST_NOTIFICATIONS]", shown.get(shown.size() - 1));
        grant();
        assertTrue(shown.contains("notification \"Rutas · Ubicación de mi ruta activa\" \"Compartiendo ubicación con tu empresa. Sin señal se guarda en el teléfono.\""));
        // The last shown entry holds the start answer after a seven-character prefix, which
        // substring(7) drops before parsing.
        JSONObject answer = new JSONObject(shown.get(shown.size() - 1).substring(7));
        assertEquals("tracking 41 rutas", answer.getJSONObject("data").getString("state") + " " + answer.getJSONObject("data").getLong("routeId") + " " + answer.getJSONObject("data").getString("routeSource"));
        assertTrue(TrackingService.running);
    }

    @Test public void startRefusesBadRouteAndMissingSession() throws Exception {
        // Route 0 is refused, and so is source otra, with the same route message, even though
        // started() stored a valid session.
        assertEquals("No pudimos identificar la ruta. Actualiza tu recorrido e intenta nuevamente.", started(0, "rutas").getJSONObject("error").getString("message"));
        assertEquals("No pudimos identificar la ruta. Actualiza tu recorrido e intenta nuevamente.", track("start", "routeId", 41, "routeSource", "otra").getJSONObject("error").getString("message"));
        session("contract", 2);
        // With contract 2 and no routeSource, the answer is the session message, not the route
        // one.
        assertEquals("No pudimos validar tu sesión para activar la ubicación. Vuelve a abrir la app e intenta nuevamente.", track("start", "routeId", 41).getJSONObject("error").getString("message"));
        // None of the three refusals started the service.
        assertFalse(TrackingService.running);
    }

    @Test public void fixesAMinuteApartAreRecordedAndFlaggedInBackground() throws Exception {
        started(41, "rutas");
        fix(8);
        // A fix 30 s after another is dropped (see
        // appendDropsInvalidStaleFutureAndTooFrequentFixes), so the fixes are a minute apart for
        // both to count.
        pass(60);
        pause();
        fix(12);
        resume();
        JSONObject status = status();
        // Trace: two fixes are recorded, only the one taken while paused counts as background, and
        // lastAccuracy comes from the later fix, 12.
        assertEquals("2 1 12.0", status.getInt("count") + " " + status.getInt("backgroundCount") + " " + status.getDouble("lastAccuracy"));
    }

    private static Location location(long time, float accuracy, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Any accuracy that fails accuracy >= 0, whether negative or NaN, leaves the location with
        // no accuracy set.
        if (accuracy >= 0) location.setAccuracy(accuracy);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        return location;
    }

    private TrackingStore tracking() throws Exception {
        session();
        TrackingStore store = TrackingStore.get(activity());
        // Starts the store for route 41 directly, without the plugin or the service.
        store.start(41, new GpsSession(activity()));
        return store;
    }

    @Test public void appendDropsInvalidStaleFutureAndTooFrequentFixes() throws Exception {
        TrackingStore store = tracking();
        store.append(location(now(), 8, -33.45, -70.66), false);
        // Trace, with the first fix at t: a fix at t + 30 s is dropped as too frequent, and the
        // clock then moves to t + 61 s.
        SystemClock.setCurrentTimeMillis(now() + 30_000);
        store.append(location(now(), 8, -33.45, -70.66), false);
        SystemClock.setCurrentTimeMillis(now() + 31_000);
        // Each of these is dropped: 121 s old, 6 s ahead, accuracy NaN, accuracy unset, latitude
        // 91, longitude 181.
        for (Location dropped : new Location[] {location(now() - 121_000, 8, -33.45, -70.66), location(now() + 6_000, 8, -33.45, -70.66),
                location(now(), Float.NaN, -33.45, -70.66), location(now(), -1, -33.45, -70.66), location(now(), 8, 91, -70.66), location(now(), 8, -33.45, 181)})
            store.append(dropped, false);
        assertEquals(1, store.total());
        // A background fix at t + 61 s is kept, giving 2. A fix after finish is not counted, so
        // the total stays 2 with one background fix.
        store.append(location(now(), 8, -33.45, -70.66), true);
        store.finish("stopped", null);
        store.append(location(now() + 5_000, 8, -33.45, -70.66), false);
        assertEquals("2 1", store.total() + " " + status().getInt("backgroundCount"));
    }

    @Test public void syncUploadsBatchesWithTheSessionToken() throws Exception {
        // Route 41 is open and none is closed.
        serve("41", "-");
        started(41, "rutas");
        fix(8);
        track("sync", "force", true);
        pass(1);
        // The stub parses numbers as Double, so accuracy 8 prints as 8.0.
        assertTrue(uploads.readLine().startsWith("accepted rutas route 41: -33.45,-70.66 ±8.0 m"));
        JSONObject status = status();
        assertEquals(0, status.getInt("pending"));
        // After the stub accepted the point, nothing is pending and lastAck is set.
        assertTrue(status.has("lastAck"));
        // The 15 s timer sends once the minute after a good upload has passed.
        pass(61);
        fix(9);
        // There is no sync call here, so this upload must come from the timer.
        pass(61);
        assertTrue(uploads.readLine().startsWith("accepted rutas route 41: -33.45,-70.66 ±9.0 m"));
        track("stop");
        // After stop, tracking restarts with source envios. The stub names the source from the
        // request path alone, so its envios line shows the plugin posted to the envios path.
        started(41, "envios");
        fix(8);
        track("sync", "force", true);
        pass(1);
        assertTrue(uploads.readLine().startsWith("accepted envios route 41"));
    }

    @Test public void stopEndsSessionAndService() throws Exception {
        started(41, "rutas");
        JSONObject status = track("stop").getJSONObject("data");
        assertEquals("stopped Detenido por el usuario.", status.getString("state") + " " + status.getString("reason"));
        assertTrue(shown.contains("service stopped TrackingService"));
        assertFalse(TrackingService.running);
    }

    @Test public void statusReportsCountsLastFixPendingAndSyncError() throws Exception {
        // Before any start, the status is idle with nothing counted or pending.
        assertEquals("idle 0 0", status().getString("state") + " " + status().getInt("count") + " " + status().getInt("pending"));
        started(41, "rutas");
        fix(-33.4, -70.6, 7, now());
        // No server is started in this test, so the forced sync gets no answer and the point stays
        // pending with the retry message.
        track("sync", "force", true);
        pass(1);
        JSONObject status = status();
        assertEquals("tracking 1 1 -33.4 -70.6 Sin confirmación del servidor. Los puntos se conservan y se reintentarán.", status.getString("state") + " "
            + status.getInt("count") + " " + status.getInt("pending") + " " + status.getDouble("lastLat") + " " + status.getDouble("lastLng") + " " + status.getString("syncError"));
    }

    @Test public void batchSendsTheOldestFiftyInOrder() throws Exception {
        TrackingStore store = tracking();
        GpsSession auth = new GpsSession(activity());
        long first = now();
        // The clock moves a minute after each append, so every fix passes the frequency check.
        for (int i = 0; i < 60; i++) {
            store.append(location(now(), 5, -33.45, -70.66), false);
            SystemClock.setCurrentTimeMillis(now() + 60_000);
        }
        JSONObject batch = store.batch(auth);
        JSONArray points = batch.getJSONArray("points"), accepted = new JSONArray();
        assertEquals(50, points.length());
        for (int i = 0; i < 50; i++) {
            // Points come oldest first: point i is at first + i·60 000 ms, so the 50th is at first
            // + 2 940 000.
            assertEquals(first + i * 60_000L, points.getJSONObject(i).getLong("at"));
            accepted.put(points.getJSONObject(i).getString("id"));
        }
        // Acknowledges all 50 with none rejected. This answer has no route_source and is still
        // accepted.
        store.acknowledge(batch, new JSONObject().put("route_id", 41).put("session_id", batch.getString("session_id")).put("accepted", accepted).put("rejected", new JSONArray()));
        // 60 appended minus 50 acknowledged leaves 10.
        assertEquals(10, store.batch(auth).getJSONArray("points").length());
    }

    @Test public void acknowledgeRefusesAnswersForAnotherBatch() throws Exception {
        started(41, "rutas");
        fix(8);
        TrackingStore store = TrackingStore.get(activity());
        JSONObject sent = store.batch(new GpsSession(activity()));
        String id = sent.getJSONArray("points").getJSONObject(0).getString("id");
        JSONObject good = new JSONObject().put("route_id", 41).put("session_id", sent.getString("session_id")).put("route_source", "rutas")
            .put("accepted", new JSONArray()).put("rejected", new JSONArray().put(new JSONObject().put("id", id).put("reason", "quality")));
        // Each change breaks one thing: another route, another session, another source, no answer
        // at all for the sent point, or a rejection for an id never sent.
        Object[][] changes = {{"route_id", 42}, {"session_id", "other"}, {"route_source", "envios"}, {"rejected", new JSONArray()},
            {"rejected", new JSONArray().put(new JSONObject().put("id", "other").put("reason", "quality"))}};
        for (Object[] change : changes) {
            // Makes a fresh copy of good for each change, so only one field differs at a time.
            JSONObject wrong = new JSONObject(good.toString()).put((String) change[0], change[1]);
            assertThrows(Exception.class, () -> store.acknowledge(sent, wrong));
        }
        // The refused answers left the point pending.
        assertEquals(1, status().getInt("pending"));
        store.acknowledge(sent, good);
        // A rejection clears the point from pending but sets the syncError about kept points.
        assertEquals("0 Hay puntos descartados por calidad, reloj o ruta cerrada; se conservaron para revisión.", status().getInt("pending") + " " + status().getString("syncError"));
    }

    @Test public void gpsSessionRefusesContractExpiryAndOrigin() throws Exception {
        // Refused in turn: an older contract, a past expiry, a trailing slash, http to a non-local
        // host, user info, a query, and a profile with no company.
        Object[][] refused = {{"contract", 2}, {"expiresAt", "2020-01-01T00:00:00Z"}, {"baseUrl", "https://api.example/"}, {"baseUrl", "http://api.example"},
            {"baseUrl", "http://u@localhost:8788"}, {"baseUrl", "https://api.example?x=1"}, {"profile", new JSONObject().put("id", 7)}};
        for (Object[] field : refused) {
            session(field);
            assertThrows(Exception.class, () -> new GpsSession(activity()));
        }
        session("baseUrl", "https://api.example");
        new GpsSession(activity());
        session("baseUrl", "http://127.0.0.1:8788");
        new GpsSession(activity());
        activity().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertThrows(Exception.class, () -> new GpsSession(activity()));
    }

    @Test public void routeIdMustBeAnIntegerInJavaScriptsSafeRange() {
        assertEquals(1, TrackingRouteId.require(1));
        // The upper bound is 2^53 − 1, the largest integer a JavaScript number holds exactly. Both
        // Integer and Long arguments are accepted.
        assertEquals(9007199254740991L, TrackingRouteId.require(9007199254740991L));
        for (Object bad : new Object[] {0, -1L, 9007199254740992L}) assertEquals("Invalid route ID range", assertThrows(IllegalArgumentException.class, () -> TrackingRouteId.require(bad)).getMessage());
        // A Double (even 1.0), a String and null fail with the type message instead.
        for (Object bad : new Object[] {1.0, "1", null}) assertEquals("Invalid route ID type", assertThrows(IllegalArgumentException.class, () -> TrackingRouteId.require(bad)).getMessage());
    }

    /** The server answers a refusal only once tracking has started, with a failure before. */
    @Test public void serverRefusalsStopTracking() throws Exception {
        // The code is held in an array so the handler lambda sees each later change.
        int[] code = {500};
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        // Every path gets the current code with no body.
        server.createContext("/", exchange -> { exchange.sendResponseHeaders(code[0], -1); exchange.close(); });
        server.start();
        try {
            started(41, "rutas");
            // The count is reset after start, so the asserted number counts only the forced sync.
            ReflectionHelpers.setStaticField(GpsSync.class, "failures", 0);
            code[0] = 401;
            track("sync", "force", true);
            pass(1);
            JSONObject status = status();
            // 401 gives the expired-session reason and counts one failure.
            assertEquals("interrupted La sesión venció o fue revocada. Vuelve a ingresar. 1", status.getString("state") + " " + status.getString("reason") + " " + ReflectionHelpers.getStaticField(GpsSync.class, "failures"));
            assertTrue(shown.contains("service stopped TrackingService"));
            code[0] = 500;
            started(41, "rutas");
            ReflectionHelpers.setStaticField(GpsSync.class, "failures", 0);
            code[0] = 404;
            track("sync", "force", true);
            pass(1);
            status = status();
            // 404 gives the server-stopped reason and counts no failure, and its syncError names
            // the code.
            assertEquals("interrupted El servidor detuvo el seguimiento. Revisa tu acceso y ruta. 0", status.getString("state") + " " + status.getString("reason") + " " + ReflectionHelpers.getStaticField(GpsSync.class, "failures"));
            assertTrue(status.getString("syncError").startsWith("El servidor no autorizó este seguimiento (404)."));
        } finally { server.stop(0); }
        // Route 40 starts while nothing listens; the stub then knows the route only as closed.
        started(40, "rutas");
        serve("-", "40");
        fix(8);
        track("sync", "force", true);
        pass(1);
        // The stub rejects every point of a closed route and answers route_active false, which
        // must leave tracking interrupted with the route-finished reason.
        assertEquals("interrupted Recorrido terminado. GPS detenido; historial conservado.", status().getString("state") + " " + status().getString("reason"));
    }
}
