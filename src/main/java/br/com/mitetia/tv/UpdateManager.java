package br.com.mitetia.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Looks for a newer version on the update host, downloads it and hands it to the system installer. */
final class UpdateManager {
    /** The update info: {"versionCode": N, "apk": address of the APK, relative to this one}. */
    static String updateUrl = "http://update-server.example/moreira/update.json";
    private static volatile File pending;

    private UpdateManager() { }

    static void check(Activity a, boolean manual) {
        new Thread(() -> {
            try {
                URL info = new URL(updateUrl);
                ByteArrayOutputStream body = new ByteArrayOutputStream(); download(info, body);
                JSONObject j = new JSONObject(body.toString("UTF-8"));
                int latest = j.getInt("versionCode");
                URL apk = new URL(info, j.getString("apk"));
                int current = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode;
                a.runOnUiThread(() -> {
                    if (a.isFinishing() || a.isDestroyed()) return;
                    if (latest > current) new AlertDialog.Builder(a)
                        .setTitle("Nova versão disponível")
                        .setMessage("Uma nova versão do Moreira PLAY está pronta para instalar.")
                        .setNegativeButton("Agora não", null)
                        .setPositiveButton("Atualizar agora", (d, w) -> fetch(a, apk)).show();
                    else if (manual) tell(a, "Você já tem a versão mais recente.");
                });
            } catch (Exception e) {
                if (manual) a.runOnUiThread(() -> tell(a, "Não foi possível verificar atualizações."));
            }
        }).start();
    }

    static void resumePendingInstall(Activity a) {
        if (pending == null || !mayInstall(a)) return;
        File apk = pending; pending = null;
        new Thread(() -> install(a, apk)).start();
    }

    private static void tell(Activity a, String text) { Toast.makeText(a, text, Toast.LENGTH_LONG).show(); }

    private static boolean mayInstall(Context c) {
        return Build.VERSION.SDK_INT < 26 || c.getPackageManager().canRequestPackageInstalls();
    }

    private static void fetch(Activity a, URL apk) {
        new Thread(() -> {
            try {
                File file = new File(a.getFilesDir(), "update.apk");
                try (OutputStream out = new FileOutputStream(file)) { download(apk, out); }
                if (mayInstall(a)) { install(a, file); return; }
                pending = file;
                a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + a.getPackageName())));
            } catch (Exception e) {
                a.runOnUiThread(() -> tell(a, "Não foi possível baixar a atualização."));
            }
        }).start();
    }

    private static void install(Activity a, File apk) {
        Context app = a.getApplicationContext();
        String action = app.getPackageName() + ".UPDATE_STATUS";
        BroadcastReceiver confirm = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                Intent ask = i.getParcelableExtra(Intent.EXTRA_INTENT);
                if (i.getIntExtra(PackageInstaller.EXTRA_STATUS, 1) == PackageInstaller.STATUS_PENDING_USER_ACTION && ask != null)
                    app.startActivity(ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                else app.unregisterReceiver(this);
            }
        };
        if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(confirm, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        else app.registerReceiver(confirm, new IntentFilter(action));
        try {
            PackageInstaller installer = app.getPackageManager().getPackageInstaller();
            int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                    copy(in, out); session.fsync(out);
                }
                Intent status = new Intent(action).setPackage(app.getPackageName());
                session.commit(PendingIntent.getBroadcast(app, id, status,
                    Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0).getIntentSender());
            }
        } catch (IOException e) {
            app.unregisterReceiver(confirm);
            a.runOnUiThread(() -> tell(a, "Não foi possível instalar a atualização."));
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
    }

    private static void download(URL url, OutputStream out) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection(); c.setConnectTimeout(12000); c.setReadTimeout(25000);
        try {
            int code = c.getResponseCode(); if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            try (InputStream in = c.getInputStream()) { copy(in, out); }
        } finally { c.disconnect(); }
    }
}
