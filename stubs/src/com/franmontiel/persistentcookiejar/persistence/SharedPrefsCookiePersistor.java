package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Stand-in for PersistentCookieJar's persistor (not served by a registry): keeps each cookie in
 * SharedPreferences as its Set-Cookie text, and reads it back with OkHttp's own parser.
 */
public class SharedPrefsCookiePersistor {
    private final SharedPreferences preferences;

    public SharedPrefsCookiePersistor(Context context) {
        preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Object saved : preferences.getAll().values()) {
            String text = (String) saved;
            String domain = text.substring(0, text.indexOf('|'));
            Cookie cookie = Cookie.parse(HttpUrl.get("http://" + domain + "/"), text.substring(domain.length() + 1));
            if (cookie != null) cookies.add(cookie);
        }
        return cookies;
    }

    public void save(Cookie cookie) {
        // Stores the domain and the readable Set-Cookie text, not the library's serialized cookie.
        preferences.edit().putString(SetCookieCache.keyOf(cookie), cookie.domain() + "|" + cookie).apply();
    }

    public void remove(Cookie cookie) {
        preferences.edit().remove(SetCookieCache.keyOf(cookie)).apply();
    }
}
