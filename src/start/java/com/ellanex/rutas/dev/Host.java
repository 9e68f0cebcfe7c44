package com.ellanex.rutas.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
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
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/**
 * Android's and the web layer's part of a run, played under Robolectric: it launches MainActivity,
 * posts the web layer's messages to the WebView's androidBridge interface, and does what Android
 * and the person do. Everything the app shows is recorded in {@link #shown} as it appears.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingWebView.class, Host.NoServiceWorkers.class, Host.ArchiveSigners.class})
public class Host {
    /** Every answer, dialog and other thing the app showed, in order. */
    final List<String> shown = new ArrayList<>();
    boolean echo;
    ActivityController<MainActivity> app;
    private int nextCallback;
    private final List<Dialog> dialogs = new ArrayList<>();
    /** Activities the app opened and that have not returned yet. */
    private final List<Intent> opened = new ArrayList<>();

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

    void launch() {
        RecordingWebView.scripts.clear();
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
            JSONObject answer = answerIn(script);
            if (answer != null && id.equals(answer.optString("callbackId"))) return answer;
        }
        return null;
    }

    private static JSONObject answerIn(String script) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        return script.startsWith(prefix) ? new JSONObject(script.substring(prefix.length(), script.length() - 1)) : null;
    }

    /** Taps the button with this label in the newest dialog that shows it. */
    void tap(String label) {
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (!dialog.isShowing()) continue;
            for (int id : new int[] {android.R.id.button1, android.R.id.button2, android.R.id.button3}) {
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

    /** One slice of time: the main looper runs 10 ms of tasks, then Android's part is played. */
    void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        for (int i = printed; i < RecordingWebView.scripts.size(); i++) show("answer " + RecordingWebView.scripts.get(i).replaceFirst("^window\\.Capacitor\\.fromNative\\((.*)\\)$", "$1"));
        printed = RecordingWebView.scripts.size();
        for (IntentForResult started; (started = shadowOf(activity()).getNextStartedActivityForResult()) != null; ) {
            opened.add(started.intent);
            show("activity " + started.intent.getAction() + " " + started.intent.getData());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialogs.contains(dialog) && dialog.isShowing()) { dialogs.add(dialog); show("dialog " + describe(dialog)); }
        }
    }
    private int printed;

    private static String describe(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        out.append('"').append(title == null ? "" : title.getText()).append('"');
        if (message != null && message.getText().length() > 0) out.append(" \"").append(message.getText()).append('"');
        for (int id : new int[] {android.R.id.button1, android.R.id.button2, android.R.id.button3}) {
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
