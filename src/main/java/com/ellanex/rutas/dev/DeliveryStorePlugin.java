/*
 * Stores delivery records for a Capacitor web layer in a private SQLite table keyed by scope and
 * key, each row holding a metadata string and a payload string. Every plugin method is
 * synchronized on the plugin and shares one lazily opened connection, so calls run one at a time.
 * put writes under size and count quotas, get and list read rows back, and the two remove methods
 * delete only drafts or acknowledged operations. Exceptions reject the call with a fixed Spanish
 * message instead of propagating.
 */
package com.ellanex.rutas.dev;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "DeliveryStore")
public final class DeliveryStorePlugin extends Plugin {
    /**
     * Opened on first use by database() and never closed here; reach it only through database().
     */
    private SQLiteDatabase db;
    /**
     * Creates the file and table on the first call and returns the same handle after that;
     * synchronized so two threads can't open it twice.
     */
    private synchronized SQLiteDatabase database() {
        if (db == null) {
            db = getContext().openOrCreateDatabase("delivery-outbox.sqlite", android.content.Context.MODE_PRIVATE, null);
            // FULL sync makes a committed put reach disk before the call resolves, at the cost of
            // slower writes.
            db.execSQL("PRAGMA synchronous=FULL");
            db.execSQL("CREATE TABLE IF NOT EXISTS records (scope TEXT NOT NULL, key TEXT NOT NULL, metadata TEXT NOT NULL, payload TEXT NOT NULL, PRIMARY KEY(scope,key))");
        }
        return db;
    }
    /**
     * A missing, empty or over-long string throws, and each caller turns that into a rejection.
     * Length counts Java chars, so with max 200 a 200-char key passes and a 201-char key fails.
     */
    private String required(PluginCall c, String name, int max) {
        String v = c.getString(name);
        if (v == null || v.isEmpty() || v.length() > max) throw new IllegalArgumentException();
        return v;
    }
    /**
     * Argument or open failures reject before any transaction starts. After beginTransaction, each
     * exit path ends the transaction once, and it commits only if setTransactionSuccessful was
     * reached.
     */
    @PluginMethod public synchronized void put(PluginCall c) {
        String scope, key, payload, metadata; SQLiteDatabase d;
        try {
            scope = required(c, "scope", 300); key = required(c, "key", 200); payload = required(c, "payload", 6_291_456); metadata = required(c, "metadata", 16_000);
            d = database(); d.beginTransaction();
        } catch (Exception e) {
            c.reject("No se pudo guardar en el teléfono. Revisa el espacio; los registros anteriores se conservan.");
            return;
        }
        try {
            // Total size and record count of everything except the record being replaced
            try (Cursor counts = d.rawQuery("SELECT COALESCE(SUM(length(payload)),0), COUNT(*) FROM records WHERE NOT(scope=? AND key=?)", new String[]{scope, key})) {
                // Example: with 999 other rows the write proceeds, and with 1000 it is refused.
                // Overwriting an existing key never counts that key against itself. Total payload
                // length across all scopes is capped at 157,286,400.
                counts.moveToFirst(); if (counts.getLong(0) + payload.length() > 157_286_400L || counts.getInt(1) >= 1000) throw new IllegalStateException();
            }
            ContentValues v = new ContentValues(); v.put("scope", scope); v.put("key", key); v.put("metadata", metadata); v.put("payload", payload);
            // The (scope,key) primary key makes this overwrite metadata and payload together. A
            // negative row id means the insert failed, which rolls back.
            if (d.insertWithOnConflict("records", null, v, SQLiteDatabase.CONFLICT_REPLACE) < 0) throw new IllegalStateException();
            // Drops a superseded draft in the same scope inside the same transaction, so the new
            // record and the draft's removal commit or roll back together. Keys without the draft:
            // prefix, and a removeKey equal to key, are left alone.
            String old = c.getString("removeKey"); if (old != null && !old.equals(key) && old.startsWith("draft:")) d.delete("records", "scope=? AND key=?", new String[]{scope, old});
            d.setTransactionSuccessful();
        } catch (Exception e) {
            try { d.endTransaction(); } catch (Exception ignored) {}
            c.reject("No se pudo guardar en el teléfono. Revisa el espacio; los registros anteriores se conservan.");
            return;
        } catch (Error e) { d.endTransaction(); throw e; }
        // The commit happens here. If it throws, the call rejects and the write isn't reported as
        // saved.
        try { d.endTransaction(); c.resolve(); }
        catch (Exception e) { c.reject("No se pudo guardar en el teléfono. Revisa el espacio; los registros anteriores se conservan."); }
    }
    /**
     * Resolves with an object holding payload, or with an empty object when no row matches.
     */
    @PluginMethod public synchronized void get(PluginCall c) {
        // A statement reads the payload whole; a cursor's window can't hold a row of several megabytes.
        try (SQLiteStatement r = database().compileStatement("SELECT payload FROM records WHERE scope=? AND key=?")) {
            r.bindAllArgsAsStrings(new String[]{required(c,"scope",300), required(c,"key",200)});
            // simpleQueryForString throws SQLiteDoneException when there is no row; that case
            // still resolves, only without payload.
            JSObject o = new JSObject(); try { o.put("payload", r.simpleQueryForString()); } catch (SQLiteDoneException missing) {} c.resolve(o);
        } catch (Exception e) { c.reject("No se pudo recuperar la captura local."); }
    }
    /**
     * Returns only key and metadata for each row of one scope, sorted by key, so listing never
     * loads payloads.
     */
    @PluginMethod public synchronized void list(PluginCall c) {
        try (Cursor r = database().rawQuery("SELECT key,metadata FROM records WHERE scope=? ORDER BY key", new String[]{required(c,"scope",300)})) {
            JSArray rows = new JSArray(); while (r.moveToNext()) { JSObject o = new JSObject(); o.put("key", r.getString(0)); o.put("metadata", r.getString(1)); rows.put(o); }
            JSObject res = new JSObject(); res.put("rows", rows); c.resolve(res);
        } catch (Exception e) { c.reject("No se pudo leer la cola local."); }
    }
    /**
     * Only keys starting with draft: may be removed. Deleting a row that doesn't exist still
     * resolves.
     */
    @PluginMethod public synchronized void removeDraft(PluginCall c) {
        try { String key = required(c,"key",200); if (!key.startsWith("draft:")) throw new IllegalArgumentException(); database().delete("records","scope=? AND key=?",new String[]{required(c,"scope",300),key}); c.resolve(); }
        catch (Exception e) { c.reject("No se pudo cerrar el borrador."); }
    }
    @PluginMethod public synchronized void removeAcknowledged(PluginCall c) {
        String scope, key; SQLiteDatabase d;
        try {
            scope=required(c,"scope",300); key=required(c,"key",200);
            d = database(); d.beginTransaction();
        } catch (Exception e) { c.reject("No se pudo liberar el historial confirmado; se conserva."); return; }
        try {
            // Confirmed operations of the active route are kept
            try (Cursor r=d.rawQuery("SELECT metadata FROM records WHERE scope=? AND key=?", new String[]{scope,key})) {
                // Deletion needs an op: key with state received or superseded and a routeId
                // different from activeRouteId, which defaults to 0. Example: routeId 7 with
                // activeRouteId 7 throws and rejects; routeId 7 with activeRouteId 9 deletes; a
                // missing row or any other state resolves without deleting.
                if (r.moveToFirst()) { JSONObject m=new JSONObject(r.getString(0)); String state=m.optString("state"); if (key.startsWith("op:") && (state.equals("received")||state.equals("superseded")) && m.optInt("routeId")==c.getInt("activeRouteId",0)) throw new IllegalArgumentException(); if (key.startsWith("op:") && (state.equals("received")||state.equals("superseded"))) d.delete("records","scope=? AND key=?",new String[]{scope,key}); }
            }
            d.setTransactionSuccessful();
        } catch (Exception e) {
            try { d.endTransaction(); } catch (Exception ignored) {}
            c.reject("No se pudo liberar el historial confirmado; se conserva."); return;
        } catch (Error e) { d.endTransaction(); throw e; }
        try { d.endTransaction(); c.resolve(); }
        catch (Exception e) { c.reject("No se pudo liberar el historial confirmado; se conserva."); }
    }
}
