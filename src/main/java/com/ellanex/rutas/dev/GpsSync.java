/*
 * Uploads batches of stored GPS points to the server, one request at a time on a single background
 * thread. request queues a send unless one is already queued or the retry time hasn't come. send
 * builds a session, asks TrackingStore for a batch and posts it. Depending on the reply it
 * acknowledges the points, records an error, stops tracking or schedules a retry. The static
 * failures and next fields carry the backoff between sends.
 */
package com.ellanex.rutas.dev;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

final class GpsSync {
    private static final ScheduledExecutorService executor=Executors.newSingleThreadScheduledExecutor();
    /**
     * queued is guarded by the class lock. failures and next are written only on the executor
     * thread and read under the lock in request.
     */
    private static boolean queued; private static int failures; private static long next;
    static void request(Context c){request(c,false);}
    /**
     * immediate skips the backoff wait but still never stacks a second send. Only the application
     * context is captured, so the task holds no activity.
     */
    static synchronized void request(Context c,boolean immediate){if(queued||(!immediate&&System.currentTimeMillis()<next))return;queued=true;Context context=c.getApplicationContext();executor.execute(()->{try{send(context,immediate);}finally{synchronized(GpsSync.class){queued=false;}}});}
    /**
     * Stops only when s is null or equals the active tracking id, so a reply for an older session
     * can't end a newer one.
     */
    private static void stop(Context context,String m,String s){TrackingStore t=TrackingStore.get(context);if(s==null||s.equals(t.activeId())){t.finish("interrupted",m);context.stopService(new Intent(context,TrackingService.class));}}
    // Failed uploads back off exponentially, capped at five minutes
    private static void send(Context context,boolean immediate){TrackingStore t=TrackingStore.get(context);GpsSession s;try{s=new GpsSession(context);}catch(Exception ignored){stop(context,"Tu sesión venció. Ingresa nuevamente para reanudar el GPS.",null);return;}JSONObject batch=null;HttpURLConnection h=null;try{if(immediate)t.retryBlocked(s);batch=t.batch(s);if(batch==null)return;batch.put("client",new JSONObject().put("platform","android").put("version",BuildConfig.VERSION_NAME).put("build",Integer.toString(BuildConfig.VERSION_CODE)));boolean envios="envios".equals(batch.optString("route_source"));h=(HttpURLConnection)new URL(s.origin+(envios?"/api/mobile/envios/gps":"/api/mobile/gps")).openConnection();h.setInstanceFollowRedirects(false);h.setConnectTimeout(10_000);h.setReadTimeout(15_000);h.setRequestMethod("POST");h.setDoOutput(true);h.setRequestProperty("Authorization","Bearer "+s.token);h.setRequestProperty("Content-Type","application/json");h.setRequestProperty("Accept","application/json");byte[] body=batch.toString().getBytes(StandardCharsets.UTF_8);h.setFixedLengthStreamingMode(body.length);try(OutputStream o=h.getOutputStream()){o.write(body);}int code=h.getResponseCode();String session=batch.getString("session_id");if(code==401){stop(context,"La sesión venció o fue revocada. Vuelve a ingresar.",session);throw new IOException();}if(code==403||code==404||code==409||code==422){t.error(session,"El servidor no autorizó este seguimiento ("+code+"). Conservamos los puntos; consulta al administrador.",true);stop(context,"El servidor detuvo el seguimiento. Revisa tu acceso y ruta.",session);return;}if(code!=200)throw new IOException();ByteArrayOutputStream out=new ByteArrayOutputStream();try(InputStream i=h.getInputStream()){byte[] b=new byte[4096];for(int n;(n=i.read(b))!=-1;){out.write(b,0,n);if(out.size()>65536)throw new IOException();}}JSONObject result=new JSONObject(out.toString("UTF-8"));boolean active=result.getBoolean("route_active");t.acknowledge(batch,result);failures=0;next=System.currentTimeMillis()+(batch.getJSONArray("points").length()>=50?5_000:60_000);if(!active)stop(context,"Recorrido terminado. GPS detenido; historial conservado.",session);}catch(Exception ignored){failures=Math.min(failures+1,5);next=System.currentTimeMillis()+Math.min(300_000L,15_000L*(1L<<failures));if(batch!=null)t.error(batch.optString("session_id"),"Sin confirmación del servidor. Los puntos se conservan y se reintentarán.",false);}finally{if(h!=null)h.disconnect();}}
}
