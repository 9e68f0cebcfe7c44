/*
 * Hosts the Capacitor bridge with the app's four plugins and keeps a static flag that is true only
 * while the activity is between resume and pause.
 */
package com.ellanex.rutas.dev;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * True from onResume to onPause; read by RouteTrackingPlugin and TrackingService.
     */
    static volatile boolean visible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, because that call builds the bridge from
        // the registered list.
        registerPlugin(AppUpdatesPlugin.class);
        registerPlugin(DeliveryStorePlugin.class);
        registerPlugin(RouteTrackingPlugin.class);
        registerPlugin(SecureSessionPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    public void onPause() {
        visible = false;
        super.onPause();
    }
}
