package com.ellanex.rutas.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Android's and the web layer's part of a run, played under Robolectric: it launches MainActivity,
 * posts the web layer's messages to the WebView's androidBridge interface, and does what Android
 * and the person do. Everything the app shows is recorded in {@link #shown} as it appears. The
 * app's classes are instrumented so that their clock is the device's, which moves on as the host
 * lets time pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingWebView.class, Host.NoServiceWorkers.class, Host.ArchiveSigners.class},
    instrumentedPackages = "com.ellanex.rutas.dev")
public class Host {
    /** Every answer, dialog and other thing the app showed, in order. */
    final List<String> shown = new ArrayList<>();
    boolean echo;
    ActivityController<MainActivity> app;
    private int nextCallback;
    private final List<Dialog> dialogs = new ArrayList<>();
    /** Activities the app opened and that have not returned yet. */
    private final List<Intent> opened = new ArrayList<>();
    /** Services running, by class name, and the foreground notification each showed last. */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<String, Notification> notifications = new LinkedHashMap<>();
    private PermissionsRequest asked;
    private int startId;
    /** How many of the scripts the app evaluated have been shown. */
    private int printed;
    private static final int[] BUTTONS = {android.R.id.button1, android.R.id.button2, android.R.id.button3};
    private static final String ANSWER = "window.Capacitor.fromNative(";

    /** Records every script the app evaluates, where Robolectric keeps only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric's ServiceWorkerController throws; a device's accepts a client. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Robolectric's archive parser reads no signatures; Android reads the APK's v1 signature. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ArchiveSigners extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
            if (info != null && (flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
                try { info.signingInfo = signingInfo(signers(path)); } catch (Exception e) { return null; }
            }
            return info;
        }
    }

    /** The signers of every entry of a v1-signed APK; none when an entry is unsigned. */
    static Signature[] signers(String apk) throws Exception {
        Set<Signature> signers = new LinkedHashSet<>();
        try (JarFile jar = new JarFile(apk, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Certificates are known only once the entry has been read through.
                try (InputStream in = jar.getInputStream(entry)) { in.transferTo(java.io.OutputStream.nullOutputStream()); }
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null) return new Signature[0];
                signers.add(new Signature(certificates[0].getEncoded()));
            }
        }
        return signers.toArray(new Signature[0]);
    }

    private static SigningInfo signingInfo(Signature[] signers) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signers);
        return info;
    }

    private PackageInfo installed() {
        return shadowOf(activity().getPackageManager()).getInternalMutablePackageInfo(activity().getPackageName());
    }

    /** The installed app is signed with the key of this keystore. */
    void signedBy(String keystore, String password) throws Exception {
        KeyStore store = KeyStore.getInstance(new File(keystore), password.toCharArray());
        Certificate certificate = store.getCertificate(store.aliases().nextElement());
        installed().signingInfo = signingInfo(new Signature[] {new Signature(certificate.getEncoded())});
    }

    /** The person allows installs from this app in Settings. */
    void allowInstalls() { shadowOf(activity().getPackageManager()).setCanRequestPackageInstalls(true); }

    /** The newest activity the app opened returns to it. */
    void back(int resultCode) {
        shadowOf(activity()).receiveResult(opened.remove(opened.size() - 1), resultCode, null);
        settle(1000);
    }

    /** The package installer that the app opened installs the APK it was given, then returns. */
    void install() throws Exception {
        Intent intent = opened.get(opened.size() - 1);
        File copy = File.createTempFile("install", ".apk");
        try (InputStream in = activity().getContentResolver().openInputStream(intent.getData())) {
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        PackageInfo apk = activity().getPackageManager().getPackageArchiveInfo(copy.getPath(), 0);
        installed().versionCode = apk.versionCode;
        installed().versionName = apk.versionName;
        show("installed " + apk.packageName + " " + apk.versionName + " (" + apk.versionCode + ")");
        back(Activity.RESULT_OK);
    }

    /** The person grants the permissions that the app asked for last. */
    void grant() {
        PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // The permission controller's answer, as Android hands it to the activity.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[request.requestedPermissions.length]);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity(), "dispatchRequestPermissionsResult",
            ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
        settle(500);
    }

    /** The location provider delivers a fix taken at time (ms since the epoch). */
    void fix(double lat, double lng, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
        settle(300);
    }

    /** The person leaves the app, or comes back to it. */
    void pause() { app.pause(); settle(300); }
    void resume() { app.resume(); settle(300); }

    /** Lets seconds pass, in one-second slices. */
    void pass(long seconds) {
        for (long i = 0; i < seconds; i++) step(1000);
        settle(300);
    }

    /** The device's clock, as the app reads it. */
    static long now() { return ShadowSystem.currentTimeMillis(); }

    void launch() {
        RecordingWebView.scripts.clear();
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        // A device has a WebView installed; Robolectric reports none.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // StatFs reports the folders' real free space.
        File cache = activity().getCacheDir();
        int blocks = (int) Math.min(Integer.MAX_VALUE, cache.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(cache, blocks, blocks, blocks);
        ShadowStatFs.registerStats(new File(cache, "updates"), blocks, blocks, blocks);
        settle(0);
    }

    MainActivity activity() { return app.get(); }

    /** Posts a web-layer message as the WebView's bridge does and returns its answer, or null. */
    JSONObject call(JSONObject message) throws Exception {
        if (!message.has("callbackId")) message.put("callbackId", String.valueOf(++nextCallback));
        String id = message.getString("callbackId");
        int before = shown.size();
        MessageHandler bridge = (MessageHandler) shadowOf((WebView) activity().getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
        bridge.postMessage(message.toString());
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < deadline) {
            step();
            JSONObject answer = answer(id);
            if (answer != null) { settle(200); return answer; }
            // Something shown meanwhile (a dialog, a permission request) waits on the person.
            if (shown.size() > before) { settle(300); return answer(id); }
        }
        return null;
    }

    JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return call(new JSONObject().put("pluginId", plugin).put("methodName", method).put("options", options));
    }

    private JSONObject answer(String id) throws Exception {
        for (String script : RecordingWebView.scripts) {
            String text = answerText(script);
            if (text == null) continue;
            JSONObject answer = new JSONObject(text);
            if (id.equals(answer.optString("callbackId"))) return answer;
        }
        return null;
    }

    /** The answer that a script hands to the web layer, or null for another script. */
    private static String answerText(String script) {
        return script.startsWith(ANSWER) ? script.substring(ANSWER.length(), script.length() - 1) : null;
    }

    /** Taps the button with this label in the newest dialog that shows it. */
    void tap(String label) {
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (!dialog.isShowing()) continue;
            for (int id : BUTTONS) {
                Button button = dialog.findViewById(id);
                if (button != null && button.getVisibility() == View.VISIBLE && label.contentEquals(button.getText())) {
                    button.performClick();
                    settle(1000);
                    return;
                }
            }
        }
        throw new IllegalStateException("No dialog shows a button labelled " + label);
    }

    /** Runs the app until nothing new has been shown for quietMillis. */
    void settle(long quietMillis) {
        int count = shown.size();
        long quietSince = System.nanoTime();
        do {
            step();
            if (shown.size() != count) { count = shown.size(); quietSince = System.nanoTime(); }
        } while (System.nanoTime() - quietSince < quietMillis * 1_000_000L);
    }

    void step() { step(10); }

    /**
     * One slice of time: the device's clock moves on and the main looper runs its tasks, the
     * app's threads get 10 ms, then Android's part is played.
     */
    private void step(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        if (request != null && request != asked) { asked = request; show("permissions " + Arrays.toString(request.requestedPermissions)); }
        services();
        for (int i = printed; i < RecordingWebView.scripts.size(); i++) {
            String script = RecordingWebView.scripts.get(i), answer = answerText(script);
            show(answer != null ? "answer " + answer : "js " + script);
        }
        printed = RecordingWebView.scripts.size();
        for (IntentForResult started; (started = shadowOf(activity()).getNextStartedActivityForResult()) != null; ) {
            // Permission requests are shown as such.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) continue;
            opened.add(started.intent);
            show("activity " + started.intent.getAction() + " " + started.intent.getData());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialogs.contains(dialog) && dialog.isShowing()) { dialogs.add(dialog); show("dialog " + describe(dialog)); }
        }
    }

    /** Services the app starts or stops run as Android runs them. */
    @SuppressWarnings("unchecked")
    private void services() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            try {
                if (service == null) services.put(name, service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
            } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) stopped(intent.getComponent().getClassName());
        for (String name : new ArrayList<>(services.keySet())) {
            Service service = services.get(name).get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            if (notification != null && notification != notifications.get(name)) {
                notifications.put(name, notification);
                show("notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            }
            if (shadowOf(service).isStoppedBySelf()) stopped(name);
        }
    }

    private void stopped(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service == null) return;
        service.destroy();
        notifications.remove(name);
        show("service stopped " + name.substring(name.lastIndexOf('.') + 1));
    }

    private static String describe(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        out.append('"').append(title == null ? "" : title.getText()).append('"');
        if (message != null && message.getText().length() > 0) out.append(" \"").append(message.getText()).append('"');
        for (int id : BUTTONS) {
            Button button = dialog.findViewById(id);
            if (button != null && button.getVisibility() == View.VISIBLE) out.append(" [").append(button.getText()).append(']');
        }
        return out.toString();
    }

    void show(String line) {
        shown.add(line);
        if (echo) System.out.println(line);
    }
}
