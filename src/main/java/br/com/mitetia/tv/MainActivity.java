/*
 * Single-screen Android client for a streaming account that signs in against a server's
 * player_api.php, lists live channels, movies or series, and hands a chosen item to
 * PlayerActivity. The whole UI is built in code by buildUi; login() checks the account, saves it
 * through CredentialsVault and then calls loadCatalog(), which fills allItems and the category
 * lists. filter() narrows allItems into the parallel shownItems/shownNames lists that the ListView
 * adapter shows. All network calls run on one single-thread worker and post results back with
 * runOnUiThread, and the generation counter drops catalog results that arrive after a newer load
 * has started.
 */
package br.com.mitetia.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity owns all state itself: session credentials, the current content type, and the item
 * lists that the worker fills and the UI thread reads.
 */
public class MainActivity extends Activity {
    private static final int BG = 0xff080e1b, SURFACE = 0xff121e32, BORDER = 0xff283955;
    private static final int ACCENT = 0xff33d5db, BLUE = 0xff86b4ff, WHITE = 0xfff4f8ff, MUTED = 0xff9cb1ce;
    /**
     * Prefilled into the hidden host field, so an account can log in without opening the advanced
     * connection options.
     */
    private static final String DEFAULT_SERVER = "http://iptv-server.example";

    private EditText hostInput, userInput, passInput, searchInput;
    private LinearLayout authCard, menu;
    private Spinner categorySpinner;
    private ListView list;
    private TextView status, title;
    private Button connect;
    /**
     * Tab order is live, movie, series; buildUi and updateTabs both index their value arrays in
     * this same order.
     */
    private Button[] tabs = new Button[3];
    private ArrayAdapter<String> listAdapter;
    /**
     * A single thread means the login, catalog and episode requests run one at a time, in the
     * order they were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private String server, username, password;
    /**
     * One of "live", "movie" or "series"; it picks the API actions in loadCatalog and the branch
     * taken on a list click.
     */
    private String type = "live";
    private boolean loggedIn = false, changing = false;
    /**
     * Raised by each loadCatalog call and by onDestroy, so a worker result whose captured value no
     * longer matches is thrown away.
     */
    private int generation = 0;
    /**
     * allItems holds the full catalog for the current type; shownItems is the filtered subset,
     * kept index-aligned with shownNames.
     */
    private final List<JSONObject> allItems = new ArrayList<>(), shownItems = new ArrayList<>();
    /**
     * categories and categoryIds are parallel lists: index 0 is always the "all" entry, so the
     * spinner position maps straight to a category id.
     */
    private final List<String> categories = new ArrayList<>(), categoryIds = new ArrayList<>(), shownNames = new ArrayList<>();

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        buildUi();
        UpdateManager.check(this, false);
        
        // The vault returns host, user and password at indices 0, 1 and 2, or null when nothing is
        // stored; with stored access the form is hidden and login starts on its own.
        String[] access = CredentialsVault.load(this);
        if (access != null) {
            hostInput.setText(access[0]);
            userInput.setText(access[1]);
            passInput.setText(access[2]);
            authCard.setVisibility(View.GONE);
            setStatus("Preparando sua programação…", false);
            login();
        }
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel, e.g. 15 dp at density 2.0 gives 30.5,
     * which truncates to 30.
     */
    private int dp(float v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }
    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(radius));
        if (stroke != 0) d.setStroke(dp(1), stroke); return d;
    }
    private TextView label(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setPadding(dp(2), dp(5), dp(2), dp(5));
        if (bold) t.setTypeface(null, Typeface.BOLD);
        return t;
    }
    private EditText input(String hint, int type) {
        EditText e = new EditText(this); e.setHint(hint); e.setHintTextColor(0xff8197b6); e.setTextColor(WHITE);
        e.setTextSize(15); e.setSingleLine(true); e.setInputType(type); e.setPadding(dp(14), dp(11), dp(14), dp(11));
        e.setBackground(shape(SURFACE, BORDER, 12)); return e;
    }
    private LinearLayout root() {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL);
        r.setPadding(dp(15), dp(14), dp(15), dp(8)); r.setBackgroundColor(BG); return r;
    }
    private LinearLayout vertical() {
        LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v;
    }
    private void gap(LinearLayout parent, int dpHeight) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(dpHeight)));
    }
    private Button button(String text, boolean solid) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); b.setTextSize(13);
        b.setTypeface(null, Typeface.BOLD);
        b.setTextColor(solid ? BG : WHITE); b.setPadding(dp(6), dp(9), dp(6), dp(9));
        b.setBackground(shape(solid ? ACCENT : SURFACE, solid ? 0 : BORDER, 13));
        return b;
    }
    /**
     * Repaints every tab, giving only the tab whose value equals type the accent fill, so this
     * must run after each change of type.
     */
    private void updateTabs() {
        String[] values = new String[]{"live", "movie", "series"};
        for (int i = 0; i < tabs.length; i++) {
            boolean active = values[i].equals(type);
            tabs[i].setTextColor(active ? BG : WHITE);
            tabs[i].setBackground(shape(active ? ACCENT : SURFACE, active ? 0 : BORDER, 13));
        }
    }

    /**
     * The dialog item index selects the action; index 3 ("Cancelar") has no branch and only closes
     * the dialog.
     */
    private void showAccessMenu() {
        String[] options = new String[]{"Verificar atualizações", "Configurar minha conexão", "Apagar acesso salvo", "Cancelar"};
        new AlertDialog.Builder(this)
            .setTitle("Moreira PLAY — Acesso")
            .setItems(options, (dialog, which) -> {
                // Here the update check is called with true, while onCreate calls it with false.
                if (which == 0) UpdateManager.check(this, true);
                else if (which == 1) {
                    authCard.setVisibility(View.VISIBLE);
                    setStatus("Atualize seu acesso e toque em ENTRAR.", false);
                } else if (which == 2) {
                    new AlertDialog.Builder(this)
                        .setTitle("Apagar acesso deste celular?")
                        .setMessage("A operação não altera o serviço nem outros dispositivos.")
                        .setNegativeButton("Cancelar", null)
                        .setPositiveButton("Apagar", (d, w) -> {
                            CredentialsVault.clear(this);
                            // Clearing loggedIn makes the tab handlers and loadCatalog ignore
                            // input until the next successful login; the host field keeps its
                            // text.
                            loggedIn = false; username = ""; password = "";
                            userInput.setText(""); passInput.setText("");
                            menu.setVisibility(View.GONE); authCard.setVisibility(View.VISIBLE);
                            setStatus("Configure seu acesso pessoal.", false);
                        }).show();
                }
            }).show();
    }

    private void buildUi() {
        LinearLayout screen = root(); setContentView(screen);

        LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView logo = label("▶", 23, ACCENT, true); logo.setGravity(Gravity.CENTER);
        logo.setBackground(shape(SURFACE, BORDER, 14));
        head.addView(logo, new LinearLayout.LayoutParams(dp(50), dp(50)));

        LinearLayout text = vertical(); text.setPadding(dp(12), 0, 0, 0);
        title = label("MOREIRA PLAY", 25, WHITE, true);
        text.addView(title); text.addView(label("SUA TV. SUA EXPERIÊNCIA.", 10, ACCENT, true));
        head.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button settings = button("⚙", false);
        settings.setContentDescription("Gerenciar acesso");
        settings.setOnClickListener(v -> showAccessMenu());
        head.addView(settings, new LinearLayout.LayoutParams(dp(54), dp(50)));
        screen.addView(head);
        gap(screen, 12);

        LinearLayout hero = vertical(); hero.setPadding(dp(15), dp(12), dp(15), dp(13));
        GradientDrawable hb = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{0xff17365c, 0xff11213a, 0xff17192e});
        hb.setCornerRadius(dp(15)); hero.setBackground(hb);
        hero.addView(label("BEM-VINDO AO SEU ESPAÇO", 11, ACCENT, true));
        hero.addView(label("O melhor da sua programação", 18, WHITE, true));
        hero.addView(label("Escolha, descubra e assista em um só lugar.", 12, MUTED, false));
        screen.addView(hero); gap(screen, 11);

        authCard = vertical(); authCard.setPadding(dp(14), dp(12), dp(14), dp(12));
        authCard.setBackground(shape(0xff101d31, BORDER, 16)); screen.addView(authCard);
        authCard.addView(label("ATIVAR MINHA TV", 17, WHITE, true));
        authCard.addView(label("Configure uma vez. Depois, entre automaticamente.", 12, MUTED, false));
        gap(authCard, 6);
        TextView advancedLabel = label("Configuração avançada de conexão", 12, MUTED, true);
        hostInput = input("Endereço de conexão", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The host field starts hidden and is shown only through the "Mais opções de conexão"
        // toggle below.
        hostInput.setText(DEFAULT_SERVER); advancedLabel.setVisibility(View.GONE); hostInput.setVisibility(View.GONE);
        authCard.addView(advancedLabel); authCard.addView(hostInput);
        Button advancedToggle = button("Mais opções de conexão", false);
        // Each tap flips the visibility of the host label and field together, based on the field's
        // current state.
        advancedToggle.setOnClickListener(v -> {
            boolean hidden = hostInput.getVisibility() == View.GONE;
            advancedLabel.setVisibility(hidden ? View.VISIBLE : View.GONE);
            hostInput.setVisibility(hidden ? View.VISIBLE : View.GONE);
        });
        authCard.addView(advancedToggle); gap(authCard, 7);
        authCard.addView(label("Código de acesso", 12, MUTED, true));
        userInput = input("Seu código", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
        authCard.addView(userInput); gap(authCard, 7);
        authCard.addView(label("Chave pessoal", 12, MUTED, true));
        passInput = input("Sua chave", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        authCard.addView(passInput); gap(authCard, 9);
        connect = button("ENTRAR NO MOREIRA PLAY   →", true); authCard.addView(connect);
        connect.setOnClickListener(v -> login());
        authCard.addView(label("Acesso protegido apenas neste aparelho.", 11, MUTED, false));

        status = label("Ative sua TV para começar.", 12, BLUE, false);
        status.setPadding(dp(5), dp(8), dp(5), dp(7)); screen.addView(status);
        menu = vertical(); menu.setVisibility(View.GONE);
        screen.addView(menu, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout tabRow = new LinearLayout(this); tabRow.setGravity(Gravity.CENTER_VERTICAL);
        String[] labels = new String[]{"◉ AO VIVO", "▶ FILMES", "▣ SÉRIES"};
        String[] values = new String[]{"live", "movie", "series"};
        // Only the first tab is drawn solid at first, which matches the initial type "live".
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = button(labels[i], i == 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(48), 1);
            if (i > 0) lp.leftMargin = dp(6); tabRow.addView(tabs[i], lp);
            final int idx = i;
            tabs[i].setOnClickListener(v -> {
                // Taps are ignored before login and on the tab that is already active, so a
                // catalog reload happens only on a real change of type.
                if (!loggedIn || type.equals(values[idx])) return;
                type = values[idx]; updateTabs(); loadCatalog();
            });
        }
        menu.addView(tabRow); gap(menu, 12);
        menu.addView(label("ESCOLHA O QUE ASSISTIR", 12, MUTED, true));
        // Seeds the spinner with the "all" entry so position 0 means no category filter before any
        // catalog has loaded.
        categorySpinner = new Spinner(this); categories.add("Todas as categorias"); categoryIds.add("all"); updateCats();
        categorySpinner.setPadding(dp(12), dp(5), dp(12), dp(5));
        categorySpinner.setBackground(shape(SURFACE, BORDER, 12));
        menu.addView(categorySpinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48))); gap(menu, 10);
        searchInput = input("⌕  Pesquisar canais, filmes e séries", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL);
        menu.addView(searchInput); gap(menu, 10);
        list = new ListView(this); list.setBackgroundColor(Color.TRANSPARENT); list.setCacheColorHint(Color.TRANSPARENT); list.setDivider(null);
        // The adapter wraps shownNames, so filter() changes what it shows by editing that list and
        // calling notifyDataSetChanged.
        listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, shownNames) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(MainActivity.this); row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(12), dp(8), dp(12), dp(8)); row.setBackground(shape(SURFACE, BORDER, 12));

                ImageView icon = new ImageView(MainActivity.this); icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                icon.setBackground(shape(0xff1d354d, 0, 10));
                String iconUrl = "";
                // The bounds check keeps a row from indexing past the end of shownItems if that
                // list ends up shorter than shownNames.
                if (position < shownItems.size()) {
                    JSONObject item = shownItems.get(position);
                    iconUrl = item.optString("stream_icon", "");
                    // The icon URL comes from stream_icon, then cover, then cover_big; Glide shows
                    // the app drawable while loading and if loading fails.
                    if (iconUrl.isEmpty()) iconUrl = item.optString("cover", item.optString("cover_big", ""));
                }
                Glide.with(MainActivity.this).load(iconUrl).placeholder(R.drawable.ic_moreira_tv)
                    .error(R.drawable.ic_moreira_tv).centerCrop().into(icon);
                row.addView(icon, new LinearLayout.LayoutParams(dp(54), dp(54)));

                LinearLayout labels = vertical(); labels.setPadding(dp(10), 0, dp(6), 0);
                TextView name = label(getItem(position), 15, WHITE, true); name.setMaxLines(2); labels.addView(name);
                labels.addView(label("TOQUE PARA ASSISTIR", 10, MUTED, false)); row.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                row.addView(label("›", 25, ACCENT, true));

                // The row is wrapped in a padded container so each entry has a 6 dp gap below it,
                // since the list has no divider.
                LinearLayout wrap = vertical(); wrap.setPadding(0, 0, 0, dp(6)); wrap.addView(row); return wrap;
            }
        };
        list.setAdapter(listAdapter);
        menu.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // Search and category filtering stay disabled until login succeeds and enables them.
        searchInput.setEnabled(false); categorySpinner.setEnabled(false);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) { filter(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int d) { }
            @Override public void onTextChanged(CharSequence s, int a, int c, int d) { filter(); }
            @Override public void afterTextChanged(Editable e) { }
        });
        // Series open an episode picker instead of starting playback, because a series entry has
        // no stream of its own.
        list.setOnItemClickListener((p, v, position, id) -> {
            if (position >= shownItems.size()) return;
            JSONObject item = shownItems.get(position);
            if ("series".equals(type)) showSeries(item); else play(item, type);
        });
        updateTabs();
    }

    /**
     * Builds a new adapter over the shared categories list; setting it on the spinner resets the
     * selection and fires onItemSelected, which runs filter().
     */
    private void updateCats() {
        changing = true;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, categories) {
            @Override public View getView(int p, View c, ViewGroup r) { TextView v = label(getItem(p), 15, WHITE, true); v.setSingleLine(true); return v; }
            @Override public View getDropDownView(int p, View c, ViewGroup r) { TextView v = label(getItem(p), 15, WHITE, false); v.setPadding(dp(14), dp(14), dp(14), dp(14)); v.setBackgroundColor(SURFACE); return v; }
        };
        categorySpinner.setAdapter(adapter); changing = false;
    }

    private void setStatus(String text, boolean error) { status.setText(text); status.setTextColor(error ? Color.rgb(182, 40, 40) : BLUE); }
    /**
     * Maps the three common network failures to readable messages; any other exception shows only
     * its simple class name, e.g. a non-2xx reply from read() appears as "IOException".
     */
    private String safeError(Exception e) {
        if (e instanceof UnknownHostException) return "Servidor não encontrado (DNS). Verifique o endereço e a internet.";
        if (e instanceof SocketTimeoutException) return "Servidor não respondeu dentro do tempo limite.";
        if (e instanceof ConnectException) return "Conexão recusada pelo servidor.";
        return "Não foi possível conectar: " + e.getClass().getSimpleName();
    }
    private String normalize(String u) { u = u.trim(); while (u.endsWith("/")) u = u.substring(0, u.length() - 1); return (u.startsWith("http://") || u.startsWith("https://")) ? u : "http://" + u; }

    private void login() {
        // Host and user are trimmed but the password is used exactly as typed.
        String h = hostInput.getText().toString().trim(), u = userInput.getText().toString().trim(), p = passInput.getText().toString();
        if (h.isEmpty() || u.isEmpty() || p.isEmpty()) { setStatus("Informe seus dados uma vez para ativar sua TV.", true); return; }
        // loggedIn is cleared and the button disabled before the request, so a second tap cannot
        // queue another login while this one is pending.
        server = normalize(h); username = u; password = p; loggedIn = false; connect.setEnabled(false); setStatus("Conectando ao Moreira PLAY…", false);
        worker.execute(() -> {
            try {
                // With no action the endpoint returns the account object, whose user_info must
                // carry auth equal to 1; String.valueOf accepts it as either a number or a string.
                JSONObject info = fetchObject(null, null).optJSONObject("user_info");
                if (info == null || !"1".equals(String.valueOf(info.opt("auth")))) throw new IllegalStateException("Acesso não autorizado pelo servidor");
                String statusInfo = info.optString("status", "");
                // Any status containing "expir" in any case, or exactly "disabled" or "banned", is
                // rejected even when auth passed.
                if (statusInfo.toLowerCase(Locale.ROOT).contains("expir")
                        || statusInfo.equalsIgnoreCase("disabled") || statusInfo.equalsIgnoreCase("banned")) throw new IllegalStateException("Assinatura sem acesso ativo");
                // The credentials are saved on the worker thread before the UI changes; a failed
                // save still logs in but shows the status as an error.
                boolean saved = CredentialsVault.save(this, server, username, password);
                runOnUiThread(() -> {
                    loggedIn = true; connect.setEnabled(true); authCard.setVisibility(View.GONE); menu.setVisibility(View.VISIBLE); categorySpinner.setEnabled(true);
                    // A successful login always resets the view to the live tab and loads its
                    // catalog. On failure the catch below shows the local IllegalStateException
                    // messages as they are and other errors through safeError.
                    searchInput.setEnabled(true); type = "live"; updateTabs(); setStatus(saved ? "Sua TV está pronta. Aproveite!" : "Conectado, mas não foi possível salvar o acesso.", !saved); loadCatalog();
                });
            } catch (Exception e) { runOnUiThread(() -> { connect.setEnabled(true); authCard.setVisibility(View.VISIBLE); if (!loggedIn) menu.setVisibility(View.GONE); setStatus(e instanceof IllegalStateException ? e.getMessage() : safeError(e), true); }); }
        });
    }

    /**
     * URLEncoder turns spaces into + and escapes reserved characters, so credentials with & or =
     * cannot split the query.
     */
    private String encoded(String v) throws Exception { return URLEncoder.encode(v, "UTF-8"); }
    /**
     * Builds server/player_api.php?username=…&password=…, adds &action= when an action is given,
     * then appends extra as-is, so extra must already start with & and be encoded.
     */
    private String endpoint(String action, String extra) throws Exception {
        StringBuilder url = new StringBuilder(server + "/player_api.php?username=" + encoded(username) + "&password=" + encoded(password));
        if (action != null) url.append("&action=").append(encoded(action));
        if (extra != null) url.append(extra); return url.toString();
    }
    /**
     * Allows 12 seconds to connect and 25 seconds per read; redirects are followed.
     */
    private String read(URL url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection(); c.setConnectTimeout(12000); c.setReadTimeout(25000);
        c.setInstanceFollowRedirects(true); c.setRequestProperty("User-Agent", "MoreiraTV-Android/1.0");
        // Any status outside 200–299 becomes an IOException carrying the code, so callers never
        // parse an error body.
        try { int code = c.getResponseCode(); if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            ByteArrayOutputStream out = new ByteArrayOutputStream(); try (InputStream in = c.getInputStream()) { byte[] buf = new byte[8192]; int n;
            // The size is checked before each write, so a body over 24 MiB (25,165,824 bytes)
            // fails instead of being held in memory.
            while ((n = in.read(buf)) != -1) { if (out.size() + n > 24 * 1024 * 1024) throw new IOException("Catálogo muito grande"); out.write(buf, 0, n); } }
            return out.toString("UTF-8");
        } finally { c.disconnect(); }
    }
    /**
     * Both helpers throw if the body is not JSON of the expected kind; each caller catches this on
     * the worker thread.
     */
    private JSONObject fetchObject(String action, String extra) throws Exception { return new JSONObject(read(new URL(endpoint(action, extra)))); }
    private JSONArray fetchArray(String action, String extra) throws Exception { return new JSONArray(read(new URL(endpoint(action, extra)))); }

    private void loadCatalog() {
        // The type is copied into current so the worker uses the type from when the load started,
        // even if a tab changes meanwhile.
        if (!loggedIn) return; String current = type; final int gen = ++generation; setStatus("Atualizando sua programação…", false);
        // Clearing the search field fires its TextWatcher and filter(); clearing the lists and
        // notifying the adapter empties the screen before the new data arrives.
        searchInput.setText(""); allItems.clear(); shownItems.clear(); shownNames.clear(); listAdapter.notifyDataSetChanged();
        // Each content type maps to its own category action and list action, e.g. "movie" uses
        // get_vod_categories and get_vod_streams.
        String catAction = current.equals("live") ? "get_live_categories" : (current.equals("movie") ? "get_vod_categories" : "get_series_categories");
        String listAction = current.equals("live") ? "get_live_streams" : (current.equals("movie") ? "get_vod_streams" : "get_series");
        // Categories are fetched before items; a failure in either skips the whole update and only
        // reports an error.
        worker.execute(() -> { try {
            JSONArray cats = fetchArray(catAction, null); JSONArray arr = fetchArray(listAction, null);
            List<String> nc = new ArrayList<>(); List<String> ni = new ArrayList<>(); nc.add("Todas as categorias"); ni.add("all");
            // Non-object entries are skipped; a missing name becomes "Sem nome" and a missing id
            // becomes an empty string.
            for (int i = 0; i < cats.length(); i++) { JSONObject c = cats.optJSONObject(i); if (c != null) { nc.add(c.optString("category_name", "Sem nome")); ni.add(c.optString("category_id", "")); } }
            List<JSONObject> items = new ArrayList<>(); for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null) items.add(o); }
            // Results apply only if no newer load has started; allItems is appended to here,
            // relying on the clear done in loadCatalog.
            runOnUiThread(() -> { if (gen != generation) return; categories.clear(); categories.addAll(nc); categoryIds.clear(); categoryIds.addAll(ni); allItems.addAll(items); updateCats(); filter(); setStatus("●  " + items.size() + " opções disponíveis", false); });
        } catch (Exception e) { runOnUiThread(() -> { if (gen == generation) setStatus("Falha ao carregar catálogo: " + safeError(e), true); }); } });
    }

    /**
     * Live and movie entries usually carry name or title and series entries series_name; "Sem
     * título" is the last fallback.
     */
    private String titleOf(JSONObject o) { return o.optString("name", o.optString("title", o.optString("series_name", "Sem título"))); }
    private void filter() {
        // An out-of-range spinner position, including -1 for no selection, falls back to "all".
        if (listAdapter == null) return; String q = searchInput.getText().toString().trim().toLowerCase(Locale.ROOT); int pos = categorySpinner.getSelectedItemPosition();
        String cat = (pos >= 0 && pos < categoryIds.size()) ? categoryIds.get(pos) : "all"; shownItems.clear(); shownNames.clear();
        // Search is case-insensitive through Locale.ROOT, and an empty query matches every name.
        for (JSONObject item : allItems) { if (!cat.equals("all") && !cat.equals(item.optString("category_id", ""))) continue;
            String name = titleOf(item); if (!name.toLowerCase(Locale.ROOT).contains(q)) continue;
            // At most 3000 matches are listed, so a large catalog with no filter shows only its
            // first 3000 items.
            shownItems.add(item); shownNames.add(name); if (shownItems.size() >= 3000) break; }
        listAdapter.notifyDataSetChanged();
    }

    private void play(JSONObject item, String kind) {
        // Episodes use the episode_id added in showSeries, falling back to id; live and movie
        // items need stream_id.
        String id = kind.equals("series") ? item.optString("episode_id", item.optString("id")) : item.optString("stream_id", "");
        if (id.isEmpty()) { setStatus("Item sem ID de stream.", true); return; }
        // Live streams always use m3u8; other kinds use container_extension, and both a missing
        // and an empty value become mp4.
        String ext = kind.equals("live") ? "m3u8" : item.optString("container_extension", "mp4"); if (ext.isEmpty()) ext = "mp4";
        // The player gets the server, credentials, kind, id and extension through intent extras.
        Intent it = new Intent(this, PlayerActivity.class); it.putExtra("server", server); it.putExtra("username", username); it.putExtra("password", password);
        it.putExtra("type", kind); it.putExtra("id", id); it.putExtra("ext", ext); it.putExtra("title", titleOf(item)); startActivity(it);
    }

    private void showSeries(JSONObject serie) {
        // Episodes are fetched by series_id; an item without one stops here without a request.
        String sid = serie.optString("series_id", ""); if (sid.isEmpty()) { setStatus("Série sem ID.", true); return; }
        setStatus("Carregando episódios…", false);
        worker.execute(() -> { try {
            // The response's episodes object is keyed by season, and each key holds an array of
            // episode objects.
            JSONObject info = fetchObject("get_series_info", "&series_id=" + encoded(sid)); JSONObject eps = info.optJSONObject("episodes"); if (eps == null) throw new IllegalStateException("Sem episódios");
            List<JSONObject> items = new ArrayList<>(); List<String> names = new ArrayList<>(); Iterator<String> seasons = eps.keys();
            while (seasons.hasNext()) { String s = seasons.next(); JSONArray arr = eps.optJSONArray(s); if (arr == null) continue;
                // Each episode gets episode_id and a display name such as "T1 • Ep 3 — Pilot",
                // where the episode number falls back to its 1-based position in the season array.
                for (int i = 0; i < arr.length(); i++) { JSONObject e = arr.optJSONObject(i); if (e == null) continue; e.put("episode_id", e.optString("id")); e.put("name", "T" + s + " • Ep " + e.optString("episode_num", String.valueOf(i + 1)) + " — " + e.optString("title", "Episódio")); items.add(e); names.add(e.optString("name")); } }
            // The dialog is skipped once the activity is finishing or destroyed, since it would
            // need a live window.
            runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; setStatus("Escolha um episódio", false); if (names.isEmpty()) { setStatus("Nenhum episódio disponível.", true); return; }
                // items and names are appended in step, so the tapped index w picks the matching
                // episode object.
                new AlertDialog.Builder(this).setTitle(titleOf(serie)).setItems(names.toArray(new String[0]), (d, w) -> play(items.get(w), "series")).setNegativeButton("Fechar", null).show(); });
        } catch (Exception e) { runOnUiThread(() -> setStatus("Não foi possível obter episódios: " + (e instanceof IllegalStateException ? e.getMessage() : safeError(e)), true)); } });
    }

    /**
     * On each return to the screen the update manager may continue an install it had started.
     */
    @Override protected void onResume() { super.onResume(); UpdateManager.resumePendingInstall(this); }
    /**
     * Raising generation makes any catalog result still in flight discard itself, and shutdownNow
     * interrupts the running task and drops queued ones.
     */
    @Override protected void onDestroy() { generation++; worker.shutdownNow(); super.onDestroy(); }
}
