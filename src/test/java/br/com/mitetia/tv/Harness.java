package br.com.mitetia.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.XtreamServer;

/** Starts the stand-in server for each test and drives MainActivity's screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected XtreamServer server;
    /** The screen that signIn() opened. */
    protected ActivityController<MainActivity> screen;

    @Before public void startServer() throws IOException {
        server = new XtreamServer(0, "demo", "1234");
        UpdateManager.updateUrl = address() + "/moreira/update.json";
    }

    @After public void stopServer() { server.stop(); }

    protected String address() { return "http://127.0.0.1:" + server.port(); }

    protected static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Runs the main looper until the condition holds: the app's workers answer through it. */
    protected static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    protected static <T extends View> List<T> views(View v, Class<T> kind) {
        List<T> found = new ArrayList<>();
        if (kind.isInstance(v)) found.add(kind.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(views(((ViewGroup) v).getChildAt(i), kind));
        return found;
    }

    protected static <T extends View> T first(Activity a, Class<T> kind) { return views(a.getWindow().getDecorView(), kind).get(0); }

    /** The shown text view whose text starts with the given text, or null. */
    protected static TextView shown(Activity a, String text) {
        for (TextView t : views(a.getWindow().getDecorView(), TextView.class))
            if (t.isShown() && t.getText().toString().startsWith(text)) return t;
        return null;
    }

    protected static void click(Activity a, String text) { shown(a, text).performClick(); }

    protected static void type(Activity a, String hint, String text) {
        for (EditText e : views(a.getWindow().getDecorView(), EditText.class))
            if (hint.contentEquals(e.getHint())) { e.setText(text); return; }
        fail("no field " + hint);
    }

    /** Fills the form with the given address, code and key and taps ENTRAR, waiting for the answer. */
    protected static void enter(MainActivity a, String host, String code, String key) {
        if (shown(a, "Configuração avançada") == null) click(a, "Mais opções de conexão");
        type(a, "Endereço de conexão", host); type(a, "Seu código", code); type(a, "Sua chave", key);
        click(a, "ENTRAR");
        idleUntil(() -> shown(a, "Conectando") == null);
    }

    /** Activates with the stand-in's account, its subscription set active, and waits for the live catalog. */
    protected MainActivity signIn() {
        server.subscription("Active");
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = screen.get();
        enter(a, address(), "demo", "1234");
        idleUntil(() -> shown(a, "●") != null);
        return a;
    }
}
