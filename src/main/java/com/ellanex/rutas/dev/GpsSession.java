package com.ellanex.rutas.dev;

import android.content.Context;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Any missing or invalid field makes the constructor throw, so an instance exists only for an
 * unexpired contract-3 session with an allowed origin.
 */
final class GpsSession {
    final String token, origin, device; final long user, company;
    GpsSession(Context c) throws Exception {
        JSONObject s=new JSONObject(SecureSessionPlugin.readValue(c));
        if (s.optInt("contract")!=3 || new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(s.getString("expiresAt")).getTime()<=System.currentTimeMillis()) throw new IllegalStateException();
        token=s.getString("token"); origin=s.getString("baseUrl"); device=s.getString("deviceId");
        URI u=new URI(origin);
        // Plain-HTTP loopback servers are accepted only in debuggable builds
        boolean local=(c.getApplicationInfo().flags&android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)!=0 && "http".equals(u.getScheme()) && ("localhost".equals(u.getHost()) || "127.0.0.1".equals(u.getHost()));
        // The origin must equal the production string exactly, so even a trailing slash is
        // refused; userinfo, query and fragment are refused because request paths are appended to
        // it.
        if ((!origin.equals("https://api.example") && !local) || u.getUserInfo()!=null || u.getQuery()!=null || u.getFragment()!=null) throw new IllegalStateException();
        JSONObject p=s.getJSONObject("profile"); user=p.getLong("id"); company=p.getJSONObject("company").getLong("id");
    }
}
