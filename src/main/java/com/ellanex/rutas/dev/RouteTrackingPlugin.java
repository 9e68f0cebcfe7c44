/*
 * Exposes a Capacitor plugin with start, sync, stop and getStatus calls that control a foreground
 * location service from the web layer. start runs on the UI thread and first rejects if a start is
 * already in progress or the app is not visible. It then requests location permission and, from
 * API 33, notification permission, and waits for the activity to be visible. After validating the
 * route, it launches TrackingService and polls until the service is running or reports an error.
 * Coordination relies on shared static state: TrackingService.running,
 * TrackingService.lastStartError and MainActivity.visible.
 */
package com.ellanex.rutas.dev;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(name="RouteTracking", permissions={@Permission(alias="location",strings={Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}),@Permission(alias="notifications",strings={Manifest.permission.POST_NOTIFICATIONS})})
public final class RouteTrackingPlugin extends Plugin {
    // True from the moment start passes its guards until it resolves or rejects; getStatus reads
    // it so a start in progress is not marked interrupted.
    private volatile boolean starting;

    @PluginMethod public void start(PluginCall call){
        getActivity().runOnUiThread(() -> {
        if(starting){call.reject("Ya estamos iniciando el seguimiento."); return;}
        if(!MainActivity.visible){ call.reject("Abre la app para activar tu ubicación."); return; }
        // When a session is already running, the call resolves with its current status and no
        // second service is launched.
        if(TrackingService.running){ getStatus(call); return; }
        starting=true;
        // The callback name routes the permission result to locationPermission, so this path
        // returns and continues there.
        if(getPermissionState("location")!=PermissionState.GRANTED){requestPermissionForAlias("location",call,"locationPermission");return;}
        locationPermission(call);
        });
    }
    @PermissionCallback private void locationPermission(PluginCall call){
        if(getPermissionState("location")!=PermissionState.GRANTED){starting=false;call.reject("Permite la ubicación precisa para compartir tu recorrido.");return;}
        // Notification permission is only requested at runtime from API 33. The result is not
        // checked afterwards, so a denial still lets tracking start.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&getPermissionState("notifications")!=PermissionState.GRANTED){requestPermissionForAlias("notifications",call,"notificationPermission");return;}
        notificationPermission(call);
    }
    @PermissionCallback private void notificationPermission(PluginCall call){
        getActivity().runOnUiThread(() -> awaitForeground(call,0));
    }

    // Re-checks visibility every 100 ms. Attempts 0 through 19 reschedule, so the call is rejected
    // after about 2 seconds if the app is still hidden.
    private void awaitForeground(PluginCall call,int attempt){
        if(!MainActivity.visible){
            if(attempt<20){
                new Handler(Looper.getMainLooper()).postDelayed(() -> awaitForeground(call,attempt+1),100);
                return;
            }
            starting=false;
            call.reject("Abre la app y pulsa Activar ubicación.");
            return;
        }
        // message is reassigned before each risky step, so the catch block rejects with the text
        // for whichever step threw. For example, a throwing GpsSession constructor reports the
        // session message.
        String message="No pudimos identificar la ruta. Actualiza tu recorrido e intenta nuevamente.";
        try {
            // The raw JSON value is passed so that TrackingRouteId can reject non-integer types as
            // well as out-of-range values.
            long route=TrackingRouteId.require(call.getData().opt("routeId"));
            String source=call.getString("routeSource", "rutas");
            if(!source.equals("rutas")&&!source.equals("envios")) throw new IllegalArgumentException();
            message="No pudimos validar tu sesión para activar la ubicación. Vuelve a abrir la app e intenta nuevamente.";
            // The instance is discarded; only whether construction throws matters here.
            new GpsSession(getContext());
            message="No pudimos acceder al almacenamiento de ubicaciones. Vuelve a abrir la app sin borrar sus datos.";
            TrackingStore store=TrackingStore.get(getContext());
            // A full store blocks a new session instead of starting one that could not save
            // samples.
            if(store.total()>=TrackingStore.MAX_SAMPLES){
                starting=false;
                call.reject("Se alcanzó el límite de ubicaciones guardadas. Consulta a tu administrador sin borrar los datos de la app.");
                return;
            }
            // Any previous open session is closed as interrupted before the new one begins.
            store.finish("interrupted","La sesión anterior se interrumpió y conservamos sus muestras.");
            // Cleared so that awaitStarted only reacts to an error raised by this start.
            TrackingService.lastStartError=null;
            message="Android no permitió iniciar el seguimiento. Con la app abierta, pulsa Activar ubicación. Si continúa, contacta al administrador.";
            ContextCompat.startForegroundService(getContext(),new Intent(getContext(),TrackingService.class).putExtra("routeId",route)
                .putExtra("routeSource",source));
            awaitStarted(call,0);
        } catch (Exception e) {
            starting=false;
            call.reject(message);
        }
    }

    // Polls every 100 ms for up to 80 attempts, about 8 seconds. A startup error recorded by the
    // service ends the wait early with that error's text.
    private void awaitStarted(PluginCall call,int attempt){
        if(TrackingService.running){
            starting=false;
            getStatus(call);
            return;
        }
        if(TrackingService.lastStartError!=null||attempt>=80){
            starting=false;
            call.reject(TrackingService.lastStartError!=null
                ?TrackingService.lastStartError
                :"El GPS tardó en iniciar. Pulsa Activar ubicación para comprobarlo.");
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> awaitStarted(call,attempt+1),100);
    }

    // Boolean.TRUE.equals treats a missing or null force flag as false.
    @PluginMethod public void sync(PluginCall call){GpsSync.request(getContext(),Boolean.TRUE.equals(call.getBoolean("force",false)));getStatus(call);}

    @PluginMethod public void stop(PluginCall call){
        getActivity().runOnUiThread(() -> {
            try {
                // The session is recorded as stopped before the service is asked to stop, so the
                // user's stop is saved first.
                TrackingStore.get(getContext()).finish("stopped","Detenido por el usuario.");
                getContext().stopService(new Intent(getContext(),TrackingService.class));
                awaitStopped(call,0);
            } catch (Exception e) {
                call.reject("No pudimos confirmar la detención. Usa Detener en la notificación.");
            }
        });
    }

    // Up to 30 checks 100 ms apart, about 3 seconds, for the service to clear running.
    private void awaitStopped(PluginCall call,int attempt){
        if(!TrackingService.running){
            getStatus(call);
            return;
        }
        if(attempt>=30){
            call.reject("Esperando que termine el GPS anterior. Intenta nuevamente.");
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> awaitStopped(call,attempt+1),100);
    }
    @PluginMethod public void getStatus(PluginCall call){
        try {
            TrackingStore store=TrackingStore.get(getContext());
            // When nothing is running or starting, any still-open session is closed as interrupted
            // before reporting; for example, after the service died on its own.
            if(!TrackingService.running&&!starting){
                store.finish("interrupted","Se detuvo el seguimiento. Vuelve a activar tu ubicación para continuar.");
            }
            call.resolve(store.status());
        } catch (Exception e) {
            call.reject("No se pudo leer el almacenamiento local.");
        }
    }
}
