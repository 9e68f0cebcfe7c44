/*
 * Drives the AppUpdates plugin through its check, download and install flows and checks the
 * dialogs and files it leaves behind. The server is an update stub started as a separate Java
 * process. A one-time setup creates two keystores and a minimal APK of version 29 signed with the
 * first. Each test launches the app signed with that first key and starts the stub with a chosen
 * version code and minimum SDK. The tests then tap through the flow and assert on the last thing
 * shown, and cleanup tears down both the activity and the stub.
 */
package com.ellanex.rutas.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against stubs/UpdateServer.java on the port and key of the build's BuildConfig.UPDATES_URL. */
public class AppUpdatesTest extends Host {
    private static final URI CHANNEL = URI.create(BuildConfig.UPDATES_URL);
    /**
     * The path starts with a slash, so element 0 of the split is empty and index 4 is the fourth
     * path segment, passed to the stub as the application key.
     */
    private static final String KEY = CHANNEL.getPath().split("/")[4];
    private static File dir;
    private Process server;

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        // Each setup tool must exit with status 0, or the whole class fails before any test runs.
        assertEquals(0, process.waitFor());
    }

    /** Two keys and an update APK of this app, version 29, signed with the first. */
    @BeforeClass public static void release() throws Exception {
        dir = Files.createTempDirectory("updates").toFile();
        String bin = System.getProperty("java.home") + "/bin/";
        for (String name : new String[] {"app", "other"})
            run(bin + "keytool", "-genkeypair", "-keystore", dir + "/" + name + ".jks", "-storepass", "android", "-alias", name,
                "-keyalg", "RSA", "-dname", "CN=" + name, "-validity", "365");
        // aapt packages this manifest alone, which is enough for an APK that carries the package
        // name, version code 29 and minSdk 23.
        Files.writeString(new File(dir, "AndroidManifest.xml").toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"com.ellanex.rutas.dev\" android:versionCode=\"29\" android:versionName=\"0.11.14\"><uses-sdk android:minSdkVersion=\"23\"/></manifest>");
        run("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", dir + "/update.apk");
        // jarsigner adds a v1 signature, the kind that Host's ArchiveSigners reads back as the
        // APK's signer.
        run(bin + "jarsigner", "-keystore", dir + "/app.jks", "-storepass", "android", dir + "/update.apk", "app");
    }

    @Before public void start() throws Exception {
        launch();
        signedBy(dir + "/app.jks", "android");
    }

    @After public void stop() throws Exception {
        // Tests also call stop then start to relaunch the app mid-test. Waiting on the destroyed
        // stub makes sure it has exited before a later serve starts another on the same port.
        app.pause().stop().destroy();
        if (server != null) { server.destroy(); server.waitFor(); }
    }

    private void serve(String key, String apk, long code, int minSdk) throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java", "" + CHANNEL.getPort(), key, apk,
            "com.ellanex.rutas.dev", "" + code, "0.11.14", "" + minSdk, "Mejoras en el GPS.").redirectErrorStream(true).start();
        // Blocks until the stub prints its first line, so no check runs before the server has
        // started.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    private void serve(long code, int minSdk) throws Exception { serve(KEY, dir + "/update.apk", code, minSdk); }

    private void check() throws Exception {
        // The tests read the outcome of each check from the dialog it shows, through lastShown.
        assertTrue(call("AppUpdates", "check", new JSONObject().put("manual", true)).getBoolean("success"));
    }

    private String lastShown() { return shown.get(shown.size() - 1); }

    private File apk() { return new File(activity().getCacheDir(), "updates/release.apk"); }

    private void downloaded() throws Exception {
        check();
        tap("Actualizar");
        // Tapping Actualizar downloads the release, and the flow is expected to end on a dialog
        // titled Actualización verificada.
        assertTrue(lastShown().startsWith("dialog \"Actualización verificada\""));
    }

    @Test public void infoReportsInstalledVersion() throws Exception {
        // The built app reports version 0.11.13 with code 28, one below the 29 the stub offers.
        assertEquals("{\"version\":\"0.11.13\",\"code\":28}", call("AppUpdates", "info", new JSONObject()).getJSONObject("data").toString());
    }

    @Test public void manualCheckOffersNewerRelease() throws Exception {
        serve(29, 23);
        check();
        long size = new File(dir, "update.apk").length();
        // The size is shown in MB of 1,048,576 bytes with one decimal place; for example,
        // 2,500,000 bytes gives 2.4 MB.
        assertEquals(String.format("dialog \"Nueva versión 0.11.14\" \"Descarga: %.1f MB\n\nMejoras en el GPS.\n\nActualiza cuando puedas hacer una pausa."
            + " Android te pedirá confirmar la instalación. Tus entregas y datos se conservan.\" [Actualizar] [Más tarde]", size / 1_048_576.0), lastShown());
    }

    @Test public void manualCheckWithoutUpdateSaysWhy() throws Exception {
        serve(28, 23);
        check();
        assertTrue(lastShown().contains("Ya tienes la versión más reciente disponible."));
        // Relaunching between the two checks gives the second check a new activity, and serve then
        // replaces the stub with one whose release needs SDK 99.
        stop();
        start();
        serve(29, 99);
        check();
        assertTrue(lastShown().contains("La nueva versión requiere un Android más reciente."));
    }

    @Test public void downloadVerifiesRelease() throws Exception {
        serve(29, 23);
        downloaded();
        assertTrue(Files.readAllBytes(apk().toPath()).length > 0);
        // Files.mismatch returns -1 only when the cached APK and the published one are
        // byte-for-byte equal.
        assertEquals(Files.mismatch(apk().toPath(), new File(dir, "update.apk").toPath()), -1);
    }

    @Test public void installGoesThroughSettingsToInstaller() throws Exception {
        serve(29, 23);
        downloaded();
        tap("Instalar");
        tap("Abrir ajustes");
        // Without install permission, Instalar leads to a dialog whose Abrir ajustes button opens
        // the unknown-sources settings for this package.
        assertEquals("activity android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.ellanex.rutas.dev", lastShown());
        allowInstalls();
        back(Activity.RESULT_OK);
        tap("Instalar");
        // Once installs are allowed, the second Instalar opens the package installer on a content
        // URI from the app's file provider.
        assertEquals("activity android.intent.action.INSTALL_PACKAGE content://com.ellanex.rutas.dev.updates.fileprovider/updates/release.apk", lastShown());
        install();
        assertEquals(29, call("AppUpdates", "info", new JSONObject()).getJSONObject("data").getInt("code"));
        // After a successful install, the downloaded APK no longer exists in the cache.
        assertFalse(apk().exists());
    }

    @Test public void verifiedApkIsOfferedAgainUntilStale() throws Exception {
        serve(29, 23);
        downloaded();
        stop();
        start();
        check();
        assertTrue(lastShown().startsWith("dialog \"Actualización verificada\""));
        // Backdates ready_at by one day and one millisecond, so after the relaunch the stored APK
        // counts as stale and has been deleted.
        activity().getSharedPreferences("app-updates-v1", 0).edit().putLong("ready_at", now() - 86_400_001L).commit();
        stop();
        start();
        assertFalse(apk().exists());
    }

    @Test public void mismatchedDownloadIsDiscarded() throws Exception {
        File apk = new File(dir, "changed.apk");
        Files.copy(new File(dir, "update.apk").toPath(), apk.toPath());
        serve(KEY, apk.getPath(), 29, 23);
        check();
        // Alters the served file after the check without changing its length, so the download no
        // longer matches what was published.
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) { file.seek(100); file.write(file.read() ^ 1); }
        tap("Actualizar");
        assertTrue(lastShown().contains("El APK está incompleto o no coincide con el publicado. No se instalará."));
        assertFalse(new File(activity().getCacheDir(), "updates/release.part").exists() || apk().exists());
        tap("Entendido");
        check();
        // A three-byte file makes the download's length differ, which is reported separately from
        // a content mismatch.
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        tap("Actualizar");
        assertTrue(lastShown().contains("El tamaño de la descarga no coincide."));
        assertFalse(new File(activity().getCacheDir(), "updates/release.part").exists());
    }

    @Test public void foreignSignerIsRefused() throws Exception {
        signedBy(dir + "/other.jks", "android");
        serve(29, 23);
        check();
        tap("Actualizar");
        assertTrue(lastShown().contains("La firma del APK no coincide con la app instalada. No se instalará."));
        assertFalse(apk().exists());
    }

    @Test public void serverErrorBacksOff() throws Exception {
        // A key other than the app's makes the stub answer with an error instead of a release.
        serve("00000000-0000-0000-0000-000000000000", dir + "/update.apk", 29, 23);
        check();
        assertTrue(lastShown().contains("La actualización aún no está publicada para esta app."));
        long retryAt = activity().getSharedPreferences("app-updates-v1", 0).getLong("retry_at", 0);
        // The failed check stores a retry time more than 50 seconds ahead, and a manual check
        // before then is answered with a wait message.
        assertTrue(retryAt > now() + 50_000);
        tap("Entendido");
        check();
        assertTrue(lastShown().contains("Espera unos minutos antes de volver a consultar."));
    }

    @Test public void inconsistentAnswerIsRefused() throws Exception {
        // A plain HttpServer on the channel's port stands in for the stub. It answers every path
        // with update_available and compatible both true, yet the latest release asks for minSdk
        // 99, which the app must refuse as inconsistent.
        HttpServer fake = HttpServer.create(new InetSocketAddress("localhost", CHANNEL.getPort()), 0);
        fake.createContext("/", exchange -> {
            byte[] body = ("{\"schema_version\":1,\"application_key\":\"" + KEY + "\",\"package_name\":\"com.ellanex.rutas.dev\",\"compatible\":true,"
                + "\"update_available\":true,\"reason\":\"update_available\",\"latest\":{\"version_code\":29,\"min_sdk\":99}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fake.start();
        try {
            check();
            assertTrue(lastShown().contains("La información de actualización no es consistente."));
        } finally { fake.stop(0); }
    }
}
