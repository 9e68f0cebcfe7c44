/*
 * Runs the location foreground service. onStartCommand creates the channel and notification,
 * enters the foreground, opens a store session and subscribes to the GPS and network providers. It
 * then sets running and starts a sync loop every 15 seconds. Each fix is appended to the store,
 * and any failure or loss of both providers goes through finish, which unsubscribes, closes the
 * session and stops the service. The static running and lastStartError fields are polled by the
 * plugin.
 */
package com.ellanex.rutas.dev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

public final class TrackingService extends Service implements LocationListener {
    /**
     * Set to true only after a session is opened and at least one provider subscribed; cleared by
     * finish and onDestroy.
     */
    static volatile boolean running=false;
    /**
     * Holds a user-facing message when startup fails; the plugin clears it before each start.
     */
    static volatile String lastStartError=null;
    private static final String CHANNEL="route-tracking-pilot";
    private final Handler handler=new Handler(Looper.getMainLooper());
    private TrackingStore store; private LocationManager locations;
    /**
     * Re-posts itself every 15 seconds only while running is true, so clearing running ends the
     * loop; onDestroy also removes it.
     */
    private final Runnable upload=new Runnable(){@Override public void run(){if(running){GpsSync.request(TrackingService.this);handler.postDelayed(this,15000L);}}};

    @Override public void onCreate(){
        super.onCreate();
        store=TrackingStore.get(this);
        locations=(LocationManager)getSystemService(LOCATION_SERVICE);
    }
    @Override public int onStartCommand(Intent intent,int flags,int startId){
        // A null intent carries no route, so the session is closed rather than resumed.
        if(intent==null){
            finish("interrupted","Vuelve a abrir tu ruta para reactivar la ubicación.");
            return START_NOT_STICKY;
        }
        // A repeated start while running leaves the current session untouched.
        if(running) return START_NOT_STICKY;
        try {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                NotificationChannel channel=new NotificationChannel(CHANNEL,"Ubicación de mi ruta",NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Visible mientras compartes tu ubicación con operación en vivo.");
                getSystemService(NotificationManager.class).createNotificationChannel(channel);
            }
            Intent launch=new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent open=PendingIntent.getActivity(this,0,launch,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification=new NotificationCompat.Builder(this,CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Rutas · Ubicación de mi ruta activa")
                .setContentText("Compartiendo ubicación con tu empresa. Sin señal se guarda en el teléfono.")
                .setOngoing(true).setContentIntent(open)
                .build();
            // Entering the foreground before any validation satisfies Android's requirement that a
            // service started with startForegroundService call startForeground promptly, even if
            // the start then fails.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) startForeground(41,notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(41,notification);
            long route=intent.getLongExtra("routeId",0);
            if(route<=0) throw new IllegalStateException();
            // The route source defaults to "rutas" when the extra is absent.
            store.start(route,new GpsSession(this),intent.getStringExtra("routeSource")==null?"rutas":intent.getStringExtra("routeSource"));
            boolean subscribed=false;
            // Each enabled provider is subscribed with a 60-second minimum interval and no
            // distance threshold, with callbacks delivered on the main looper.
            for(String provider:new String[]{LocationManager.GPS_PROVIDER,LocationManager.NETWORK_PROVIDER}){
                if(locations.isProviderEnabled(provider)){
                    locations.requestLocationUpdates(provider,60000L,0,this,Looper.getMainLooper());
                    subscribed=true;
                }
            }
            if(!subscribed) throw new IllegalStateException("Activa la ubicación del teléfono para comenzar.");
            // Set last, so the plugin only sees running for a session whose store and
            // subscriptions are in place.
            running=true;
            handler.post(upload);
        } catch (Exception e) {
            // The same fixed message is used for every startup failure, including the
            // disabled-location case.
            lastStartError="No se pudo iniciar el GPS. Activa la ubicación precisa y revisa los permisos de Rutas.";
            finish("interrupted",lastStartError);
        }
        return START_NOT_STICKY;
    }
    @Override public void onLocationChanged(Location location){
        // Fixes that arrive after finish are ignored.
        if(!running) return;
        try {
            new GpsSession(this);
            // The second argument is true when the activity is not visible.
            store.append(location,!MainActivity.visible);
        } catch (Exception e) {
            finish("interrupted","No pudimos guardar más ubicaciones. Revisa el espacio del teléfono y consulta a tu administrador.");
        }
    }
    @Override public void onProviderDisabled(String provider){
        // Tracking only ends when both providers are off; losing one while the other stays enabled
        // keeps it going.
        if(!locations.isProviderEnabled(LocationManager.GPS_PROVIDER)&&!locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) finish("interrupted","Se desactivó la ubicación del teléfono.");
    }
    @Override public void onProviderEnabled(String provider){}
    @Override public void onStatusChanged(String provider,int status,Bundle extras){}
    /**
     * running is cleared first so pollers and the upload loop stop. Each teardown step has its own
     * try, so a failure cannot skip stopping the service.
     */
    private void finish(String state,String reason){
        running=false;
        try { locations.removeUpdates(this); } catch (Exception ignored) {}
        try { store.finish(state,reason); } catch (Exception ignored) {}
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }
    /**
     * Tears down as finish does and also closes any still-open session as interrupted.
     */
    @Override public void onDestroy(){handler.removeCallbacks(upload);running=false;try{locations.removeUpdates(this);}catch(Exception ignored){}try{store.finish("interrupted","El servicio terminó. Las muestras guardadas se conservaron.");}catch(Exception ignored){}super.onDestroy();}
    /**
     * Binding is not supported; clients only start and stop the service.
     */
    @Override public IBinder onBind(Intent intent){return null;}
}
