package br.com.mitetia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest extends Harness {
    @Test public void launcherShowsTheActivationScreen() {
        MainActivity a = start();
        assertNotNull(shown(a, "MOREIRA PLAY"));
        assertNotNull(shown(a, "ATIVAR MINHA TV"));
        assertEquals("Ative sua TV para começar.", shown(a, "Ative sua TV").getText().toString());
        assertNull("the menu stays hidden", shown(a, "◉ AO VIVO"));
    }

    @Test public void moreOptionsShowsThenHidesTheAddress() {
        MainActivity a = start();
        assertNull(shown(a, "Configuração avançada"));
        click(a, "Mais opções de conexão");
        assertNotNull(shown(a, "Configuração avançada"));
        assertNotNull(shown(a, "http://iptv-server.example"));
        click(a, "Mais opções de conexão");
        assertNull(shown(a, "http://iptv-server.example"));
    }
}
