package br.com.mitetia.tv;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts the app here. Launches MainActivity as the launcher does and prints
 * what its screen shows. With -Dserver=ADDRESS -Dcode=CODE -Dkey=KEY it also types them into the form
 * (the update check asks the same address) and taps ENTRAR, then prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() {
        String server = System.getProperty("server");
        if (server != null) UpdateManager.updateUrl = server + "/moreira/update.json";
        MainActivity a = Harness.start();
        print(a);
        if (server == null) return;
        Harness.enter(a, server, System.getProperty("code", ""), System.getProperty("key", ""));
        Harness.idleUntil(() -> Harness.shown(a, "Atualizando") == null);
        print(a);
    }

    private static void print(Activity a) {
        System.out.println("---- " + a.getClass().getSimpleName());
        for (TextView t : Harness.views(a.getWindow().getDecorView(), TextView.class))
            if (t.isShown() && t.getText().length() > 0) System.out.println(t.getText());
    }
}
