// Stand-in for PersistentCookieJar (com.franmontiel.persistentcookiejar): SetCookieCache, the jar's
// in-memory cookies; a cookie with the same name, domain and path replaces the old one.
package com.franmontiel.persistentcookiejar.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache {
    private final Map<String, Cookie> cookies = new LinkedHashMap<String, Cookie>();

    public SetCookieCache() {
    }

    /** The identity a newer cookie replaces: name, domain and path. */
    public static String key(Cookie cookie) {
        return cookie.domain() + cookie.path() + "|" + cookie.name();
    }

    public synchronized void addAll(Collection<Cookie> newCookies) {
        for (Cookie cookie : newCookies) cookies.put(key(cookie), cookie);
    }

    /** The cookies for the url; expired ones are dropped from the cache. */
    public synchronized List<Cookie> forUrl(okhttp3.HttpUrl url, long now) {
        List<Cookie> result = new ArrayList<Cookie>();
        for (Iterator<Cookie> it = cookies.values().iterator(); it.hasNext(); ) {
            Cookie cookie = it.next();
            if (cookie.expiresAt() < now) it.remove();
            else if (cookie.matches(url)) result.add(cookie);
        }
        return result;
    }
}
