package br.com.mitetia.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInTest extends Harness {
    @Test public void activationOpensTheMenuLoadsLiveAndSavesTheAccess() {
        MainActivity a = signIn();
        assertNull(shown(a, "ATIVAR MINHA TV"));
        assertNotNull(shown(a, "◉ AO VIVO"));
        assertNotNull(shown(a, "●  4 opções disponíveis"));
        assertArrayEquals(new String[]{address(), "demo", "1234"}, CredentialsVault.load(a));
    }

    @Test public void refusedAccessShowsWhyAndSavesNothing() throws Exception {
        MainActivity a = start();
        enter(a, address(), "demo", "");
        assertNotNull(shown(a, "Informe seus dados uma vez para ativar sua TV."));
        enter(a, address(), "demo", "errada");
        assertNotNull(shown(a, "Acesso não autorizado pelo servidor"));
        enter(a, address(), "demo", "1234");
        assertNotNull("the stand-in's subscription is expired", shown(a, "Assinatura sem acesso ativo"));
        int closed;
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        enter(a, "127.0.0.1:" + closed, "demo", "1234");
        assertNotNull(shown(a, "Conexão recusada pelo servidor."));
        assertNull(shown(a, "◉ AO VIVO"));
        assertNull(CredentialsVault.load(a));
    }

    @Test public void aLaterStartSignsInWithTheSavedAccess() {
        signIn();
        MainActivity again = start();
        assertNull(shown(again, "ATIVAR MINHA TV"));
        idleUntil(() -> shown(again, "●  4 opções disponíveis") != null);
    }

    @Test public void accessMenuReopensTheFormAndErasesTheAccess() {
        MainActivity a = signIn();
        click(a, "⚙");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertNotNull(shown(a, "ATIVAR MINHA TV"));
        assertNotNull(shown(a, "Atualize seu acesso e toque em ENTRAR."));
        click(a, "⚙");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shown(a, "Configure seu acesso pessoal.") != null);
        assertNull(CredentialsVault.load(a));
        assertNull(shown(a, "◉ AO VIVO"));
    }
}
