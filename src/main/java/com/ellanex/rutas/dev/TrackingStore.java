/*
 * Stores GPS tracking sessions, their location samples, each session's upload binding (route,
 * user, company, origin, device) and per-sample upload receipts in one SQLite database shared
 * through a single instance. start opens a tracking session together with its binding, append adds
 * filtered fixes to whichever session is tracking, and finish closes it. For upload, batch picks
 * one bound session and returns its oldest unreceipted samples, and acknowledge then writes a
 * receipt for each sent point. status summarizes the latest session for the JavaScript side, and
 * the instance methods that touch data are synchronized on the shared instance.
 */
package com.ellanex.rutas.dev;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.getcapacitor.JSObject;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class TrackingStore extends SQLiteOpenHelper {
  /**
   * Cap on sample rows across all sessions, checked before opening a new session and before each
   * insert in append.
   */
  static final int MAX_SAMPLES = 20000;
  private static TrackingStore instance;

  static synchronized TrackingStore get(Context c) {
    // Keeps only the application context, so the long-lived instance never holds on to an
    // Activity; the static lock makes creation happen once.
    if (instance == null) instance = new TrackingStore(c.getApplicationContext());
    return instance;
  }

  private TrackingStore(Context c) {
    // Schema version 3; raising it needs a matching step in onUpgrade.
    super(c, "tracking-pilot.db", null, 3);
  }

  @Override
  public void onConfigure(SQLiteDatabase db) {
    // Runs on every connection, so the REFERENCES clauses and the receipts' ON DELETE CASCADE are
    // actually enforced.
    db.setForeignKeyConstraintsEnabled(true);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE sessions (id TEXT PRIMARY KEY, started_at INTEGER NOT NULL, ended_at INTEGER, state TEXT NOT NULL, reason TEXT)");
    // Partial unique index: at most one session row may have state 'tracking', so a second
    // tracking insert fails.
    db.execSQL("CREATE UNIQUE INDEX one_active_session ON sessions(state) WHERE state='tracking'");
    // UNIQUE(session_id, recorded_at) makes a second sample with the same timestamp in a session
    // fail, which insertOrThrow in append turns into an exception.
    db.execSQL("CREATE TABLE samples (id TEXT PRIMARY KEY, session_id TEXT NOT NULL REFERENCES sessions(id), recorded_at INTEGER NOT NULL, received_at INTEGER NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, accuracy REAL NOT NULL, background INTEGER NOT NULL, simulated INTEGER NOT NULL, UNIQUE(session_id, recorded_at))");
    db.execSQL("CREATE INDEX samples_session_time ON samples(session_id, recorded_at)");
    // A fresh install builds the version 3 schema with the same statements the upgrade path runs,
    // so new and upgraded databases match.
    gpsSchema(db);
    db.execSQL("ALTER TABLE gps_bindings ADD COLUMN route_source TEXT NOT NULL DEFAULT 'rutas'");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Steps are cumulative: from version 1 both run, from version 2 only the column is added.
    if (oldVersion < 2) gpsSchema(db);
    if (oldVersion < 3) db.execSQL("ALTER TABLE gps_bindings ADD COLUMN route_source TEXT NOT NULL DEFAULT 'rutas'");
  }

  private void gpsSchema(SQLiteDatabase db) {
    // One binding per session; blocked starts at 0, and last_ack and error stay null until an
    // upload or failure sets them.
    db.execSQL("CREATE TABLE gps_bindings(session_id TEXT PRIMARY KEY REFERENCES sessions(id), route_id INTEGER NOT NULL, user_id INTEGER NOT NULL, company_id INTEGER NOT NULL, origin TEXT NOT NULL, device_id TEXT NOT NULL, blocked INTEGER NOT NULL DEFAULT 0, last_ack INTEGER, error TEXT)");
    db.execSQL("CREATE INDEX gps_scope ON gps_bindings(origin,company_id,user_id,blocked)");
    // Receipts are deleted along with their sample, which the pruning in batch relies on.
    db.execSQL("CREATE TABLE gps_receipts(sample_id TEXT PRIMARY KEY REFERENCES samples(id) ON DELETE CASCADE, state TEXT NOT NULL, reason TEXT)");
  }

  synchronized String start(long routeId, GpsSession auth) {
    return start(routeId, auth, "rutas");
  }

  /**
   * routeSource must be "rutas" or "envios". If a session is already tracking, its id is returned
   * and routeId and auth are ignored. The session and its binding are written in one
   * transaction, so neither exists without the other.
   */
  synchronized String start(long routeId, GpsSession auth, String routeSource) {
    if (!"rutas".equals(routeSource) && !"envios".equals(routeSource)) {
      throw new IllegalArgumentException();
    }
    SQLiteDatabase db = getWritableDatabase();
    String sid;
    db.beginTransaction();
    try {
      // An already running session is reused instead of opening a second one.
      String active = activeId();
      // Marking success before returning lets the finally block commit the otherwise empty
      // transaction instead of rolling it back.
      if (active != null) { db.setTransactionSuccessful(); return active; }
      // The cap is checked only when a new session would be opened; reusing an active session
      // skips it.
      if (total() >= MAX_SAMPLES) throw new IllegalStateException("No hay espacio para guardar más ubicaciones. Conservamos las anteriores; consulta a tu administrador.");
      ContentValues row = new ContentValues();
      sid = UUID.randomUUID().toString();
      row.put("id", sid); row.put("started_at", System.currentTimeMillis()); row.put("state", "tracking");
      db.insertOrThrow("sessions", null, row);
      ContentValues binding = new ContentValues();
      binding.put("session_id", sid); binding.put("route_id", routeId); binding.put("route_source", routeSource);
      binding.put("user_id", auth.user); binding.put("company_id", auth.company); binding.put("origin", auth.origin);
      binding.put("device_id", auth.device);
      // If this insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
      // the session row as well.
      db.insertOrThrow("gps_bindings", null, binding);
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
    return sid;
  }

  synchronized String activeId() {
    try (Cursor c = getReadableDatabase().rawQuery("SELECT id FROM sessions WHERE state='tracking' LIMIT 1", null)) {
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  /**
   * Closes whatever session is tracking and does nothing if none is; once its state changes, the
   * unique index allows a new tracking session.
   */
  synchronized void finish(String state, String reason) {
    ContentValues row = new ContentValues(); row.put("state", state); row.put("reason", reason);
    row.put("ended_at", System.currentTimeMillis());
    getWritableDatabase().update("sessions", row, "state='tracking'", null);
  }

  synchronized int total() {
    // Counts samples of every session, not only the active one.
    try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM samples", null)) { c.moveToFirst(); return c.getInt(0); }
  }

  synchronized void append(Location location, boolean background) {
    String sid = activeId();
    // Fixes arriving with no tracking session are dropped silently.
    if (sid == null) return;
    // Accepted window: at most 2 minutes old and at most 5 seconds ahead; with now=1,000,000 a fix
    // at t=870,000 is 130 s old and is dropped.
    long now = System.currentTimeMillis(), t = location.getTime();
    // Ignore fixes with invalid accuracy or coordinates, or timestamps outside the accepted clock window.
    if (!location.hasAccuracy() || !Float.isFinite(location.getAccuracy()) || location.getAccuracy() < 0 ||
        !Double.isFinite(location.getLatitude()) || Math.abs(location.getLatitude()) > 90 ||
        !Double.isFinite(location.getLongitude()) || Math.abs(location.getLongitude()) > 180 ||
        t < now - 2L * 60L * 1000L || t > now + 5000L) return;
    // Keep at most one sample per minute per session.
    try (Cursor c = getReadableDatabase().rawQuery(
        "SELECT recorded_at FROM samples WHERE session_id=? ORDER BY recorded_at DESC LIMIT 1",
        new String[] { sid })) {
      // Throttle example: last stored 10:00:00, new fix 10:00:45 gives 45,000 < 60,000 and is
      // skipped; a fix older than the last one gives a negative difference and is skipped too.
      if (c.moveToFirst() && t - c.getLong(0) < 60_000L) return;
    }
    // Checked after filtering, so when the store is full only fixes that would actually be stored
    // raise the error.
    if (total() >= MAX_SAMPLES) throw new IllegalStateException("No hay espacio para guardar más ubicaciones. Conservamos las anteriores.");
    ContentValues row = new ContentValues();
    row.put("id", UUID.randomUUID().toString()); row.put("session_id", sid); row.put("recorded_at", t);
    row.put("received_at", now); row.put("latitude", location.getLatitude()); row.put("longitude", location.getLongitude());
    row.put("accuracy", location.getAccuracy()); row.put("background", background ? 1 : 0);
    row.put("simulated", location.isFromMockProvider() ? 1 : 0);
    getWritableDatabase().insertOrThrow("samples", null, row);
  }

  synchronized JSObject status() {
    // Defaults describe the idle case with no sessions at all; the session queries below overwrite
    // them.
    JSObject out = new JSObject().put("supported", true).put("state", "idle").put("count", 0).put("backgroundCount", 0).put("totalCount", total()).put("limit", MAX_SAMPLES);
    // Pending counts unreceipted samples across every bound session, not only the latest one.
    try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM samples s JOIN gps_bindings b ON b.session_id=s.session_id LEFT JOIN gps_receipts r ON r.sample_id=s.id WHERE r.sample_id IS NULL", null)) { c.moveToFirst(); out.put("pending", c.getInt(0)); }
    // Latest by insertion order (rowid), which may be an ended session.
    try (Cursor c = getReadableDatabase().rawQuery("SELECT id, started_at, ended_at, state, reason FROM sessions ORDER BY rowid DESC LIMIT 1", null)) {
      if (c.moveToFirst()) {
        String sid = c.getString(0);
        // Route fields appear only when a binding row exists; lastAck and syncError only when
        // non-null.
        try (Cursor b = getReadableDatabase().rawQuery("SELECT route_id,last_ack,error,route_source FROM gps_bindings WHERE session_id=?", new String[] { sid })) { if (b.moveToFirst()) { out.put("routeId", b.getLong(0)); out.put("routeSource", b.getString(3)); if (!b.isNull(1)) out.put("lastAck", b.getLong(1)); if (!b.isNull(2)) out.put("syncError", b.getString(2)); } }
        out.put("sessionId", sid);
        out.put("startedAt", c.getLong(1));
        out.put("state", c.getString(3));
        if (!c.isNull(2)) out.put("endedAt", c.getLong(2));
        if (!c.isNull(4)) out.put("reason", c.getString(4));
        // COALESCE gives 0 instead of null for a session with no samples.
        try (Cursor s = getReadableDatabase().rawQuery("SELECT COUNT(*), COALESCE(SUM(background),0) FROM samples WHERE session_id=?", new String[] { sid })) {
          s.moveToFirst(); out.put("count", s.getInt(0)); out.put("backgroundCount", s.getInt(1));
        }
        try (Cursor p = getReadableDatabase().rawQuery("SELECT recorded_at, accuracy, latitude, longitude FROM samples WHERE session_id=? ORDER BY recorded_at DESC LIMIT 1", new String[] { sid })) {
          if (p.moveToFirst()) { out.put("lastAt", p.getLong(0)); out.put("lastAccuracy", p.getDouble(1)); out.put("lastLat", p.getDouble(2)); out.put("lastLng", p.getDouble(3)); }
        }
      }
    }
    return out;
  }

  synchronized JSONObject batch(GpsSession auth) throws Exception {
    SQLiteDatabase db = getWritableDatabase();
    // Prunes accepted samples older than 24 hours; their receipts go by cascade, while rejected
    // and unsent samples are kept.
    db.execSQL("DELETE FROM samples WHERE recorded_at<? AND id IN (SELECT sample_id FROM gps_receipts WHERE state='accepted')", new Object[] { System.currentTimeMillis() - 86_400_000L });
    // Picks one unblocked binding in the caller's scope whose session is tracking or still has
    // unsent samples, preferring sessions with unsent samples, then the tracking one, then the
    // oldest start.
    String q = "SELECT b.session_id,b.route_id,b.route_source FROM gps_bindings b JOIN sessions t ON t.id=b.session_id WHERE b.origin=? AND b.company_id=? AND b.user_id=? AND b.device_id=? AND b.blocked=0 AND (t.state='tracking' OR EXISTS(SELECT 1 FROM samples s LEFT JOIN gps_receipts r ON r.sample_id=s.id WHERE s.session_id=b.session_id AND r.sample_id IS NULL)) ORDER BY CASE WHEN EXISTS(SELECT 1 FROM samples s LEFT JOIN gps_receipts r ON r.sample_id=s.id WHERE s.session_id=b.session_id AND r.sample_id IS NULL) THEN 0 ELSE 1 END,CASE WHEN t.state='tracking' THEN 0 ELSE 1 END,t.started_at LIMIT 1";
    // The numeric ids are passed as strings; the INTEGER affinity of the columns converts them for
    // comparison.
    try (Cursor c = db.rawQuery(q, new String[] { auth.origin, "" + auth.company, "" + auth.user, auth.device })) {
      // Null means nothing is eligible to send.
      if (!c.moveToFirst()) return null;
      String sid = c.getString(0);
      JSONObject out = new JSONObject().put("route_id", c.getLong(1)).put("route_source", c.getString(2)).put("device_id", auth.device).put("session_id", sid);
      JSONArray points = new JSONArray();
      // Sends the 50 oldest unreceipted samples; a tracking session with none yields an empty
      // points array.
      try (Cursor p = db.rawQuery("SELECT s.id,s.recorded_at,s.latitude,s.longitude,s.accuracy,s.background,s.simulated FROM samples s LEFT JOIN gps_receipts r ON r.sample_id=s.id WHERE s.session_id=? AND r.sample_id IS NULL ORDER BY s.recorded_at LIMIT 50", new String[] { sid })) {
        while (p.moveToNext()) points.put(new JSONObject().put("id", p.getString(0)).put("at", p.getLong(1)).put("lat", p.getDouble(2)).put("lng", p.getDouble(3)).put("accuracy", p.getDouble(4)).put("background", p.getInt(5) == 1).put("simulated", p.getInt(6) == 1));
      }
      return out.put("points", points);
    }
  }

  synchronized void error(String sessionId, String message, boolean blocked) {
    // Blocking is only ever set here; a blocked binding is skipped by batch until retryBlocked
    // clears it.
    ContentValues v = new ContentValues(); v.put("error", message); if (blocked) v.put("blocked", 1);
    getWritableDatabase().update("gps_bindings", v, "session_id=?", new String[] { sessionId });
  }

  synchronized void retryBlocked(GpsSession auth) {
    // Unblocks and clears errors for every binding in the caller's scope at once.
    getWritableDatabase().execSQL("UPDATE gps_bindings SET blocked=0,error=NULL WHERE origin=? AND company_id=? AND user_id=? AND device_id=?",
        new Object[] { auth.origin, auth.company, auth.user, auth.device });
  }

  synchronized void acknowledge(JSONObject sent, JSONObject response) throws Exception {
    // The response must echo the sent route and session; a missing route_source counts as "rutas"
    // on both sides.
    if (response.getLong("route_id") != sent.getLong("route_id") || !response.getString("session_id").equals(sent.getString("session_id"))) throw new IllegalStateException();
    if (!response.optString("route_source", "rutas").equals(sent.optString("route_source", "rutas"))) throw new IllegalStateException();
    JSONObject states = new JSONObject(), reasons = new JSONObject(); JSONArray accepted = response.getJSONArray("accepted"), rejected = response.getJSONArray("rejected"), points = sent.getJSONArray("points");
    for (int i = 0; i < accepted.length(); i++) states.put(accepted.getString(i), "accepted");
    for (int i = 0; i < rejected.length(); i++) { JSONObject r = rejected.getJSONObject(i); states.put(r.getString("id"), "rejected"); reasons.put(r.getString("id"), r.getString("reason")); }
    // States are keyed by distinct ids, so with 3 points sent, 2 accepted and 1 rejected pass, but
    // 2 ids in total throw before any write.
    if (states.length() != points.length()) throw new IllegalStateException();
    SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
    try {
      for (int i = 0; i < points.length(); i++) {
        String id = points.getJSONObject(i).getString("id");
        // An id absent from the response makes getString throw inside the transaction, so no
        // receipts are kept; accepted points get an empty reason.
        ContentValues v = new ContentValues(); v.put("sample_id", id); v.put("state", states.getString(id)); v.put("reason", reasons.optString(id, ""));
        // Replace lets a repeated acknowledgement overwrite an earlier receipt for the same
        // sample.
        db.insertWithOnConflict("gps_receipts", null, v, SQLiteDatabase.CONFLICT_REPLACE);
      }
      // The error text stays while the last response had rejections and is cleared otherwise;
      // last_ack is stamped either way.
      ContentValues v = new ContentValues(); v.put("last_ack", System.currentTimeMillis()); if (rejected.length() > 0) v.put("error", "Hay puntos descartados por calidad, reloj o ruta cerrada; se conservaron para revisión."); else v.putNull("error");
      db.update("gps_bindings", v, "session_id=?", new String[] { sent.getString("session_id") });
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
  }
}
