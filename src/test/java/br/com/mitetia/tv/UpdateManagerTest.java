package br.com.mitetia.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateManagerTest extends Harness {
    private final List<Boolean> finished = new ArrayList<>();

    @Test public void aManualCheckAlwaysAnswers() throws Exception {
        MainActivity a = start();
        click(a, "⚙");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idleUntil(() -> "Você já tem a versão mais recente.".equals(ShadowToast.getTextOfLatestToast()));
        try (ServerSocket s = new ServerSocket(0)) { UpdateManager.updateUrl = "http://127.0.0.1:" + s.getLocalPort() + "/update.json"; }
        click(a, "⚙");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idleUntil(() -> "Não foi possível verificar atualizações.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Starts with a newer version published: declines the start's offer, then accepts it from the ⚙ menu. */
    private ActivityController<MainActivity> acceptFromMenu(boolean mayInstall) {
        server.publish(2);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(mayInstall);
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) { }
            @Override public void onBadgingChanged(int id) { }
            @Override public void onActiveChanged(int id, boolean active) { }
            @Override public void onProgressChanged(int id, float progress) { }
            @Override public void onFinished(int id, boolean success) { finished.add(success); }
        }, new Handler(Looper.getMainLooper()));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(c.get(), "⚙");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != offer && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return c;
    }

    private void assertInstalled(MainActivity a) throws Exception {
        // the installer's final status reaches UpdateManager's receiver, which then lets go of it
        idleUntil(() -> !finished.isEmpty() && shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
            .noneMatch(r -> r.broadcastReceiver.getClass().getEnclosingClass() == UpdateManager.class));
        assertEquals(List.of(true), finished);
        assertArrayEquals(Files.readAllBytes(Path.of("stubs", "moreira-play.apk")),
            Files.readAllBytes(new File(a.getFilesDir(), "update.apk").toPath()));
    }

    @Test public void anAcceptedUpdateGoesToTheInstaller() throws Exception {
        assertInstalled(acceptFromMenu(true).get());
    }

    @Test public void anUpdateWaitsForInstallPermissionThenInstallsOnResume() throws Exception {
        ActivityController<MainActivity> c = acceptFromMenu(false);
        idleUntil(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        Intent ask = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        assertEquals("package:br.com.mitetia.tv", ask.getDataString());
        assertTrue(finished.isEmpty());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        assertInstalled(c.get());
    }
}
