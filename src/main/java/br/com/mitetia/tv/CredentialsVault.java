package br.com.mitetia.tv;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the access (address, code, key) in this app's private storage on this device. */
final class CredentialsVault {
    private static final String FILE = "moreira_access";

    private CredentialsVault() { }

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(FILE, Context.MODE_PRIVATE); }

    static boolean save(Context c, String server, String username, String password) {
        return prefs(c).edit().putString("server", server).putString("username", username).putString("password", password).commit();
    }

    static String[] load(Context c) {
        SharedPreferences p = prefs(c);
        String s = p.getString("server", null), u = p.getString("username", null), k = p.getString("password", null);
        return (s == null || u == null || k == null) ? null : new String[]{s, u, k};
    }

    static void clear(Context c) { prefs(c).edit().clear().commit(); }
}
