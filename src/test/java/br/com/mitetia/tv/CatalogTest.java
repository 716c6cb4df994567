package br.com.mitetia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CatalogTest extends Harness {
    static List<String> names(MainActivity a) {
        ListView list = first(a, ListView.class); List<String> n = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) n.add((String) list.getAdapter().getItem(i));
        return n;
    }

    static void tab(MainActivity a, String label, int count) {
        click(a, label);
        idleUntil(() -> shown(a, "●  " + count + " opções disponíveis") != null);
    }

    static Intent tap(MainActivity a, String name) {
        ListView list = first(a, ListView.class);
        shadowOf(list).performItemClick(names(a).indexOf(name));
        return shadowOf(a).getNextStartedActivity();
    }

    @Test public void eachTabListsItsOwnCatalogWithIcons() {
        MainActivity a = signIn();
        assertEquals(Arrays.asList("Jornal 24h", "Notícias Brasil", "Esporte Total", "Desenhos Kids"), names(a));
        ListView list = first(a, ListView.class);
        ImageView icon = views(list.getAdapter().getView(0, null, list), ImageView.class).get(0);
        idleUntil(() -> icon.getDrawable() != null);
        tab(a, "▶ FILMES", 3);
        assertEquals(Arrays.asList("Missão Final", "Fuga Rápida", "Risos em Família"), names(a));
        assertEquals(3, first(a, Spinner.class).getCount());
        tab(a, "▣ SÉRIES", 3);
        assertEquals(Arrays.asList("Laços de Família", "Mistério na Serra", "Cidade Alta"), names(a));
    }

    @Test public void categoryAndSearchNarrowTheList() {
        MainActivity a = signIn();
        first(a, Spinner.class).setSelection(1);
        idleUntil(() -> names(a).size() == 2);
        assertEquals(Arrays.asList("Jornal 24h", "Notícias Brasil"), names(a));
        type(a, "⌕  Pesquisar canais, filmes e séries", "brasil");
        assertEquals(Arrays.asList("Notícias Brasil"), names(a));
        first(a, Spinner.class).setSelection(0);
        idleUntil(() -> names(a).size() == 1 && shown(a, "Todas") != null);
        assertEquals(Arrays.asList("Notícias Brasil"), names(a));
    }

    void assertPlays(Intent it, String type, String id, String ext, String title) {
        assertEquals(PlayerActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(Arrays.asList(address(), "demo", "1234", type, id, ext, title), Arrays.asList(it.getStringExtra("server"),
            it.getStringExtra("username"), it.getStringExtra("password"), it.getStringExtra("type"), it.getStringExtra("id"),
            it.getStringExtra("ext"), it.getStringExtra("title")));
    }

    @Test public void tappingAChannelOrAMoviePlaysIt() {
        MainActivity a = signIn();
        assertPlays(tap(a, "Esporte Total"), "live", "103", "m3u8", "Esporte Total");
        tab(a, "▶ FILMES", 3);
        assertPlays(tap(a, "Fuga Rápida"), "movie", "202", "mkv", "Fuga Rápida");
    }

    @Test public void aSeriesListsItsEpisodesAndPlaysTheChosenOne() {
        MainActivity a = signIn();
        tab(a, "▣ SÉRIES", 3);
        tap(a, "Laços de Família");
        idleUntil(() -> shown(a, "Escolha um episódio") != null);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("T1 • Ep 1 — O Começo", "T1 • Ep 2 — Segredos", "T2 • Ep 1 — A Volta"),
            Arrays.asList(dialog.getItems()));
        dialog.clickOnItem(2);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertNotNull(it);
        assertPlays(it, "series", "3021", "mkv", "T2 • Ep 1 — A Volta");
    }

    @Test public void episodesThatArriveAfterTheScreenIsGoneShowNoDialog() throws Exception {
        MainActivity a = signIn();
        tab(a, "▣ SÉRIES", 3);
        tap(a, "Laços de Família");
        Field worker = MainActivity.class.getDeclaredField("worker"); worker.setAccessible(true);
        ((ExecutorService) worker.get(a)).submit(() -> { }).get(); // the episodes are in and handed to the main thread
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
