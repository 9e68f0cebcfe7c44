/*
 * Exercises the DeliveryStore plugin through the bridge, where records are stored per scope and
 * key, each with a metadata string and a payload. The tests cover put, get and list, the two
 * removal methods, and a put's optional removeKey. They also check that empty fields are rejected
 * and that the store enforces a total size limit and a row limit. Each test launches the app anew,
 * and store builds the options object from alternating name and value arguments.
 */
package com.ellanex.rutas.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class DeliveryStoreTest extends Host {
    @Before public void start() { launch(); }

    /**
     * For example, store("get", "scope", "s", "key", "op:1") sends {"scope":"s","key":"op:1"}. An
     * odd argument count throws on options[i + 1].
     */
    private JSONObject store(String method, Object... options) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < options.length; i += 2) o.put((String) options[i], options[i + 1]);
        return call("DeliveryStore", method, o);
    }

    /**
     * org.json drops a key whose value is null, so a null removeKey leaves the option out of the
     * call entirely.
     */
    private JSONObject put(String key, String metadata, String payload, String removeKey) throws Exception {
        return store("put", "scope", "s", "key", key, "metadata", metadata, "payload", payload, "removeKey", removeKey);
    }

    /**
     * Joins the keys of scope s with commas in the order list returns them, for example op:1,op:2.
     */
    private String keys() throws Exception {
        JSONArray rows = store("list", "scope", "s").getJSONObject("data").getJSONArray("rows");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) out.append(i > 0 ? "," : "").append(rows.getJSONObject(i).getString("key"));
        return out.toString();
    }

    @Test public void putStoresRecord() throws Exception {
        assertTrue(put("op:1", "{}", "p1", null).getBoolean("success"));
        assertEquals("p1", store("get", "scope", "s", "key", "op:1").getJSONObject("data").getString("payload"));
    }

    @Test public void getReadsPayloadLargerThanACursorWindow() throws Exception {
        // Three million characters are more than a default 2 MB cursor window holds, yet get must
        // return them whole.
        String payload = "x".repeat(3_000_000);
        assertTrue(put("op:1", "{}", payload, null).getBoolean("success"));
        assertEquals(payload, store("get", "scope", "s", "key", "op:1").getJSONObject("data").getString("payload"));
    }

    @Test public void getAndListReadRecordsInKeyOrder() throws Exception {
        put("op:b", "{\"n\":2}", "pb", null);
        put("op:a", "{\"n\":1}", "pa", null);
        store("put", "scope", "other", "key", "op:c", "metadata", "{}", "payload", "pc");
        JSONObject rows = store("list", "scope", "s").getJSONObject("data");
        // list returns only scope s, sorted by key, with metadata but without payloads.
        assertEquals("[{\"key\":\"op:a\",\"metadata\":\"{\\\"n\\\":1}\"},{\"key\":\"op:b\",\"metadata\":\"{\\\"n\\\":2}\"}]", rows.getJSONArray("rows").toString());
        assertEquals("pb", store("get", "scope", "s", "key", "op:b").getJSONObject("data").getString("payload"));
        // A key stored in another scope still answers success, but its data carries no payload.
        assertFalse(store("get", "scope", "s", "key", "op:c").getJSONObject("data").has("payload"));
    }

    @Test public void removeDraftDeletesOnlyDrafts() throws Exception {
        put("draft:1", "{}", "d", null);
        put("op:1", "{}", "o", null);
        assertTrue(store("removeDraft", "scope", "s", "key", "draft:1").getBoolean("success"));
        // removeDraft refuses a key that does not start with draft:, and that record stays stored.
        assertEquals("No se pudo cerrar el borrador.", store("removeDraft", "scope", "s", "key", "op:1").getJSONObject("error").getString("message"));
        assertEquals("op:1", keys());
    }

    @Test public void removeAcknowledgedDeletesConfirmedOperations() throws Exception {
        put("op:1", "{\"state\":\"received\",\"routeId\":7}", "o", null);
        put("op:2", "{\"state\":\"superseded\"}", "o", null);
        put("op:3", "{\"state\":\"pending\"}", "o", null);
        // With activeRouteId 8, an operation received for route 7 and a superseded one are
        // removed, while the pending one stays.
        for (String key : new String[] {"op:1", "op:2", "op:3"})
            assertTrue(store("removeAcknowledged", "scope", "s", "key", key, "activeRouteId", 8).getBoolean("success"));
        assertEquals("op:3", keys());
    }

    @Test public void removeAcknowledgedKeepsActiveRoute() throws Exception {
        put("op:1", "{\"state\":\"received\",\"routeId\":7}", "o", null);
        put("op:2", "{\"state\":\"received\"}", "o", null);
        // A received operation of the active route is kept, and so is one without a routeId when
        // no activeRouteId is sent. In both cases the call fails.
        assertFalse(store("removeAcknowledged", "scope", "s", "key", "op:1", "activeRouteId", 7).getBoolean("success"));
        assertFalse(store("removeAcknowledged", "scope", "s", "key", "op:2").getBoolean("success"));
        assertEquals("op:1,op:2", keys());
    }

    @Test public void putRemovesOnlyAnotherDraftAndOnlyWhenItCommits() throws Exception {
        put("draft:1", "{}", "d", null);
        put("op:x", "{}", "o", null);
        assertTrue(put("op:1", "{}", "o", "draft:1").getBoolean("success"));
        assertTrue(put("op:2", "{}", "o", "op:x").getBoolean("success"));
        // A removeKey that names a non-draft or the put's own key removes nothing, while the put
        // itself still succeeds.
        assertTrue(put("draft:2", "{}", "d", "draft:2").getBoolean("success"));
        assertEquals("draft:2,op:1,op:2,op:x", keys());
        // An empty payload makes the put fail, and the draft it names survives, so removal happens
        // only along with a committed write.
        assertFalse(put("op:3", "{}", "", "draft:2").getBoolean("success"));
        assertEquals("draft:2,op:1,op:2,op:x", keys());
    }

    @Test public void emptyFieldsAreRejected() throws Exception {
        String message = "No se pudo guardar en el teléfono. Revisa el espacio; los registros anteriores se conservan.";
        // An empty key, metadata or scope each fails with the same storage message.
        assertEquals(message, put("", "{}", "p", null).getJSONObject("error").getString("message"));
        assertEquals(message, put("op:1", "", "p", null).getJSONObject("error").getString("message"));
        assertEquals(message, store("put", "scope", "", "key", "op:1", "metadata", "{}", "payload", "p").getJSONObject("error").getString("message"));
        assertFalse(store("get", "scope", "s", "key", "").getBoolean("success"));
        assertFalse(store("list", "scope", "").getBoolean("success"));
    }

    @Test public void sizeAndCountLimitsCountAnOverwriteOnce() throws Exception {
        put("op:0", "{}", "0123456789", null);
        SQLiteDatabase db = activity().openOrCreateDatabase("delivery-outbox.sqlite", 0, null);
        // 998 more rows, one holding all but 20 of the 157,286,400 characters allowed.
        db.execSQL("INSERT INTO records SELECT 's', 'op:big', '{}', substr(hex(zeroblob(78643195)), 1, 157286380)");
        // Adds r1 to r997, so op:0, op:big and these make 999 rows, one short of the 1,000 used
        // later.
        db.execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 997) INSERT INTO records SELECT 's', 'r' || i, '{}', '' FROM n");
        // The 157,286,380 characters of op:big plus the 10 of op:0 leave room for 10 more: 11 is
        // refused, and 10 fits exactly.
        assertFalse(put("op:1", "{}", "01234567890", null).getBoolean("success"));
        assertTrue(put("op:1", "{}", "0123456789", null).getBoolean("success"));
        // Rewriting op:0 with the same 10 characters passes because its old size is counted out,
        // but 11 would exceed the limit by one.
        assertTrue(put("op:0", "{}", "0123456789", null).getBoolean("success"));
        assertFalse(put("op:0", "{}", "01234567890", null).getBoolean("success"));
        // Now 1,000 rows, with room left for their size.
        db.execSQL("UPDATE records SET payload='' WHERE key='op:big'");
        db.close();
        // With op:big emptied, size is no longer a limit, but a new key would be row 1,001 and is
        // refused, while overwriting an existing row still passes.
        assertFalse(put("op:2", "{}", "p", null).getBoolean("success"));
        assertTrue(put("op:1", "{}", "p", null).getBoolean("success"));
    }
}
