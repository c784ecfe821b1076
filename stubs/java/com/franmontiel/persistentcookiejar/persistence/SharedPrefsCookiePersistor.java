// Stand-in for PersistentCookieJar (com.franmontiel.persistentcookiejar): SharedPrefsCookiePersistor,
// keeping cookies in a SharedPreferences file of its own ("CookiePersistence"), one entry per cookie
// (key: domain + path + "|" + name, value: domain + tab + Cookie.toString()), read back with
// Cookie.parse against an HttpUrl built from the domain.
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor {
    public static final String PREFS_NAME = "CookiePersistence";

    private final SharedPreferences prefs;

    public SharedPrefsCookiePersistor(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The saved cookies; expired ones are dropped (and deleted). */
    public List<Cookie> loadAll() {
        long now = System.currentTimeMillis();
        List<Cookie> result = new ArrayList<Cookie>();
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Cookie cookie = decode(String.valueOf(entry.getValue()));
            if (cookie == null || cookie.expiresAt() < now) editor.remove(entry.getKey());
            else result.add(cookie);
        }
        editor.commit();
        return result;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Cookie cookie : cookies) editor.putString(SetCookieCache.key(cookie), encode(cookie));
        editor.commit();
    }

    /** Stored as its domain, a tab, then Cookie.toString() (which omits the domain of host-only cookies). */
    private static String encode(Cookie cookie) {
        return cookie.domain() + "\t" + cookie.toString();
    }

    private static Cookie decode(String stored) {
        int tab = stored.indexOf('\t');
        if (tab < 0) return null;
        HttpUrl url = HttpUrl.parse("http://" + stored.substring(0, tab) + "/");
        return url == null ? null : Cookie.parse(url, stored.substring(tab + 1));
    }
}
