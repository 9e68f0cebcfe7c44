/*
 * Checks a remote update endpoint, downloads an offered APK into the app cache and hands it to the
 * Android package installer, driven by Capacitor plugin calls and AlertDialogs. A check runs on
 * one worker thread: it queries the endpoint through connections that follow redirects by hand,
 * cross-validates the JSON answer and shows an offer dialog. Accepting streams the file to
 * release.part, checks its size, SHA-256, package, version and signers, renames it to release.apk
 * and stores the offer as the ready record. Installing re-verifies that file, records a pending
 * install and launches the installer, whose result clears everything. The static ACTIVE flag is
 * taken when a check starts and each exit path of the flow must release it, while
 * SharedPreferences keep backoff, scheduling and ready/pending state across restarts.
 */
package com.ellanex.rutas.dev;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Capacitor updater with the original Android UX.
 *
 * It accepts an update only after the server says it is eligible, downloads
 * the exact SHA-256 payload, verifies the APK against the installed app, and
 * delegates installation to Android's standard package installer.
 */
@CapacitorPlugin(name = "AppUpdates")
public final class AppUpdatesPlugin extends Plugin {

    /**
     * Process-wide guard shared by every plugin instance: check() claims it with compareAndSet,
     * and it stays held across dialogs, download and install until one of the terminal paths sets
     * it back to false.
     */
    private static final AtomicBoolean ACTIVE = new AtomicBoolean(false);
    /**
     * True only while the system installer activity launched by install() is open; cleanup() and
     * check() back off while it is set, and installerResult() clears it.
     */
    private static volatile boolean installerActive;

    /**
     * A single thread runs cleanup, queries, downloads and APK hashing one after another, so these
     * file operations on the shared cache directory never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Published so cancelDownload() and handleOnDestroy(), running on another thread, can
     * disconnect it and make a blocked read on the worker fail.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;
    private volatile boolean downloading;
    private volatile boolean destroyed;
    /**
     * Lets the startup flag of check() count only once for this plugin instance.
     */
    private boolean startupChecked;
    private AlertDialog dialog;
    private ProgressBar progress;
    private TextView progressText;
    /**
     * Release JSON currently being acted on; set by check() from the query or the ready record,
     * and reloaded from prefs by permissionResult() and install().
     */
    private JSONObject offer;

    /**
     * Preference keys used here: pending, install_at, ready, ready_at, failures, retry_at,
     * next_check and notified.
     */
    private SharedPreferences prefs() { return getContext().getSharedPreferences("app-updates-v1", Context.MODE_PRIVATE); }
    private File directory() { return new File(getContext().getCacheDir(), "updates"); }
    private File apk() { return new File(directory(), "release.apk"); }
    private File part() { return new File(directory(), "release.part"); }

    /** Update endpoint of this app; the path segment after "apps" is the application key. */
    private URI channel() {
        return UpdatePolicy.channel(BuildConfig.UPDATES_URL, BuildConfig.DEBUG);
    }

    /**
     * Long version code of the running app, read through PackageInfoCompat so it is comparable
     * with the version_code values in offers.
     */
    private long installed() throws Exception {
        PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        return PackageInfoCompat.getLongVersionCode(info);
    }

    /**
     * Destruction is checked both before posting and again when the runnable executes, because the
     * plugin can be destroyed between the two.
     */
    private void ui(Runnable action) {
        if (!destroyed && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (!destroyed && !getActivity().isFinishing()) action.run();
            });
        }
    }

    @Override
    public void load() {
        // Cleanup only runs if no other flow holds ACTIVE, so it cannot delete files that a
        // running check or download is using; the flag is released in finally even if cleanup
        // throws.
        worker.execute(() -> {
            if (ACTIVE.compareAndSet(false, true)) {
                try { cleanup(); } finally { ACTIVE.set(false); }
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Setting cancelled and disconnecting makes the download loop throw on its next read or
        // chunk.
        destroyed = true;
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
        // ACTIVE is left held while a download runs, because the worker's finally block releases
        // it, or while the installer is open, because installerResult() releases it.
        if (!downloading && !installerActive) {
            ACTIVE.set(false);
        }
        // Tasks already queued still run after shutdown; only new submissions are refused.
        worker.shutdown();
        super.handleOnDestroy();
    }

    /**
     * Resolves with the version name and the long version code, or rejects with a fixed message if
     * the package manager lookup throws.
     */
    @PluginMethod
    public void info(PluginCall call) {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            JSObject result = new JSObject();
            result.put("version", info.versionName);
            result.put("code", PackageInfoCompat.getLongVersionCode(info));
            call.resolve(result);
        } catch (Exception e) {
            call.reject("No pudimos leer la versión instalada.");
        }
    }

    /**
     * Keeps release.apk while an install of a newer code is pending for under 24 hours (86,400,000
     * ms). With nothing pending, it keeps a ready APK of a newer code for 24 hours after ready_at.
     * Otherwise it removes both files and the records. Past the installer check, release.part is
     * always deleted. Errors are swallowed.
     */
    private void cleanup() {
        try {
            if (installerActive) return;
            long pending = prefs().getLong("pending", 0);
            long pendingAt = prefs().getLong("install_at", 0);
            part().delete();
            // Example: pending 42, installed 41 and install_at two hours ago keeps the APK; once
            // installed reaches 42, or the day passes, control falls through to deletion.
            if (pending > 0 && installed() < pending && System.currentTimeMillis() - pendingAt < UpdatePolicy.DAY)
                return;
            // optLong returns 0 when the ready JSON has no version_code, so that test fails and
            // the files are removed.
            if (pending == 0 && prefs().contains("ready")
                    && installed() < new JSONObject(prefs().getString("ready", "{}")).optLong("version_code")
                    && System.currentTimeMillis() - prefs().getLong("ready_at", 0) < UpdatePolicy.DAY) {
                return;
            }
            part().delete();
            apk().delete();
            prefs().edit().remove("pending").remove("install_at").remove("ready").apply();
        } catch (Exception ignored) {}
    }

    /**
     * Unconditional form of cleanup's removal step; backoff, scheduling and notified records are
     * left untouched.
     */
    private void discard() {
        part().delete();
        apk().delete();
        prefs().edit().remove("pending").remove("install_at").remove("ready").apply();
    }

    private void diagnostics(String stage, Exception error) {
        // Logs only the stage and the exception class name, never its message.
        Log.w("NorvexUpdates", stage + ": " + error.getClass().getSimpleName());
    }

    /**
     * Only UpdateError and IllegalArgumentException messages reach the user; anything else is
     * shown as the generic connection text.
     */
    private String message(Exception error) {
        if (error instanceof UpdateError || error instanceof IllegalArgumentException) {
            return error.getMessage();
        }
        return "No pudimos completar la actualización. Revisa tu conexión e intenta más tarde.";
    }

    private void failure(String stage, Exception error) {
        diagnostics(stage, error);
        ui(() -> new AlertDialog.Builder(getActivity())
            .setTitle("No se pudo actualizar")
            .setMessage(message(error) + "\nTus datos de trabajo se conservan.")
            .setPositiveButton("Entendido", null)
            .show());
    }

    /**
     * Follows at most four hops by hand, with automatic redirects disabled, so every URI,
     * including each redirect target, is passed to UpdatePolicy.sameOrigin against the channel
     * before a request is made.
     */
    private HttpURLConnection open(URI initial) throws Exception {
        URI uri = initial;
        for (int redirects = 0; redirects < 4; redirects++) {
            UpdatePolicy.sameOrigin(channel(), uri);
            if (cancelled) throw new UpdateError("Descarga cancelada.");
            HttpURLConnection next = (HttpURLConnection) uri.toURL().openConnection();
            connection = next;
            next.setInstanceFollowRedirects(false);
            next.setConnectTimeout(15_000);
            next.setReadTimeout(20_000);
            next.setUseCaches(false);
            next.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive");
            // Identity encoding keeps the stream bytes equal to the file bytes, so Content-Length
            // can be compared with the published size in download().
            next.setRequestProperty("Accept-Encoding", "identity");
            int status = next.getResponseCode();
            if (status >= 300 && status < 400) {
                String location = next.getHeaderField("Location");
                next.disconnect();
                if (location == null) throw new UpdateError("Redirección inválida.");
                // A relative Location such as a bare path resolves against the current URI before
                // the next iteration re-checks it.
                uri = uri.resolve(location);
                continue;
            }
            if (status != 200) {
                long now = System.currentTimeMillis();
                int failures = prefs().getInt("failures", 0) + 1;
                // Each non-200 reply increments the stored failure count and lets
                // UpdatePolicy.delay turn it, plus any Retry-After header, into the next allowed
                // time.
                long delay = UpdatePolicy.delay(failures, next.getHeaderField("Retry-After"), now);
                prefs().edit().putInt("failures", failures)
                    .putLong("retry_at", now + Math.min(delay, Long.MAX_VALUE - now)).apply();
                next.disconnect();
                throw new UpdateError(status == 429
                    ? "El servidor está ocupado. Espera antes de buscar otra vez."
                    : status == 404
                        ? "La actualización aún no está publicada para esta app. Consulta con tu administrador."
                        : "No pudimos consultar la actualización (" + status + "). Intenta más tarde.");
            }
            return next;
        }
        // Reached when four consecutive responses were redirects.
        throw new UpdateError("Demasiadas redirecciones en la descarga.");
    }

    private JSONObject query() throws Exception {
        // The query carries the installed code, the device SDK level and the package name; the
        // package name is not URL-encoded.
        String url = channel() + "?version_code=" + installed()
            + "&sdk_int=" + Build.VERSION.SDK_INT
            + "&package_name=" + getContext().getPackageName();
        HttpURLConnection next = open(URI.create(url));
        try (InputStream input = next.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] bytes = new byte[8192];
            int read;
            int total = 0;
            while ((read = input.read(bytes)) != -1) {
                total += read;
                // The limit is checked after each 8 KiB read, so a body of more than 65,536 bytes
                // is rejected before it is parsed.
                if (total > 65_536) throw new UpdateError("Respuesta de actualización demasiado grande.");
                out.write(bytes, 0, read);
            }
            JSONObject response = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            // Splitting a path that starts with "/" yields an empty first element, so index 4 is
            // the fourth path segment.
            String slug = channel().getPath().split("/")[4];
            if (response.getInt("schema_version") != 1 || !slug.equals(response.getString("application_key"))
                    || !getContext().getPackageName().equals(response.getString("package_name"))) {
                throw new UpdateError("El servidor devolvió otra aplicación o un contrato desconocido.");
            }
            JSONObject latest = response.getJSONObject("latest");
            boolean newer = latest.getLong("version_code") > installed();
            boolean supported = latest.getInt("min_sdk") <= Build.VERSION.SDK_INT;
            // The server's flags must match what the client computes itself. Example: installed
            // 40, latest 41, min_sdk 26 on SDK 24 gives newer true and supported false, so
            // compatible and update_available must both be false and reason must be
            // android_not_supported.
            if (response.getBoolean("compatible") != supported
                    || response.getBoolean("update_available") != (newer && supported)) {
                throw new UpdateError("La información de actualización no es consistente.");
            }
            String expectedReason = !newer ? "up_to_date" : !supported ? "android_not_supported" : "update_available";
            if (!expectedReason.equals(response.getString("reason"))) {
                throw new UpdateError("Estado de actualización no reconocido.");
            }
            // Download details are validated only when an update is actually offered.
            if (newer && supported) validateOffer(latest);
            return response;
        } finally {
            // Runs on every exit so a failed query never leaves connection pointing at a closed
            // request.
            next.disconnect();
            connection = null;
        }
    }

    /**
     * Applied both to fresh offers and to the stored ready record each time it is reused, in
     * check, download, permission resume and install.
     */
    private void validateOffer(JSONObject latest) throws Exception {
        UpdatePolicy.eligible(
            installed(), latest.getLong("version_code"), Build.VERSION.SDK_INT,
            latest.getInt("min_sdk"), latest.getLong("size_bytes"), latest.getString("sha256"));
        URI download = URI.create(latest.getString("download_url"));
        UpdatePolicy.sameOrigin(channel(), download);
        // Example: a channel path ending in /update with release_id 7 must download from the same
        // prefix ending in /releases/7/download, with no query string.
        String expectedPath = channel().getPath().replaceFirst(
            "/update$", "/releases/" + latest.getLong("release_id") + "/download");
        if (latest.getLong("release_id") <= 0 || !expectedPath.equals(download.getPath()) || download.getQuery() != null) {
            throw new UpdateError("La descarga no corresponde a esta versión.");
        }
        // Limits on version_name (80 chars) and notes (12,000 chars) bound the text shown in the
        // offer dialog.
        if (latest.getString("version_name").length() > 80
                || latest.optString("notes", "").length() > 12_000) {
            throw new UpdateError("Información de versión inválida.");
        }
    }

    @PluginMethod
    public void check(PluginCall call) {
        // Manual checks explain throttling in a dialog and report errors; startup checks may
        // bypass scheduling once; other checks are silent background checks.
        boolean userInitiated = call.getBoolean("manual", false);
        boolean appStarted = call.getBoolean("startup", false) && !startupChecked;
        long now = System.currentTimeMillis();
        if (!UpdatePolicy.shouldCheck(now, prefs().getLong("retry_at", 0), prefs().getLong("next_check", 0),
                userInitiated, appStarted)) {
            if (userInitiated) {
                ui(() -> new AlertDialog.Builder(getActivity()).setTitle("Buscar actualizaciones")
                    .setMessage("Espera unos minutos antes de volver a consultar.")
                    .setPositiveButton("Entendido", null).show());
            }
            call.resolve();
            return;
        }
        // A busy flow or an open installer resolves with retry set to true instead of starting a
        // second flow.
        if (installerActive || !ACTIVE.compareAndSet(false, true)) {
            JSObject result = new JSObject();
            result.put("retry", true);
            call.resolve(result);
            return;
        }
        if (appStarted) startupChecked = true;
        cancelled = false;
        worker.execute(() -> {
            try {
                cleanup();
                // A verified APK left from an earlier download is offered again without a network
                // query; background checks release ACTIVE at once because no dialog will release
                // it.
                if (apk().exists() && prefs().contains("ready")) {
                    offer = new JSONObject(prefs().getString("ready", "{}"));
                    validateOffer(offer);
                    if (userInitiated || appStarted) ui(this::readyDialog);
                    else ACTIVE.set(false);
                    call.resolve();
                    return;
                }
                JSONObject result = query();
                // A successful query resets backoff and schedules the next routine check
                // UpdatePolicy.SIX_HOURS later.
                prefs().edit().putLong("next_check", System.currentTimeMillis() + UpdatePolicy.SIX_HOURS)
                    .putInt("failures", 0).remove("retry_at").apply();
                if (!result.getBoolean("update_available")) {
                    if (userInitiated) {
                        ui(() -> new AlertDialog.Builder(getActivity()).setTitle("Buscar actualizaciones")
                            .setMessage(result.optBoolean("compatible")
                                ? "Ya tienes la versión más reciente disponible."
                                : "La nueva versión requiere un Android más reciente. Puedes seguir usando esta app.")
                            .setPositiveButton("Entendido", null).show());
                    }
                    ACTIVE.set(false);
                    call.resolve();
                    return;
                }
                offer = result.getJSONObject("latest");
                // Background checks stay quiet for a version_code already announced, while manual
                // and startup checks always show the offer.
                if (!userInitiated && !appStarted && prefs().getLong("notified", 0) == offer.getLong("version_code")) {
                    ACTIVE.set(false);
                    call.resolve();
                    return;
                }
                prefs().edit().putLong("notified", offer.getLong("version_code")).apply();
                // ACTIVE stays held while the offer dialog is open; its buttons or cancellation
                // release it.
                ui(this::offerDialog);
                call.resolve();
            } catch (Exception error) {
                ACTIVE.set(false);
                // Only a retry time already in the past is replaced, so a delay stored by open()
                // is kept.
                if (prefs().getLong("retry_at", 0) <= System.currentTimeMillis()) {
                    // open() records its own retry time for HTTP errors; this
                    // covers failures that did not set one.
                    int failures = prefs().getInt("failures", 0) + 1;
                    prefs().edit().putInt("failures", failures)
                        .putLong("retry_at", System.currentTimeMillis()
                            + UpdatePolicy.delay(failures, null, System.currentTimeMillis())).apply();
                }
                if (userInitiated) failure("check", error);
                else diagnostics("check", error);
                // Every path resolves the call; errors surface only through the dialog or the log.
                call.resolve();
            }
        });
    }

    private void offerDialog() {
        String notes = offer.optString("notes", "");
        // A JSON null in notes comes back from optString as the text null, so it is blanked before
        // display.
        if (notes.equals("null")) notes = "";
        dialog = new AlertDialog.Builder(getActivity())
            .setTitle("Nueva versión " + offer.optString("version_name"))
            .setMessage(String.format(Locale.getDefault(), "Descarga: %.1f MB\n\n", offer.optLong("size_bytes") / 1_048_576.0)
                + notes
                + "\n\nActualiza cuando puedas hacer una pausa. Android te pedirá confirmar la instalación. Tus entregas y datos se conservan.")
            .setPositiveButton("Actualizar", (d, w) -> download())
            .setNegativeButton("Más tarde", (d, w) -> ACTIVE.set(false))
            .setOnCancelListener(d -> ACTIVE.set(false))
            .show();
    }

    /**
     * Called from the offer dialog's button on the UI thread; it builds the progress dialog there
     * and moves the transfer to the worker.
     */
    private void download() {
        cancelled = false;
        downloading = true;
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels; at density 2.0 the padding is 48 px.
        int padding = (int) (24 * getContext().getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        progressText = new TextView(getActivity());
        progressText.setText("Preparando descarga…");
        progress = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        root.addView(progressText);
        root.addView(progress);
        dialog = new AlertDialog.Builder(getActivity())
            .setTitle("Descargando actualización")
            .setView(root)
            .setNegativeButton("Cancelar", (d, w) -> cancelDownload())
            .setCancelable(false)
            .show();
        worker.execute(() -> {
            try {
                validateOffer(offer);
                if (!directory().exists() && !directory().mkdirs()) {
                    throw new UpdateError("No pudimos crear el archivo temporal.");
                }
                long expected = offer.getLong("size_bytes");
                StatFs stat = new StatFs(directory().getPath());
                long spareBytes = 32L * 1024 * 1024;
                // Needs twice the published size plus 32 MiB free; a 20 MiB release needs 72 MiB
                // available.
                if (stat.getAvailableBytes() < expected * 2 + spareBytes) {
                    throw new UpdateError("No hay suficiente espacio para actualizar. "
                        + "Libera espacio sin borrar los datos de Rutas.");
                }
                // Old files are removed first so a stale partial or earlier APK can never be
                // mistaken for this download.
                part().delete();
                apk().delete();
                HttpURLConnection next = open(URI.create(offer.getString("download_url")));
                // Data goes to release.part and becomes release.apk only after every check below
                // has passed.
                try (InputStream input = next.getInputStream(); FileOutputStream out = new FileOutputStream(part())) {
                    long contentLength = next.getContentLengthLong();
                    // A known-wrong wire size is obvious enough to reject before
                    // spending the full download; exact final size is always enforced.
                    if (contentLength >= 0 && contentLength != expected) {
                        throw new UpdateError("El tamaño de la descarga no coincide.");
                    }
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] bytes = new byte[32768];
                    long total = 0;
                    int read;
                    long lastUi = 0L;
                    long started = System.currentTimeMillis();
                    while ((read = input.read(bytes)) != -1) {
                        if (cancelled || destroyed) throw new UpdateError("Descarga cancelada.");
                        // Very slow-but-alive streams must not pin an updater worker forever.
                        if (System.currentTimeMillis() - started > 900_000L) {
                            throw new UpdateError("La descarga tardó demasiado. Intenta de nuevo.");
                        }
                        total += read;
                        // Stops as soon as the running byte count passes the published size
                        // instead of after the whole stream.
                        if (total > expected) throw new UpdateError("La descarga supera el tamaño publicado.");
                        out.write(bytes, 0, read);
                        digest.update(bytes, 0, read);
                        // Progress is posted at most once every 300 ms; total times 100 is
                        // computed in long, so 5,242,880 of 10,485,760 bytes gives 50.
                        if (System.currentTimeMillis() - lastUi > 300) {
                            final int percent = (int) ((total * 100L) / expected);
                            lastUi = System.currentTimeMillis();
                            ui(() -> {
                                progress.setProgress(percent);
                                progressText.setText("Descargando: " + percent + "%");
                            });
                        }
                    }
                    // Flushes the file to storage before it is verified and renamed.
                    out.getFD().sync();
                    // Exact size and the SHA-256 are both enforced; the hex comparison ignores
                    // case.
                    if (total != expected || !hex(digest.digest()).equalsIgnoreCase(offer.getString("sha256"))) {
                        throw new UpdateError("El APK está incompleto o no coincide con el publicado. No se instalará.");
                    }
                } finally {
                    next.disconnect();
                    connection = null;
                }
                verifyArchive(part(), offer);
                // Cancellation is rechecked after the slow archive check so a cancelled download
                // is never promoted to release.apk.
                if (cancelled || destroyed) throw new UpdateError("Descarga cancelada.");
                if (!part().renameTo(apk())) throw new UpdateError("No pudimos preparar el instalador.");
                // Keep the verified release so a later check can offer the
                // same downloaded APK again.
                if (!prefs().edit().putString("ready", offer.toString())
                        .putLong("ready_at", System.currentTimeMillis()).commit()) {
                    throw new UpdateError("No pudimos conservar el estado de actualización.");
                }
                ui(() -> {
                    dialog.dismiss();
                    readyDialog();
                });
            } catch (Exception error) {
                // Any failure, including cancellation, removes both files and the records and
                // releases ACTIVE; the error dialog is skipped when the user cancelled or the
                // plugin is gone.
                discard();
                ACTIVE.set(false);
                ui(() -> dialog.dismiss());
                if (!cancelled && !destroyed) failure("download", error);
            } finally {
                downloading = false;
                // handleOnDestroy() leaves ACTIVE held while downloading is true, so it is
                // released here once the worker finishes.
                if (destroyed && !installerActive) ACTIVE.set(false);
            }
        });
    }

    /**
     * The disconnect makes a blocked read throw, and the loop also sees cancelled on its next
     * chunk.
     */
    private void cancelDownload() {
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
    }

    /**
     * Two lowercase hex digits per byte; masking with 0xff avoids sign extension, so byte -1
     * becomes ff, and a 32-byte SHA-256 yields 64 characters.
     */
    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format(Locale.US, "%02x", value & 0xff));
        return out.toString();
    }

    /**
     * Builds an order-free set of signer encodings; a null array gives an empty set and duplicates
     * collapse.
     */
    private static Set<String> signers(Signature[] signatures) {
        Set<String> result = new HashSet<>();
        if (signatures != null) for (Signature signature : signatures) result.add(signature.toCharsString());
        return result;
    }

    /**
     * Compares the archive with the installed package: same package name, the offer's exact
     * version_code, version_name and min_sdk, a code higher than the installed one, a min SDK the
     * device meets, and no split names.
     */
    private void verifyArchive(File archive, JSONObject release) throws Exception {
        PackageManager manager = getContext().getPackageManager();
        // API 28 and later use signing certificates; older levels fall back to the legacy
        // signatures field.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = manager.getPackageArchiveInfo(archive.getPath(), flags);
        PackageInfo current = manager.getPackageInfo(getContext().getPackageName(), flags);
        if (candidate == null) throw new UpdateError("Android no pudo leer el APK descargado. No se instalará.");
        if (!current.packageName.equals(candidate.packageName)
                || PackageInfoCompat.getLongVersionCode(candidate) != release.getLong("version_code")
                || !Objects.equals(candidate.versionName, release.getString("version_name"))
                || PackageInfoCompat.getLongVersionCode(candidate) <= PackageInfoCompat.getLongVersionCode(current)
                || candidate.applicationInfo == null
                || candidate.applicationInfo.minSdkVersion != release.getInt("min_sdk")
                || candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
                || candidate.splitNames != null && candidate.splitNames.length > 0) {
            throw new UpdateError("El APK no corresponde a esta aplicación, versión o Android.");
        }
        Signature[] candidateSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            && candidate.signingInfo != null
                ? candidate.signingInfo.getApkContentsSigners() : candidate.signatures;
        Signature[] currentSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            && current.signingInfo != null
                ? current.signingInfo.getApkContentsSigners() : current.signatures;
        // The candidate must carry at least one signer and exactly the same signer set as the
        // installed app.
        if (signers(candidateSigners).isEmpty()
                || !signers(candidateSigners).equals(signers(currentSigners))) {
            throw new UpdateError("La firma del APK no coincide con la app instalada. No se instalará.");
        }
    }

    private void readyDialog() {
        // Captured when the dialog is built: with an install already pending, declining keeps the
        // files so cleanup() can retain them for the pending window.
        boolean installPending = prefs().getLong("pending", 0) > 0;
        dialog = new AlertDialog.Builder(getActivity())
            .setTitle("Actualización verificada")
            .setMessage("El APK está listo. La instalación puede cerrar Rutas por un momento; tus capturas guardadas se conservan.")
            .setPositiveButton("Instalar", (d, w) -> permissionOrInstall())
            .setNegativeButton("Más tarde", (d, w) -> {
                if (!installPending) discard();
                ACTIVE.set(false);
            })
            .setOnCancelListener(d -> {
                if (!installPending) discard();
                ACTIVE.set(false);
            })
            .show();
    }

    private void permissionOrInstall() {
        // From API 26 on, this app needs the install-unknown-apps permission before the installer
        // intent can be used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
            dialog = new AlertDialog.Builder(getActivity()).setTitle("Permitir esta actualización")
                .setMessage("Android necesita que permitas a Rutas instalar la actualización. Activa el permiso y vuelve aquí.")
                .setPositiveButton("Abrir ajustes", (d, w) -> {
                    try {
                        // A synthetic PluginCall carries the settings result back to
                        // permissionResult(); the intent opens this package's own permission
                        // screen.
                        startActivityForResult(new PluginCall(null, "AppUpdates", "settings", "settings", new JSObject()),
                            new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getContext().getPackageName())), "permissionResult");
                    } catch (Exception error) {
                        discard();
                        ACTIVE.set(false);
                        failure("permission", error);
                    }
                })
                .setNegativeButton("Cancelar", (d, w) -> { discard(); ACTIVE.set(false); })
                .setOnCancelListener(d -> { discard(); ACTIVE.set(false); })
                .show();
            return;
        }
        install();
    }

    @ActivityCallback
    private void permissionResult(PluginCall call, ActivityResult result) {
        // Releases the synthetic call so the bridge does not keep it.
        if (call != null) bridge.releaseCall(call);
        try {
            // Rebuilds the offer from the stored ready record and requires the APK to still exist
            // before offering installation again.
            offer = new JSONObject(prefs().getString("ready", "{}"));
            if (!apk().exists()) throw new UpdateError("Busca nuevamente la actualización para descargarla.");
            validateOffer(offer);
        } catch (Exception error) {
            discard();
            ACTIVE.set(false);
            failure("permission-resume", error);
            return;
        }
        // If permission is still denied after returning from settings, the download is discarded
        // and the flow ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
            discard();
            ACTIVE.set(false);
            failure("permission", new UpdateError("No se concedió permiso para instalar. Puedes intentarlo después desde Buscar actualizaciones."));
            return;
        }
        readyDialog();
    }

    /**
     * The APK has sat in the cache since download, so its size, hash and archive checks are
     * repeated on the worker before the installer is launched.
     */
    private void install() {
        worker.execute(() -> {
            try {
                offer = new JSONObject(prefs().getString("ready", "{}"));
                validateOffer(offer);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = new FileInputStream(apk())) {
                    byte[] bytes = new byte[32768];
                    int read;
                    while ((read = input.read(bytes)) != -1) digest.update(bytes, 0, read);
                }
                if (apk().length() != offer.getLong("size_bytes")
                        || !hex(digest.digest()).equalsIgnoreCase(offer.getString("sha256"))) {
                    throw new UpdateError("El APK temporal cambió. Busca de nuevo la actualización.");
                }
                verifyArchive(apk(), offer);
                ui(() -> {
                    try {
                        Uri uri = FileProvider.getUriForFile(getContext(),
                            getContext().getPackageName() + ".updates.fileprovider", apk());
                        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            // Ask the installer to report a result back.
                            .putExtra(Intent.EXTRA_RETURN_RESULT, true);
                        // ClipData lets the read permission grant travel with the intent's content
                        // URI.
                        intent.setClipData(ClipData.newRawUri("Actualización Rutas", uri));
                        // Record the pending install so cleanup() keeps the APK
                        // until the new version is installed or a day has passed.
                        if (!prefs().edit().putLong("pending", offer.getLong("version_code"))
                                .putLong("install_at", System.currentTimeMillis()).commit()) {
                            throw new UpdateError("No pudimos registrar la instalación pendiente.");
                        }
                        installerActive = true;
                        // The synthetic PluginCall routes the installer's result to
                        // installerResult().
                        startActivityForResult(new PluginCall(null, "AppUpdates", "installer", "installer", new JSObject()),
                            intent, "installerResult");
                    } catch (Exception error) {
                        installerActive = false;
                        discard();
                        ACTIVE.set(false);
                        failure("installer", error);
                    }
                });
            } catch (Exception error) {
                discard();
                ACTIVE.set(false);
                failure("verify", error);
            }
        });
    }

    @ActivityCallback
    private void installerResult(PluginCall call, ActivityResult result) {
        // Any installer result ends the flow: the flag is cleared, files and records are discarded
        // and ACTIVE is released before the version is compared.
        if (call != null) bridge.releaseCall(call);
        installerActive = false;
        discard();
        ACTIVE.set(false);
        try {
            // Reaching the offered version code counts as success and needs no dialog; any lower
            // code shows the not-installed notice.
            if (installed() >= offer.getLong("version_code")) return;
            ui(() -> new AlertDialog.Builder(getActivity()).setTitle("Actualización no instalada")
                .setMessage("Sigues usando la versión anterior. Puedes intentarlo después desde Buscar actualizaciones.")
                .setPositiveButton("Entendido", null).show());
        } catch (Exception error) { diagnostics("result", error); }
    }

    /**
     * Subclasses IOException so its messages count as user-facing text in message().
     */
    private static class UpdateError extends IOException {
        UpdateError(String message) { super(message); }
    }
}
