/*
 * Builds and runs the main TV-style home screen: a navigation rail, a header and a content frame
 * whose contents navigateAllowed rebuilds for each section (start screen, catalogue grid or
 * channel list, settings, waiting panel). Every 30 seconds the poll runnable starts an access
 * check on its own thread; the result sets allowed and ready, which gate playback and decide when
 * the waiting panel replaces a section. Catalogue queries, guide caching and storage work run on
 * one worker executor and post back through the main-thread handler, where queryGeneration drops
 * stale results. Live channels first play in a small ExoPlayer preview loaded by reflection, then
 * full screen in ManagedPlayerActivity.
 */
package com.milerix.ultra.own;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ManagedHomeActivity extends Activity {
    /**
     * Every view update from the worker, the access thread and the network threads goes through
     * this main-looper handler; stopWork removes all of its pending callbacks at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so queued tasks run strictly one after another in submission order;
     * stopWork calls shutdownNow on it, so work submitted after closing is rejected.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The catalogue is obtained once in onCreate and shared by every query, guide lookup,
     * favourite toggle and import in this screen.
     */
    private StudioCatalog db;
    private SharedPreferences prefs;
    private LinearLayout root, rail, body, header;
    private EditText search;
    private TextView title, summary, status, clock, expiryText, previewName, previewEpg;
    private FrameLayout content;
    /**
     * compact is fixed in onCreate from a screen width under 700 dp; allowed mirrors the last
     * access response having status "ok"; ready becomes true once the selected playlist is usable,
     * and together with allowed it gates playback and real section content.
     */
    private boolean compact, allowed, ready;
    /**
     * These flags are volatile because the access thread and the worker write them while the main
     * thread reads them: busy keeps check from running twice, epgBusy does the same for
     * refreshGuides, closed stops posted callbacks, and previewRendered is set from the player
     * listener proxy.
     */
    private volatile boolean busy, epgBusy, closed, previewRendered;
    private Thread accessThread;
    /**
     * section is the current nav id; loaded is the URL that was last imported, so automatic checks
     * skip it; failedImportUrl pairs with importRetryAfter; adultSection holds the section id
     * whose adult folder is unlocked, or ""; orderFocus is an item id to reselect after the next
     * load.
     */
    private String section = "home", loaded = "", epgUrl = "", orderFocus = "", adultSection = "", failedImportUrl = "", startupError = "";
    private float uiScale = 1f;
    /**
     * listId 1 is the list that chooseList never offers to delete; importRetryAfter is an
     * elapsedRealtime deadline in ms; pausedAt feeds the long-pause check in onResume;
     * lastExitBack times the double Back press that exits.
     */
    private long listId = 1L, importRetryAfter, pausedAt, lastExitBack;
    private boolean focusResultsAfterLoad;
    /**
     * page is zero-based and total is the full match count of the last load; each page holds 100
     * items, so page p covers offsets p*100 to p*100+99.
     */
    private int page, total;
    private Button filterButton, previousPage, nextPage, childButton, startBack;
    private JSONObject account = new JSONObject();
    private FrameLayout previewFrame;
    private Object previewPlayer;
    private StudioPlaylist.Item previewItem;
    private AbsListView browser;
    private ListView folders;
    private final Map<String, Integer> folderCounts = new HashMap<>();
    private final ArrayList<String> folderNames = new ArrayList<>();
    private final ArrayList<Button> nav = new ArrayList<>();
    /**
     * Backs the Cards adapter; it is cleared and refilled only on the main thread inside the load
     * callback, so the adapter never sees a partly filled list.
     */
    private final ArrayList<StudioPlaylist.Item> entries = new ArrayList<>();
    /**
     * Maps an item id to up to three upcoming programmes stored by cacheGuide on the worker; card
     * reads it on the main thread when drawing live rows, so a channel shows no guide until its
     * entry exists.
     */
    private final Map<String, ArrayList<StudioCatalog.Programme>> guides = new ConcurrentHashMap<>();
    /**
     * These start with the classic colours and are overwritten by readSkin; ACCENT stays 0 until
     * readSkin runs, which is why onCreate calls it before building any view.
     */
    private int BG = 0xFF171232, PANEL = 0xAA352044, EDGE = 0xFF76546F, ACCENT, INK = 0xFFF5F7FD, MUTED = 0xFFE1D6E6;
    /**
     * Raised by every navigation and every load; a load callback compares the value it captured
     * with the current one and quietly drops its results when a newer request has started.
     */
    private int queryGeneration;

    /**
     * Converts dp to pixels using both the display density and uiScale, rounding by adding 0.5
     * before truncation. Example: 42 dp at density 2 and uiScale 0.78 gives 42*2*0.78 = 65.52,
     * plus 0.5, truncated to 66 px.
     */
    private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density * uiScale + 0.5f); }
    private TextView text(String value, int size, int colour) {
        // Text is shrunk to 91% on short screens, so every label made here follows the same scale
        // as the dp sizes.
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size * (uiScale < 1f ? 0.91f : 1f)); view.setTextColor(colour);
        view.setFontFeatureSettings("kern");
        return view;
    }
    private GradientDrawable shape(int colour, int radius) { GradientDrawable s = new GradientDrawable(); s.setColor(colour); s.setCornerRadius(dp(radius)); return s; }
    /**
     * A state list picks the first state that matches, so focused comes before pressed and
     * selected, and the empty state array must stay last as the fallback; moving it up would hide
     * every other state.
     */
    private Drawable focus(int base) {
        StateListDrawable s = new StateListDrawable();
        GradientDrawable focused = shape(StudioSkin.of(this).classic() ? 0x88593469 : StudioSkin.of(this).selected, 4);
        focused.setStroke(dp(2), ACCENT);
        s.addState(new int[]{android.R.attr.state_focused}, focused);
        s.addState(new int[]{android.R.attr.state_pressed}, shape(ACCENT, 12));
        s.addState(new int[]{android.R.attr.state_selected}, shape(StudioSkin.of(this).classic() ? 0x8869456B : StudioSkin.of(this).selected, 4));
        s.addState(new int[0], shape(base, 12)); return s;
    }
    /**
     * Each button gets a generated id because catalog wires D-pad navigation through
     * setNextFocus*Id, which needs real view ids.
     */
    private Button button(String value) {
        Button b = new Button(this);
        b.setId(View.generateViewId());
        if (Build.VERSION.SDK_INT >= 26) b.setDefaultFocusHighlightEnabled(false);
        b.setText(value);
        b.setAllCaps(false);
        b.setTextColor(INK); b.setTextSize(uiScale < 1f ? 11f : 12f); b.setMinHeight(0); b.setMinimumHeight(0);
        b.setPadding(dp(15), dp(8), dp(15), dp(8)); b.setBackground(focus(PANEL));
        // The default margins leave 8 dp to the right and 6 dp below, which spaces buttons laid
        // out in rows and columns alike; callers that pass new layout params drop these margins.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, dp(42)); p.setMargins(0, 0, dp(8), dp(6)); b.setLayoutParams(p); return b;
    }
    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setGravity(Gravity.CENTER_VERTICAL); return l; }

    /**
     * The order here matters: colours and uiScale must be known before any dp or text call, the
     * views must exist before navigate runs, and the poll posted last starts the first access
     * check.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // readSkin sets ACCENT and the other colours used by every view built below.
        readSkin();
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        // Screens under 580 dp tall use the 0.78 scale; it must be set before the first dp call
        // because every size below depends on it.
        uiScale = getResources().getConfiguration().screenHeightDp < 580 ? 0.78f : 1f;
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Starts a non-forced storage trim on the worker before anything else is queued on it.
        worker.execute(() -> StudioStorage.trim(this, false));
        db = StudioCatalog.get(this); prefs = getSharedPreferences("studio", MODE_PRIVATE);
        // A one-time migration: while source_order_revision is below 1, the saved sort and group
        // for live, movies and series are removed, then the revision is stored as 1; commit is
        // synchronous, so the filter reads below already see the cleaned preferences.
        if (prefs.getInt("source_order_revision", 0) < 1) {
            SharedPreferences.Editor migration = prefs.edit().putInt("source_order_revision", 1);
            for (String kind : new String[]{"live", "movies", "series"}) {
                migration.remove(kind + "_sort").remove(kind + "_group");
            }
            migration.commit();
        }
        compact = getResources().getConfiguration().screenWidthDp < 700;
        root = row(); root.setBackground(StudioStartScreen.backdrop(this)); root.setGravity(Gravity.TOP);
        rail = column(); rail.setPadding(dp(compact ? 5 : 16), dp(24), dp(compact ? 5 : 12), dp(18));
        // The rail is 68 dp wide in compact mode and 176 dp otherwise; compact mode also hides the
        // app name and uses short labels for the nav buttons.
        rail.setBackgroundColor(StudioSkin.of(this).classic() ? 0xFF101827 : StudioSkin.of(this).rail); root.addView(rail, new LinearLayout.LayoutParams(dp(compact ? 68 : 176), -1));
        ImageView logo = new ImageView(this); logo.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        LinearLayout.LayoutParams logoLayout = new LinearLayout.LayoutParams(dp(compact ? 36 : 49), dp(compact ? 36 : 49));
        logoLayout.setMargins(dp(8), 0, 0, dp(8)); rail.addView(logo, logoLayout);
        TextView name = text(getApplicationInfo().loadLabel(getPackageManager()).toString(), compact ? 13 : 17, INK); name.setTypeface(null, Typeface.BOLD);
        name.setPadding(dp(8), 0, 0, dp(24)); rail.addView(name); if (compact) name.setVisibility(View.GONE);
        // ids and labels are parallel arrays, and catalog looks nav buttons up by position (1
        // live, 2 movies, 3 series) for left focus, so changing this order changes where D-pad
        // left goes.
        String[] ids = {"home", "live", "movies", "series", "lists", "search", "settings"};
        String[] labels = {"⌂  Start", "◉  Live-TV", "▣  Filme", "▤  Serien", "♡  Meine Listen", "⌕  Suche", "⚙  Einstellungen"};
        LinearLayout navGroup = column();
        ScrollView navScroller = new ScrollView(this); navScroller.setVerticalScrollBarEnabled(false);
        navScroller.setFocusable(false); navScroller.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        navScroller.addView(navGroup); rail.addView(navScroller, new LinearLayout.LayoutParams(-1, 0, 1f));
        for (int i = 0; i < ids.length; i++) {
            final String id = ids[i]; Button item = button(compact ? new String[]{"Start", "Live", "Filme", "Serien", "Listen", "Suche", "Menü"}[i] : labels[i]);
            item.setTextSize(compact ? 10f : (uiScale < 1f ? 11f : 13f)); item.setSingleLine(true); item.setEllipsize(TextUtils.TruncateAt.END);
            // The tag holds the section id; navigateAllowed compares it with the new section to
            // mark exactly one nav button as selected.
            item.setPadding(dp(compact ? 3 : 10), dp(6), dp(compact ? 3 : 8), dp(6)); item.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL); item.setTag(id);
            item.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(42))); navGroup.addView(item); nav.add(item); item.setOnClickListener(v -> navigate(id));
        }
        Button accessButton = button(compact ? "Zugang" : "Mein Zugang  ↗"); accessButton.setTextSize(compact ? 9f : 11f);
        accessButton.setPadding(dp(3), 0, dp(3), 0); accessButton.setOnClickListener(v -> profile()); rail.addView(accessButton);
        childButton = button(""); childButton.setTextSize(compact ? 8f : 11f); childButton.setPadding(dp(2), 0, dp(2), 0);
        // refreshChild runs only after childButton is assigned, because it returns early while the
        // field is still null.
        childButton.setOnClickListener(v -> toggleChild()); rail.addView(childButton, new LinearLayout.LayoutParams(-1, dp(40))); refreshChild();
        TextView version = text(compact ? "5.7.0" : "STUDIO  /  5.7.0", compact ? 7 : 9, MUTED); version.setPadding(dp(8), dp(5), 0, 0); rail.addView(version);
        body = column(); body.setPadding(dp(compact ? 12 : 28), dp(22), dp(compact ? 12 : 28), dp(12));
        root.addView(body, new LinearLayout.LayoutParams(0, -1, 1f));
        header = row(); startBack = button("‹ Start"); startBack.setOnClickListener(v -> navigate("home")); header.addView(startBack);
        TextView slogan = text("DEIN FERNSEHEN. DEIN MOMENT.", 9, ACCENT); slogan.setLetterSpacing(.15f); header.addView(slogan, new LinearLayout.LayoutParams(0, -2, 1));
        if (compact) slogan.setVisibility(View.GONE);
        // refreshExpiry runs before content exists; its own null check keeps it from touching the
        // start screen at this point.
        LinearLayout top = column(); top.setGravity(Gravity.RIGHT); clock = text("", 10, MUTED); top.addView(clock); expiryText = text("", 9, MUTED); top.addView(expiryText); header.addView(top); refreshExpiry(); body.addView(header);
        title = text("Entdecken", compact ? 25 : 32, INK); title.setTypeface(null, Typeface.BOLD); title.setPadding(0, dp(12), 0, dp(3)); body.addView(title);
        summary = text("Live dabei. In Geschichten eintauchen.", 11, MUTED); summary.setPadding(0, 0, 0, dp(12)); body.addView(summary);
        content = new FrameLayout(this); body.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        status = text("Dein Zugang wird geprüft …", 10, MUTED); status.setPadding(0, dp(8), 0, 0); body.addView(status);
        setContentView(root);
        // The insets controller is set up in a post, so it runs after setContentView has attached
        // the decor to the window.
        root.post(() -> {
            if (Build.VERSION.SDK_INT >= 30) {
                getWindow().setDecorFitsSystemWindows(false);
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.systemBars());
                    controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }
        });
        StudioUpdates.check(this, false);
        // The start screen is built before focusHome looks for its live tile, and the poll is
        // posted rather than run directly, so the first access check starts after onCreate
        // returns.
        navigate("home"); focusHome(); handler.post(poll);
    }
    /**
     * Settings in child mode first asks for the PIN and continues only through the callback; every
     * other section goes straight to navigateAllowed.
     */
    private void navigate(String value) {
        if (closed) return;
        if (value.equals("settings") && StudioParental.child(this)) {
            StudioParental.askPin(this, "Einstellungen entsperren", () -> navigateAllowed(value));
            return;
        }
        navigateAllowed(value);
    }
    /**
     * Rebuilds the whole screen for a section: it clears the adult unlock, stops the preview,
     * raises queryGeneration so pending loads are dropped, sets chrome and texts, and then picks
     * the content builder.
     */
    private void navigateAllowed(String value) {
        if (closed) return;
        adultSection = "";
        // Live uses a 22 sp title; other sections use 25 or 32 sp scaled like text(); pageChrome,
        // called below, then sets 16 sp for live, movies and series.
        refreshChild(); refreshExpiry(); title.setTextSize(value.equals("live") ? 22f : (compact ? 25 : 32) * (uiScale < 1f ? 0.91f : 1f));
        summary.setVisibility(value.equals("live") ? View.GONE : View.VISIBLE); releasePreview();
        // previewItem is kept only when the target is live, so onResume can restart that preview
        // after a pause.
        if (!value.equals("live")) previewItem = null; section = value;
        pageChrome(value);
        queryGeneration++;
        for (Button item : nav) item.setSelected(value.equals(item.getTag()));
        title.setText(value.equals("home") ? "Dein Abend beginnt hier." : value.equals("live") ? "Live. Jetzt. Für dich." : value.equals("movies") ? "Großes Kino." : value.equals("series") ? "Noch eine Folge." : value.equals("lists") ? "Alles, was du liebst." : value.equals("search") ? "Was möchtest du sehen?" : "So, wie du es magst.");
        summary.setText(value.equals("home") ? "Dein persönlicher Platz für Live-TV, Filme und Serien." : value.equals("live") ? "Programm entdecken · Einmal OK: Vorschau · Nochmals OK: Vollbild" : value.equals("settings") ? "Pakete, Bibliothek und Zugang an einem Ort." : "Aus deiner Bibliothek · OK: Details · OK halten: Zu einer Liste hinzufügen");
        // Until ready, every section except settings shows the waiting panel, and home still shows
        // the start screen when access is allowed; once ready, home, discover and settings have
        // their own builders and every other id goes to catalog.
        if (!ready && !value.equals("settings") && !(value.equals("home") && allowed)) waiting(); else if (value.equals("home")) home(); else if (value.equals("discover")) discoverHome(); else if (value.equals("settings")) settings(); else catalog(true);
    }
    /**
     * Shows the current child-mode state; the selected state gives the button its highlighted
     * background from focus().
     */
    private void refreshChild() {
        if (childButton == null) return;
        boolean enabled = StudioParental.child(this);
        childButton.setText(enabled ? "✓ Kindermodus AN" : "♧ Kindermodus AUS");
        childButton.setSelected(enabled);
    }
    /**
     * Turning child mode off needs the PIN while turning it on does not; either way the change
     * clears parental permits, stops the preview and the player, and returns to home so no
     * unlocked content stays on screen.
     */
    private void toggleChild() {
        Runnable change = () -> {
            boolean next = !StudioParental.child(this);
            getSharedPreferences("parental", MODE_PRIVATE).edit().putBoolean("child", next).apply();
            StudioParental.clearPermits(); releasePreview(); previewItem = null; ManagedPlayerActivity.stopCurrent(); navigateAllowed("home");
        };
        if (StudioParental.child(this)) StudioParental.askPin(this, "Kindermodus ausschalten", change); else change.run();
    }
    /**
     * Shows the playlist expiry in the header. It is labelled as a user's own list when a selected
     * URL exists and differs from assigned_url, otherwise m3u_expires, which is in seconds and
     * multiplied by 1000, is formatted as a date; zero falls back to the provider status text.
     */
    private void refreshExpiry() {
        if (expiryText == null) return;
        boolean manual = !ManagedAccess.selectedUrl(this).isEmpty() && !ManagedAccess.selectedUrl(this).equals(ManagedAccess.prefs(this).getString("assigned_url", ""));
        long expiry = account.optLong("m3u_expires");
        String value = manual ? "Eigene Liste · Datum nicht gemeldet" : expiry > 0 ? new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date(expiry * 1000L))
                : account.optString("m3u_provider_status").equals("unlimited") ? "Unbefristet" : "Nicht gemeldet";
        expiryText.setText("M3U gültig bis: " + value);
        // When the start screen is showing it gets the same expiry text, so both places stay the
        // same.
        if (content != null && content.getChildCount() > 0 && content.getChildAt(0) instanceof StudioStartScreen)
            ((StudioStartScreen) content.getChildAt(0)).updateExpiry(expiryText.getText().toString());
    }
    /**
     * Replaces the content with the access panel shown while the app is not allowed or not ready,
     * with buttons to retry, load an own playlist, clean storage, view the account and check
     * updates.
     */
    private void waiting() {
        content.removeAllViews(); status.setVisibility(View.VISIBLE); ScrollView scroll = new ScrollView(this); LinearLayout panel = column(); panel.setPadding(dp(28), dp(24), dp(28), dp(24)); panel.setBackground(shape(PANEL, 18));
        // The message comes first from startupError; without one, an allowed account shows either
        // an import-in-progress note or a request to assign or enter a playlist, and a blocked
        // account shows the server message.
        panel.addView(text("Dein Zugang", 21, INK)); TextView state = text(startupError.isEmpty() ? allowed ? (ManagedAccess.selectedUrl(this).isEmpty() ? (ManagedAccess.allowCustom(this) ? "Freigeschaltet. Bitte deine M3U über Playlist wechseln eingeben." : "Freigeschaltet. Deine Verwaltung muss noch eine M3U zuweisen.") : "Deine Senderliste wird eingelesen. Bei großen Listen kann das etwas dauern.") : account.optString("message", "Die App meldet sich bei deiner Verwaltung an. Bitte auf die Freigabe warten.") : startupError, 14, MUTED);
        state.setPadding(0, dp(14), 0, dp(18)); panel.addView(state); panel.addView(text(ManagedAccess.identityLabel(this), 18, INK));
        // Retry is refused with a toast while busy; otherwise it clears startupError and runs a
        // manual check, which forces a fresh import.
        Button retry = button("Erneut prüfen / Liste laden"); retry.setOnClickListener(v -> { if (busy) Toast.makeText(this, "Die Liste wird bereits geladen.", Toast.LENGTH_SHORT).show(); else { startupError = ""; check(true); } }); panel.addView(retry);
        if (ManagedAccess.allowCustom(this)) { Button customButton = button("Eigene M3U eingeben"); customButton.setOnClickListener(v -> custom()); panel.addView(customButton); }
        Button storageButton = button("Speicher freigeben"); storageButton.setOnClickListener(v -> storage()); panel.addView(storageButton);
        Button accountButton = button("Zugang & Ablaufdaten anzeigen"); accountButton.setOnClickListener(v -> profile()); panel.addView(accountButton);
        Button updateButton = button("App-Updates prüfen"); updateButton.setOnClickListener(v -> StudioUpdates.check(this, true)); panel.addView(updateButton);
        scroll.addView(panel); content.addView(scroll, new FrameLayout.LayoutParams(-1, -1)); retry.requestFocus();
    }
    private void readSkin() {
        // The classic skin keeps fixed colours and every other skin reads them from StudioSkin
        // fields; only the classic accent changes with substrings of the package name.
        StudioSkin skin = StudioSkin.of(this); BG = skin.classic() ? 0xFF171232 : skin.base; PANEL = skin.classic() ? 0xAA352044 : skin.panel;
        EDGE = skin.classic() ? 0xFF76546F : skin.edge; MUTED = skin.classic() ? 0xFFE1D6E6 : skin.muted;
        ACCENT = skin.classic() ? (getPackageName().contains("bob") ? 0xFF4E9DFF : getPackageName().contains("toro") ? 0xFFEF586F : 0xFFFF4059) : skin.accent;
    }
    /**
     * Walks the view tree after a skin change. Buttons get a new focus background built with the
     * new PANEL and ACCENT, and text whose current colour equals the old accent or muted colour is
     * switched to the new one; since Button extends TextView, a button passes both steps.
     */
    private void recolour(View view, int oldAccent, int oldMuted) {
        if (view instanceof Button) ((Button) view).setBackground(focus(PANEL));
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            if (t.getCurrentTextColor() == oldAccent) t.setTextColor(ACCENT);
            else if (t.getCurrentTextColor() == oldMuted) t.setTextColor(MUTED);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) recolour(group.getChildAt(i), oldAccent, oldMuted);
        }
    }
    /**
     * The old accent and muted colours must be read before readSkin overwrites them, because
     * recolour matches text against them; the current section is then rebuilt with the new
     * colours.
     */
    private void applySkin() {
        int oldAccent = ACCENT, oldMuted = MUTED; readSkin(); getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        root.setBackground(StudioStartScreen.backdrop(this));
        rail.setBackgroundColor(StudioSkin.of(this).classic() ? 0xFF101827 : StudioSkin.of(this).rail); recolour(root, oldAccent, oldMuted); navigateAllowed(section);
        // navigateAllowed rebuilt settings, so the skin button is found again by the tag that
        // setting gives it and focused, keeping the D-pad position after the change.
        View selected = content.findViewWithTag("setting_Skin auswählen"); if (selected != null) selected.requestFocus();
    }
    /**
     * When saving fails, the dialog stays open with a toast and applySkin does not run, so the
     * current skin stays on screen.
     */
    private void skinPicker() {
        new AlertDialog.Builder(this).setTitle("Skin auswählen")
            .setSingleChoiceItems(StudioSkin.NAMES, StudioSkin.index(this), (dialog, which) -> {
                if (!StudioSkin.save(this, StudioSkin.IDS[which])) { Toast.makeText(this, "Der Skin konnte nicht gespeichert werden. Bitte freien Speicher prüfen.", Toast.LENGTH_LONG).show(); return; }
                dialog.dismiss(); applySkin();
            }).setNegativeButton("Abbrechen", null).show();
    }
    /**
     * The forced trim runs on the worker; the freed byte count is shown as whole megabytes by
     * integer division, so 5,000,000 bytes shows as 4 MB.
     */
    private void storage() {
        new AlertDialog.Builder(this).setTitle("Speicher verwalten")
            .setMessage(StudioStorage.summary(this) + "\n\nBereinigt werden Bildcaches, bereits installierte Update-Dateien und abgebrochene alte Downloads. Freischaltung, PIN, Favoriten und Listen bleiben erhalten.")
            .setPositiveButton("Cache bereinigen", (dialog, which) -> worker.execute(() -> {
                long freed = StudioStorage.trim(this, true); StudioImages.clearMemory();
                handler.post(() -> new AlertDialog.Builder(this).setTitle("Cache bereinigt").setMessage((freed / 1048576L) + " MB freigegeben.\n\n" + StudioStorage.summary(this)).setPositiveButton("OK", null).show());
            }))
            .setNeutralButton("Gerätespeicher", (dialog, which) -> {
                // Some devices have no activity for this settings action; startActivity then
                // throws and a toast tells the user to open storage by hand.
                try { startActivity(new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS)); }
                catch (Exception ignored) { Toast.makeText(this, "Bitte den Speicher in den Geräteeinstellungen öffnen.", Toast.LENGTH_LONG).show(); }
            }).setNegativeButton("Schließen", null).show();
    }

    /**
     * Home shows the start screen full size with rail, header, title and summary hidden and no
     * padding; live, movies and series hide the rail, title and summary with tight padding; other
     * sections show everything. The status line is hidden on home only once ready.
     */
    private void pageChrome(String value) {
        boolean home = value.equals("home");
        boolean immersive = value.equals("live") || value.equals("movies") || value.equals("series");
        rail.setVisibility(home || immersive ? View.GONE : View.VISIBLE);
        header.setVisibility(home ? View.GONE : View.VISIBLE);
        title.setVisibility(home || immersive ? View.GONE : View.VISIBLE);
        summary.setVisibility(home || immersive ? View.GONE : View.VISIBLE);
        status.setVisibility(home && ready ? View.GONE : View.VISIBLE);
        body.setPadding(dp(home ? 0 : immersive ? 10 : 28), dp(home ? 0 : immersive ? 6 : 22),
            dp(home ? 0 : immersive ? 10 : 28), dp(home ? 0 : 8));
        startBack.setVisibility(home ? View.GONE : View.VISIBLE);
        // This 16 sp overrides the size navigateAllowed set just before calling this method.
        if (immersive) title.setTextSize(16f);
    }
    /**
     * Puts focus on the view tagged tile_live if the start screen provides one; if nothing has
     * that tag, focus stays where it was.
     */
    private void focusHome() {
        View first = content.findViewWithTag("tile_live"); if (first != null) first.requestFocus();
    }
    /**
     * Builds the start screen and maps its keys: account, reload, playlist, history and child get
     * their own actions, and any other key is treated as a section id for navigate.
     */
    private void home() { content.removeAllViews(); StudioStartScreen start = new StudioStartScreen(this, StudioParental.child(this), expiryText.getText().toString(), key -> {
        if (key.equals("account")) profile();
        else if (key.equals("reload")) check(true);
        else if (key.equals("playlist")) {
            // Without permission for an own list, the playlist key only explains that the list is
            // assigned centrally.
            if (ManagedAccess.allowCustom(this)) custom();
            else new AlertDialog.Builder(this).setTitle("Deine Playlist").setMessage("Die Senderliste wird zentral von deiner Verwaltung zugewiesen. Eine eigene Liste muss zuerst freigegeben werden.").setPositiveButton("OK", null).show();
        } else if (key.equals("history")) StudioHistory.show(this, db, () -> {});
        else if (key.equals("child")) toggleChild();
        else navigate(key);
    }); content.addView(start, new FrameLayout.LayoutParams(-1, -1)); }
    /**
     * Builds the discover page: the hero and buttons appear at once, while counts, recent items
     * and guide highlights are read on the worker and added later.
     */
    private void discoverHome() {
        content.removeAllViews(); ScrollView scroll = new ScrollView(this); LinearLayout page = column(); scroll.addView(page); content.addView(scroll);
        LinearLayout hero = column(); hero.setPadding(dp(24), dp(20), dp(24), dp(20));
        GradientDrawable heroBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF26364D,0xFF141D2E,0xFF121B2C}); heroBg.setCornerRadius(dp(18));
        hero.setBackground(heroBg); page.addView(hero);
        TextView wave = text("JETZT IST DEINE ZEIT", 9, ACCENT); wave.setLetterSpacing(.18f); hero.addView(wave);
        TextView heading = text("Ein Klick. Mittendrin.", compact ? 25 : 34, INK); heading.setTypeface(null, Typeface.BOLD); heading.setPadding(0, dp(8), 0, dp(8)); hero.addView(heading);
        hero.addView(text("Deine Sender. Deine Geschichten. Deine Sammlungen.", 12, MUTED));
        LinearLayout actions = row(); if (compact) actions.setOrientation(LinearLayout.VERTICAL); actions.setPadding(0, dp(18), 0, 0);
        for (String section : new String[]{"live", "movies", "series"}) {
            Button open = button(section.equals("live") ? "▶  Live ansehen" : section.equals("movies") ? "Filme entdecken" : "Serien entdecken"); open.setOnClickListener(v -> { if (section.equals("live")) navigate(section); else discovery(section); }); actions.addView(open);
        }
        hero.addView(actions);
        LinearLayout stats = row(); stats.setPadding(0, dp(12), 0, dp(12)); page.addView(stats);
        worker.execute(() -> {
            int[] counts = new int[3];
            String[] kinds = {"live", "movies", "series"};
            // Each count uses a fresh Filter with only kind set, so it counts the whole kind and
            // ignores the saved group and other filters.
            for (int i = 0; i < counts.length; i++) { StudioCatalog.Filter f = new StudioCatalog.Filter(); f.kind = kinds[i]; counts[i] = db.count(f); }
            ArrayList<StudioPlaylist.Item> recentLive = db.recent(true, 8);
            ArrayList<StudioPlaylist.Item> recentVod = db.recent(false, 8);
            StudioCatalog.Filter allGuide = new StudioCatalog.Filter();
            // An empty filter returns the first six items of any kind; their guides are cached
            // here so the shelf cards can show programme data when drawn.
            ArrayList<StudioPlaylist.Item> guideHighlights = db.query(allGuide, 6, 0);
            for (StudioPlaylist.Item item : guideHighlights) cacheGuide(item);
            handler.post(() -> {
                // The results are dropped if the user left discover or the activity closed while
                // the worker ran.
                if (!section.equals("discover") || closed) return;
                for (int i = 0; i < 3; i++) {
                    final String open = kinds[i];
                    LinearLayout box = column(); box.setPadding(dp(14), dp(12), dp(14), dp(12));
                    box.setBackground(focus(PANEL)); box.setFocusable(true); box.setOnClickListener(v -> navigate(open));
                    TextView number = text(String.format(Locale.GERMANY, "%,d", counts[i]), 23, INK); number.setTypeface(null, Typeface.BOLD); box.addView(number);
                    box.addView(text(i == 0 ? "Live-Sender" : i == 1 ? "Filme" : "Serienfolgen", 10, MUTED));
                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -2, 1); layout.setMargins(0, 0, dp(10), 0); stats.addView(box, layout);
                }
                if (!recentLive.isEmpty()) shelf(page, "Weiterschauen", recentLive);
                if (!recentVod.isEmpty()) shelf(page, "Zuletzt entdeckt", recentVod);
                if (!recentVod.isEmpty() || !recentLive.isEmpty()) page.addView(historyButton());
                if (!guideHighlights.isEmpty()) shelf(page, "Jetzt im Fernsehen", guideHighlights);
            });
        });
    }
    /**
     * Child mode blocks these external previews completely. Otherwise a dialog opens at once with
     * a status label and fills itself when the worker has loaded the discovery JSON.
     */
    private void discovery(String kind) {
        if (StudioParental.child(this)) {
            new AlertDialog.Builder(this).setTitle("Kindermodus aktiv")
                .setMessage("Externe Vorschauen ohne bestätigte Altersfreigabe sind verborgen. Deine freigegebenen Inhalte findest du links unter Filme und Serien.")
                .setPositiveButton("Schließen", null).show(); return;
        }
        ScrollView scroll = new ScrollView(this); LinearLayout page = column(); page.setPadding(dp(16), dp(8), dp(16), dp(8)); scroll.addView(page);
        // This local status is the dialog's own label, not the activity's status field; the catch
        // below writes its error text here.
        TextView status = text("Vorschau · Ein Klick sucht den Titel in deiner eigenen Bibliothek. Verfügbarkeit hängt von deiner Liste ab.", 12, MUTED); page.addView(status);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(kind.equals("movies") ? "Neu bei Netflix · Filme" : "Neu bei Netflix · Serien").setView(scroll).setNegativeButton("Zurück", null).create(); dialog.show();
        worker.execute(() -> {
            try {
                JSONObject discovery = StudioDiscovery.load(this); JSONArray array = discovery.getJSONArray("items");
                ArrayList<JSONObject> entries = new ArrayList<>(); ArrayList<String> queries = new ArrayList<>();
                // Only entries whose kind matches ("movie" for movies, "series" otherwise) are
                // kept, and the matching library query is computed on the worker because ownQuery
                // reads the catalogue.
                for (int i = 0; i < array.length(); i++) { JSONObject item = array.getJSONObject(i); if (!item.optString("kind").equals(kind.equals("movies") ? "movie" : "series")) continue; entries.add(item); queries.add(StudioDiscovery.ownQuery(db, item)); }
                handler.post(() -> {
                    if (closed || !dialog.isShowing()) return;
                    for (int i = 0; i < entries.size(); i++) {
                        JSONObject item = entries.get(i); String query = queries.get(i); LinearLayout row = row();
                        ImageView poster = new ImageView(this); poster.setScaleType(ImageView.ScaleType.FIT_CENTER); row.addView(poster, new LinearLayout.LayoutParams(dp(72), dp(100))); StudioImages.load(poster, item.optString("image"));
                        Button find = button(item.optString("title") + "  ·  " + item.optString("released") + "  → In meiner Liste suchen"); find.setSingleLine(false);
                        // navigate runs first so catalog creates a fresh search field; setting the
                        // text then fires that field's watcher, which loads the results after 250
                        // ms.
                        find.setOnClickListener(v -> { dialog.dismiss(); navigate("search"); search.setText(query); });
                        row.addView(find, new LinearLayout.LayoutParams(0, dp(90), 1)); page.addView(row);
                    }
                    page.addView(text("Quelle: Netflix Media Center · Stand " + date(discovery.optLong("updated_at"), "unbekannt"), 10, MUTED));
                });
            } catch (Exception error) { handler.post(() -> status.setText("Vorschauen momentan nicht verfügbar. Bitte später erneut versuchen. Deine eigene Bibliothek bleibt über die linke Leiste erreichbar.")); }
        });
    }
    /**
     * Adds a bold heading and a horizontal strip of 205 × 136 dp cards; a click opens the item and
     * a long click opens the list menu.
     */
    private void shelf(LinearLayout page, String label, ArrayList<StudioPlaylist.Item> entries) {
        TextView heading = text(label, 16, INK); heading.setTypeface(null, Typeface.BOLD); heading.setPadding(0, dp(12), 0, dp(10)); page.addView(heading);
        HorizontalScrollView scroll = new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = row(); scroll.addView(strip); page.addView(scroll);
        for (StudioPlaylist.Item item : entries) {
            View tile = card(item, true); LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(205), dp(136)); layout.setMargins(0,0,dp(12),0); strip.addView(tile, layout);
            tile.setOnClickListener(v -> open(item)); tile.setOnLongClickListener(v -> { favorite(item); return true; });
        }
    }
    /**
     * Builds the query filter for the current section: lists and search drop the kind, lists adds
     * listId, search text comes from the field, movies and series read all saved filters and live
     * reads only its saved group.
     */
    private StudioCatalog.Filter filter() {
        StudioCatalog.Filter f = new StudioCatalog.Filter(); f.kind = section.equals("lists") || section.equals("search") ? "" : section;
        f.list = section.equals("lists") ? listId : 0L; f.query = search == null ? "" : search.getText().toString().trim();
        if ((section.equals("movies") || section.equals("series"))) { f.group = adultSection.equals(section) ? StudioCatalog.ADULT_FOLDER : prefs.getString(section + "_group", ""); f.language = prefs.getString(section + "_lang", ""); f.quality = prefs.getString(section + "_quality", ""); f.year = prefs.getInt(section + "_year", 0); f.minRating = prefs.getInt(section + "_rating", 0); f.sort = prefs.getString(section + "_sort", "default"); }
        else if (section.equals("live")) f.group = adultSection.equals(section) ? StudioCatalog.ADULT_FOLDER : prefs.getString("live_group", "");
        // The adult group survives only while adultSection equals the current section, so a saved
        // "Adult / XXX" preference on its own never opens that folder.
        if (f.group.equals(StudioCatalog.ADULT_FOLDER) && !adultSection.equals(section)) f.group = "";
        return f;
    }
    /**
     * Rebuilds the browse page for the current section: search row, optional favourite-folder
     * strip, optional folder sidebar, result list or grid, the live preview and a pager, and then
     * runs the first load.
     */
    private void catalog(boolean resetFolder) {
        content.removeAllViews(); LinearLayout page = column(); content.addView(page);
        LinearLayout top = row(); search = new EditText(this); search.setId(View.generateViewId()); search.setSingleLine(); search.setTextSize(12); search.setTextColor(INK); search.setHintTextColor(MUTED); search.setHint(section.equals("search") ? "Sender, Film oder Serie suchen …" : "In diesem Bereich suchen …");
        search.setBackground(focus(PANEL)); search.setPadding(dp(14), 0, dp(12), 0); top.addView(search, new LinearLayout.LayoutParams(0, dp(42), 1));
        filterButton = button(section.equals("lists") ? "Listen ▾" : section.equals("live") ? "Senderpakete ▾" : "Filter & Sortierung ▾"); LinearLayout.LayoutParams fb=new LinearLayout.LayoutParams(-2,dp(42));fb.setMargins(dp(10),0,0,0);
        if(compact){fb.width=dp(90);filterButton.setTextSize(10f);filterButton.setPadding(dp(5),0,dp(5),0);} top.addView(filterButton, fb);
        // The one button opens a different dialog per section: list chooser, channel package
        // chooser, or filter menu; the last two reload page 0 when a choice is made.
        filterButton.setOnClickListener(v -> { if (section.equals("lists")) chooseList(); else if (section.equals("live")) chooseGroup("live", () -> load(0)); else filters(section, () -> load(0)); });
        if(section.equals("search")) filterButton.setVisibility(View.GONE); page.addView(top);
        if(section.equals("lists")) page.addView(favoriteFolderStrip());
        TextView columns = text(section.equals("live") ? "SENDER                              JETZT  /  DANACH" : "Deine Auswahl wird automatisch gespeichert.", 9, MUTED); columns.setPadding(dp(5), dp(12), 0, dp(8)); if(!section.equals("live") && !section.equals("movies") && !section.equals("series")) page.addView(columns);
        // Live uses a one-column ListView of rows; everything else uses a GridView with 2 columns
        // in compact mode and 4 otherwise, which Cards assumes when sizing tiles.
        browser = section.equals("live") ? new ListView(this) : new GridView(this);
        if(browser instanceof ListView){ListView list=(ListView)browser;list.setDividerHeight(dp(4));list.setSelector(shape(0xAA69456B,12));}
        else{GridView grid=(GridView)browser;grid.setNumColumns(compact?2:4);grid.setHorizontalSpacing(dp(12));grid.setVerticalSpacing(dp(12));grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);grid.setSelector(shape(0xAA69456B,12));}
        browser.setId(View.generateViewId());
        browser.setNextFocusUpId(search.getId());
        LinearLayout browsingRow = row(); browsingRow.setGravity(Gravity.TOP);
        page.addView(browsingRow, new LinearLayout.LayoutParams(-1, 0, 1));
        // The folder sidebar appears only on screens at least 760 dp wide and never for lists or
        // search; it takes 28% of the pixel width.
        if (!section.equals("lists") && !section.equals("search") && getResources().getConfiguration().screenWidthDp >= 760) {
            LinearLayout sidebar = column(); sidebar.setPadding(0, 0, dp(10), 0);
            TextView heading = text("▤ ORDNER", 10, ACCENT); heading.setPadding(dp(8), dp(6), 0, dp(10)); sidebar.addView(heading);
            folders = new ListView(this); folders.setId(View.generateViewId()); folders.setDividerHeight(dp(4));
            folders.setSelector(shape(0xFF26384F, 10)); folders.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            sidebar.addView(folders, new LinearLayout.LayoutParams(-1, 0, 1));
            browsingRow.addView(sidebar, new LinearLayout.LayoutParams((int)(getResources().getDisplayMetrics().widthPixels * .28f), -1));
            fillFolders();
        } else {
            folders = null;
        }
        browsingRow.addView(browser, new LinearLayout.LayoutParams(0, -1, 1));
        // In compact mode the preview goes into the page at index 1, right under the search row
        // and 270 dp tall; otherwise it is a right column of 34% of the width on wide screens or
        // 200 dp.
        if (section.equals("live")) {
            LinearLayout preview = previewPane();
            int previewWidth = getResources().getConfiguration().screenWidthDp >= 760
                ? (int) (getResources().getDisplayMetrics().widthPixels * 0.34f)
                : dp(200);
            LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(previewWidth, -1);
            previewParams.setMargins(dp(12), 0, 0, 0);
            if (compact) page.addView(preview, 1, new LinearLayout.LayoutParams(-1, dp(270)));
            else browsingRow.addView(preview, previewParams);
        }
        browser.setAdapter(new Cards());
        browser.setOnItemClickListener((parent, view, index, id) -> { if(index < entries.size()) open(entries.get(index)); });
        browser.setOnItemLongClickListener((parent, view, index, id) -> { if(index < entries.size()) itemActions(entries.get(index)); return true; });
        // Left from the results goes to the folder list when there is one, else to nav button 1, 2
        // or 3 for live, movies and other sections.
        browser.setNextFocusLeftId(folders != null ? folders.getId() : nav.get(section.equals("live") ? 1 : section.equals("movies") ? 2 : 3).getId());
        if (folders != null) { folders.setNextFocusRightId(browser.getId()); folders.setNextFocusLeftId(startBack.getId()); }
        for (Button item : nav) item.setNextFocusRightId(folders != null ? folders.getId() : browser.getId());
        LinearLayout pager = row(); previousPage = button("‹ Vorherige Seite"); nextPage = button("Nächste Seite ›");
        previousPage.setNextFocusUpId(browser.getId());
        nextPage.setNextFocusUpId(browser.getId());
        previousPage.setNextFocusRightId(nextPage.getId());
        nextPage.setNextFocusLeftId(previousPage.getId());
        browser.setNextFocusDownId(nextPage.getId());
        TextView pageLabel = text("", 10, MUTED); pageLabel.setTag("page");
        // Paging moves 100 items at a time and asks for focus on the results after loading; next
        // is allowed while (page+1)*100 < total, so with 250 items pages 0, 1 and 2 exist and page
        // 2 stops because 300 is not below 250.
        previousPage.setOnClickListener(v -> { if(this.page>0){ focusResultsAfterLoad=true; load(this.page-1); } });
        nextPage.setOnClickListener(v -> { if((this.page+1)*100<total){ focusResultsAfterLoad=true; load(this.page+1); } });
        pager.addView(previousPage); pager.addView(pageLabel, new LinearLayout.LayoutParams(0, dp(36), 1)); pager.addView(nextPage); page.addView(pager);
        // Each key press cancels the pending reload and schedules a new one 250 ms later, so
        // typing runs one query after the pause rather than one per character.
        search.addTextChangedListener(new TextWatcher(){ Runnable pending; public void beforeTextChanged(CharSequence s,int i,int c,int a){} public void onTextChanged(CharSequence s,int i,int c,int a){ if(pending!=null) handler.removeCallbacks(pending); pending=()->load(0); handler.postDelayed(pending,250); } public void afterTextChanged(Editable e){} });
        load(0);
    }
    /**
     * Runs one page query: the filter is captured on the main thread, the worker reads up to 100
     * items at offset page*100, the total count and folder counts and caches guides for live
     * items, and the main thread applies them only if this is still the newest request.
     */
    private void load(int requestedPage) {
        int generation = ++queryGeneration;
        StudioCatalog.Filter filter=filter(); page=requestedPage; status.setText("Deine Auswahl wird geladen …");
        // The pager shows only when more than 100 items match; D-pad down from the results goes to
        // next if another page exists, else to previous if this is not the first page, else back
        // to the search field.
        worker.execute(()->{ArrayList<StudioPlaylist.Item>items=db.query(filter,100,requestedPage*100); int count=db.count(filter); Map<String,Integer>counts=db.folderCounts(filter); for(StudioPlaylist.Item item:items) if(item.kind.equals("live")) cacheGuide(item); handler.post(()->{if(closed||generation!=queryGeneration||browser==null)return;entries.clear();entries.addAll(items);total=count;folderCounts.clear();folderCounts.putAll(counts);if(folders!=null&&folders.getAdapter() instanceof BaseAdapter)((BaseAdapter)folders.getAdapter()).notifyDataSetChanged();if(previousPage!=null){boolean multiple=count>100;previousPage.setVisibility(multiple?View.VISIBLE:View.GONE);nextPage.setVisibility(multiple?View.VISIBLE:View.GONE);previousPage.setEnabled(requestedPage>0);nextPage.setEnabled((requestedPage+1)*100<count);previousPage.setAlpha(requestedPage>0?1:.35f);nextPage.setAlpha((requestedPage+1)*100<count?1:.35f);browser.setNextFocusDownId((requestedPage+1)*100<count?nextPage.getId():(requestedPage>0?previousPage.getId():search.getId()));}
                // The selection goes back to the item in orderFocus, or to row 0, and orderFocus
                // is cleared. The page label rounds up: 250 matches give (250+99)/100 = 3 pages.
                // An empty result with typed text sends focus back to the search field.
                if(count==0&&search!=null&&search.length()>0)search.requestFocus();((BaseAdapter)browser.getAdapter()).notifyDataSetChanged();int restore=0;for(int i=0;i<entries.size();i++)if(entries.get(i).id.equals(orderFocus)){restore=i;break;}browser.setSelection(restore);if(focusResultsAfterLoad){browser.requestFocus();focusResultsAfterLoad=false;}orderFocus="";TextView label=content.findViewWithTag("page");if(label!=null)label.setText("   "+(count==0?"Keine Treffer":"Seite "+(requestedPage+1)+" / "+((count+99)/100)+"  ·  "+String.format(Locale.GERMANY,"%,d",count)+" Inhalte"));status.setText(count==0?"Keine passenden Inhalte. Filter oder ausgeblendete Pakete in den Einstellungen prüfen.":"OK: Öffnen   ·   OK halten: Favoriten, Info & Reihenfolge   ·   Menü: Einstellungen");if(section.equals("lists"))filterButton.setText(db.lists().getOrDefault(listId,"Favoriten")+" ▾");if(section.equals("live"))filterButton.setText(filter.group.isEmpty()?"Alle Senderpakete ▾":filter.group+" ▾");});});
    }
    /**
     * Adapter over entries that builds a new card for every call and ignores the recycled view, so
     * every row always matches the current item, favourite and guide state.
     */
    private final class Cards extends BaseAdapter {
        @Override public int getCount(){return entries.size();} @Override public Object getItem(int index){return entries.get(index);} @Override public long getItemId(int index){return index;}
        @Override public View getView(int index, View old, ViewGroup parent) {
            StudioPlaylist.Item item=entries.get(index); View view=card(item,false);
            // Tile width is the parent width less 12 dp gaps, split over the columns; for example
            // a 1000 px grid with 4 columns at density 2 gives (1000 - 24*3)/4 = 232 px, and the
            // height below becomes 232*1.45 + 92 = 428 px.
            int columns=compact?2:4;int width=parent.getWidth()>0?(parent.getWidth()-dp(12)*(columns-1))/columns:dp(180);
            // Live rows are a fixed 58 dp high; grid tiles get their height from the width
            // computed above.
            view.setLayoutParams(new AbsListView.LayoutParams(-1, section.equals("live")?dp(58):(int)(width*1.45f)+dp(46)));
            return view;
        }
    }
    /**
     * Builds either a locked placeholder, a compact live channel row, or a poster tile with badge
     * and favourite star; largeShelf makes the view focusable and clickable itself because shelf
     * strips are not list views.
     */
    private View card(StudioPlaylist.Item item, boolean largeShelf) {
        // Items StudioParental reports as locked show only a lock, the name and a badge, with no
        // image, guide or favourite button.
        if (StudioParental.locked(this, item)) {
            LinearLayout lock = column(); lock.setPadding(dp(16),dp(10),dp(16),dp(10)); lock.setBackground(focus(PANEL)); lock.setFocusable(largeShelf);
            lock.addView(text("🔒  "+item.name, 14, INK)); lock.addView(text(StudioParental.badge(this, item), 11, MUTED)); return lock;
        }
        LinearLayout card=column(); card.setPadding(dp(12),dp(10),dp(12),dp(10)); card.setBackground(focus(PANEL)); if(largeShelf){card.setFocusable(true);card.setClickable(true);}
        if(item.kind.equals("live")&&!largeShelf){
            card.setPadding(dp(8),dp(5),dp(8),dp(5));
            LinearLayout lineup=row();
            // The channel number is the item's sequence plus one with at least two digits, so
            // sequence 4 shows as 05.
            TextView channelNumber=text(String.format(Locale.ROOT,"%02d",item.sequence+1),11,MUTED);
            lineup.addView(channelNumber,new LinearLayout.LayoutParams(dp(34),-2));
            ImageView logo=new ImageView(this);logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            lineup.addView(logo,new LinearLayout.LayoutParams(dp(36),dp(36)));
            StudioImages.loadChannel(logo,item.name,item.epg,item.logo);
            LinearLayout names=column();names.setPadding(dp(8),0,dp(6),0);
            TextView channelName=text(item.name,12,INK);channelName.setMaxLines(1);channelName.setEllipsize(TextUtils.TruncateAt.END);channelName.setTypeface(null,Typeface.NORMAL);
            names.addView(channelName);names.addView(text(item.group+"  ·  "+item.quality,9,MUTED));lineup.addView(names,new LinearLayout.LayoutParams(0,-2,1));
            LinearLayout programme=column();ArrayList<StudioCatalog.Programme> cached=guides.get(item.id);long now=System.currentTimeMillis();
            // current ends up as the last cached programme that spans now, and next as the first
            // one that starts after now; with no cache both stay null.
            StudioCatalog.Programme current=null,next=null;if(cached!=null)for(StudioCatalog.Programme guide:cached){if(guide.start<=now&&guide.stop>now)current=guide;else if(guide.start>now&&next==null)next=guide;}
            TextView currentTitle=text(current==null?"Keine passenden Programmdaten":current.title,10,current==null?MUTED:INK);currentTitle.setSingleLine();currentTitle.setEllipsize(TextUtils.TruncateAt.END);programme.addView(currentTitle);
            TextView after=text(next==null?"":time(next.start)+"  "+next.title,10,MUTED);after.setSingleLine();programme.addView(after);
            // Progress is per mille of the running show: a show from 0 to 3,600,000 ms at now =
            // 900,000 gives 900,000*1000/3,600,000 = 250.
            if(current!=null){android.widget.ProgressBar progress=new android.widget.ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);progress.setProgressTintList(android.content.res.ColorStateList.valueOf(ACCENT));progress.setMax(1000);progress.setProgress((int)((now-current.start)*1000L/(current.stop-current.start)));programme.addView(progress,new LinearLayout.LayoutParams(-1,dp(3)));}
            // Compact screens leave out the now/next column so the channel name keeps enough
            // space.
            if(!compact)lineup.addView(programme,new LinearLayout.LayoutParams(0,-2,1));
            // The star cannot take focus, so the D-pad stays on the list row; a click toggles
            // membership in list 1 through toggleMainFavorite.
            Button favourite=button(db.favorite(item.id,1)?"★":"☆");favourite.setFocusable(false);favourite.setContentDescription("Favorit "+item.name);
            favourite.setOnClickListener(v->toggleMainFavorite(item,favourite));lineup.addView(favourite,new LinearLayout.LayoutParams(dp(36),dp(42)));
            card.addView(lineup);return card;
        }
        // The placeholder's last gradient colour is ACCENT with its alpha replaced by 0x55, so it
        // follows the skin.
        FrameLayout visual=new FrameLayout(this); GradientDrawable placeholder=new GradientDrawable(GradientDrawable.Orientation.BL_TR,new int[]{0xFF283B54,0xFF182538,(ACCENT&0x00FFFFFF)|0x55000000});placeholder.setCornerRadius(dp(9)); visual.setBackground(placeholder);
        card.addView(visual,new LinearLayout.LayoutParams(-1,0,1));
        // The large initial letter sits under the image view and shows while no image covers it.
        TextView fallback=text(item.name.substring(0,1).toUpperCase(Locale.GERMANY),largeShelf?33:48,0x55FFFFFF);fallback.setTypeface(null,Typeface.BOLD);fallback.setGravity(Gravity.CENTER);visual.addView(fallback,new FrameLayout.LayoutParams(-1,-1));
        ImageView image=new ImageView(this);image.setScaleType(item.kind.equals("live")?ImageView.ScaleType.FIT_CENTER:ImageView.ScaleType.CENTER_CROP);visual.addView(image,new FrameLayout.LayoutParams(-1,-1));
        if(item.kind.equals("live"))StudioImages.loadChannel(image,item.name,item.epg,item.logo);else StudioImages.load(image,item.logo);
        // Live items show LIVE; others show their quality, or SERIE or FILM when the quality is
        // "Standard".
        TextView badge=text(item.kind.equals("live")?"LIVE":item.quality.equals("Standard")?(item.kind.equals("series")?"SERIE":"FILM"):item.quality,8,INK);
        badge.setPadding(dp(6),dp(3),dp(6),dp(3));badge.setBackground(shape(0xDD101827,5));FrameLayout.LayoutParams badgeLayout=new FrameLayout.LayoutParams(-2,-2,Gravity.RIGHT|Gravity.TOP);badgeLayout.setMargins(0,dp(5),dp(5),0);visual.addView(badge,badgeLayout);
        Button favorite=button(db.favorite(item.id,1)?"★":"☆"); favorite.setTextSize(15);favorite.setPadding(0,0,0,0);favorite.setFocusable(false); favorite.setContentDescription("Favorit "+item.name);
        favorite.setOnClickListener(v->toggleMainFavorite(item,favorite)); visual.addView(favorite,new FrameLayout.LayoutParams(dp(34),dp(34),Gravity.RIGHT|Gravity.BOTTOM));
        TextView name=text(item.name,12,INK);name.setTypeface(null,Typeface.BOLD);name.setMaxLines(2);name.setEllipsize(TextUtils.TruncateAt.END);name.setPadding(0,dp(8),0,0);card.addView(name);
        card.addView(text((item.year>0?item.year+"  ·  ":"")+item.language+(item.rating>0?"  ·  ★ "+item.rating:""),9,MUTED));
        // A live card on a shelf shows the cached programme that runs now, like the compact row.
        ArrayList<StudioCatalog.Programme> cached=guides.get(item.id);long now=System.currentTimeMillis();StudioCatalog.Programme current=null;
        if(item.kind.equals("live")&&cached!=null)for(StudioCatalog.Programme guide:cached)if(guide.start<=now&&guide.stop>now)current=guide;
        if(current!=null){TextView onNow=text(current.title,10,INK);onNow.setSingleLine();onNow.setEllipsize(TextUtils.TruncateAt.END);card.addView(onNow);}
        return card;
    }

    /**
     * Selecting a folder saves it as the section's group and opens the section. The adult folder
     * needs the PIN and is saved as "", and adultSection is set only after navigate because
     * navigateAllowed clears it.
     */
    private void openFolder(String section, String folder) {
        Runnable choose = () -> {
            if (folder.equals(StudioCatalog.ADULT_FOLDER)) StudioParental.unlockAdult();
            focusResultsAfterLoad = true;
            prefs.edit().putString(section + "_group", folder.equals(StudioCatalog.ADULT_FOLDER) ? "" : folder).apply();
            navigate(section);
            if (folder.equals(StudioCatalog.ADULT_FOLDER)){adultSection=section;load(0);}
        };
        if (folder.equals(StudioCatalog.ADULT_FOLDER)) StudioParental.askPin(this, "Adult / XXX", choose); else choose.run();
    }

    /**
     * Each saved folder is a pair of section id and folder name; a click opens it in its section,
     * and a long click removes it from favourites and rebuilds the current section.
     */
    private View favoriteFolderStrip() {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        LinearLayout strip = row(); scroll.addView(strip);
        for (String[] saved : db.favoriteFolders()) {
            Button folder = button("★ ▱ " + saved[1]); folder.setTextSize(11);
            folder.setOnClickListener(v -> openFolder(saved[0], saved[1]));
            folder.setOnLongClickListener(v -> { db.toggleFolderFavorite(saved[0], saved[1]); navigate(section); return true; });
            strip.addView(folder);
        }
        return scroll;
    }

    /**
     * Fills the folder sidebar: index 0 is "Alle Inhalte" and stands for the empty group key "",
     * followed by the section's groups minus hidden ones.
     */
    private void fillFolders() {
        folderNames.clear(); folderNames.add("Alle Inhalte"); folderNames.addAll(db.choices("grp",section));
        Set<String>hidden=db.hidden(section); folderNames.removeIf(hidden::contains);
        // A saved group that is no longer listed, because it was hidden or disappeared, is removed
        // from the preferences, so the checked row and the query filter agree.
        String current=adultSection.equals(section)?StudioCatalog.ADULT_FOLDER:prefs.getString(section+"_group",""); if(!current.isEmpty()&&!folderNames.contains(current)){prefs.edit().remove(section+"_group").apply();current="";}
        BaseAdapter adapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,folderNames){
            @Override public View getView(int index,View old,ViewGroup parent){
                // Counts are looked up by folder name, with row 0 using the key ""; rows show "…"
                // until the first load fills folderCounts and notifies this adapter.
                LinearLayout row=row();TextView label=text((index==0?"▤ ":"▱ ")+folderNames.get(index)+"   "+(folderCounts.containsKey(index==0?"":folderNames.get(index))?String.format(Locale.GERMANY,"%,d",folderCounts.get(index==0?"":folderNames.get(index))):"…"),11,INK);
                label.setMaxLines(3);label.setMinHeight(dp(46));label.setPadding(dp(8),dp(9),0,dp(9));row.addView(label,new LinearLayout.LayoutParams(0,-2,1));
                // Toggling a folder's star rebuilds the whole adapter, so the star and the checked
                // row are read again.
                if(index>0){String folder=folderNames.get(index);Button favourite=button(db.folderFavorite(section,folder)?"★":"☆");favourite.setTextSize(15);favourite.setFocusable(false);favourite.setPadding(0,0,0,0);favourite.setContentDescription("Ordner "+folder+" zu Favoriten");favourite.setOnClickListener(v->{db.toggleFolderFavorite(section,folder);fillFolders();});row.addView(favourite,new LinearLayout.LayoutParams(dp(32),dp(42)));}
                return row;
            }
        }; folders.setAdapter(adapter); folders.setItemChecked(current.isEmpty()?0:folderNames.indexOf(current),true);
        // Choosing a folder resets the preview and reloads page 0 with focus on the results; the
        // adult folder needs the PIN and is held only in adultSection, every other choice is saved
        // as the section's group.
        folders.setOnItemClickListener((parent,view,index,id)->{String folder=index==0?"":folderNames.get(index);Runnable choose=()->{focusResultsAfterLoad=true;if(folder.equals(StudioCatalog.ADULT_FOLDER))StudioParental.unlockAdult();adultSection=folder.equals(StudioCatalog.ADULT_FOLDER)?section:"";if(adultSection.isEmpty())prefs.edit().putString(section+"_group",folder).apply();releasePreview();previewItem=null;load(0);};if(folder.equals(StudioCatalog.ADULT_FOLDER))StudioParental.askPin(this,"Adult / XXX",choose);else choose.run();});
        // Returning false for row 0 leaves "Alle Inhalte" without a folder menu; other rows open
        // the favourite and reorder menu.
        folders.setOnItemLongClickListener((parent,view,index,id)->{if(index==0)return false;folderActions(section,folderNames.get(index),this::fillFolders);return true;});
    }

    /**
     * Builds the live preview column and reassigns the shared previewFrame, previewName and
     * previewEpg fields, so they always refer to the pane currently on screen.
     */
    private LinearLayout previewPane() {
        LinearLayout pane = column(); pane.setPadding(dp(10), dp(10), dp(10), dp(10));
        pane.setBackground(shape(PANEL, 14));
        previewFrame = new FrameLayout(this); previewFrame.setBackgroundColor(0xFF000000);
        previewFrame.setContentDescription("Live-TV-Vorschau · Klicken für Vollbild");
        // Clicking the frame or the full-screen button releases the small player before play
        // starts the full-screen activity, so both never play at once.
        previewFrame.setOnClickListener(v -> { if (previewItem!=null){StudioPlaylist.Item item=previewItem;releasePreview();play(item);} });
        TextView empty = text("▶\nSender für die Vorschau auswählen", 12, MUTED); empty.setGravity(Gravity.CENTER);
        previewFrame.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        pane.addView(previewFrame, new LinearLayout.LayoutParams(-1, dp(110)));
        // Sets the video frame to 47% of the pane's inner height, kept between 55 and 145 dp; at
        // density 2 with 400 px available it becomes 188 px. Changes of 2 px or less are ignored
        // so the resize does not keep retriggering layout.
        pane.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->{
            int available=b-t-pane.getPaddingTop()-pane.getPaddingBottom();
            int wanted=Math.max(dp(55),Math.min(dp(145),available*47/100));
            if(Math.abs(previewFrame.getLayoutParams().height-wanted)>2){ViewGroup.LayoutParams layout=previewFrame.getLayoutParams();layout.height=wanted;previewFrame.setLayoutParams(layout);}
        });
        previewName = text("Dein Live-TV", 13, INK); previewName.setTypeface(null, Typeface.BOLD); previewName.setPadding(0,dp(7),0,dp(5)); pane.addView(previewName);
        previewEpg = text("Einmal OK startet die Vorschau. Nochmals OK öffnet das Vollbild.", 11, MUTED); previewEpg.setMaxLines(9); if(compact) previewEpg.setTextSize(9); pane.addView(previewEpg, new LinearLayout.LayoutParams(-1,0,1));
        Button full = button("⛶ Vollbild"); full.setOnClickListener(v -> { if (previewItem!=null){StudioPlaylist.Item item=previewItem;releasePreview();play(item);} });
        LinearLayout actions=row();actions.addView(full,new LinearLayout.LayoutParams(0,dp(36),1));Button info=button("Info");info.setOnClickListener(v->{if(previewItem!=null)details(previewItem);});actions.addView(info,new LinearLayout.LayoutParams(0,dp(36),1));pane.addView(actions);
        return pane;
    }

    /**
     * Starts the small in-pane player for a live item. Permission is checked first and the method
     * calls itself again after authorisation; it then needs allowed, ready and a preview frame,
     * and the guide is filled from the catalogue at once and again after a fallback refresh on the
     * worker.
     */
    private void startPreview(StudioPlaylist.Item item) {
        if (!StudioParental.permitted(this, item)) {
            StudioParental.authorize(this, item, () -> startPreview(item));
            return;
        }
        if (!allowed || !ready || previewFrame == null) return;
        releasePreview(); previewRendered=false; previewItem = item;
        // The later guide update is shown only while the same item is still in preview.
        worker.execute(() -> { StudioFallbackEpg.refresh(this, item, false); cacheGuide(item); handler.post(() -> { if(previewItem==item)showPreviewGuide(item); }); });
        previewName.setText(item.name); showPreviewGuide(item);
        try {
            // ExoPlayer is reached by reflection; if one of these classes is missing, the catch
            // below releases the player and shows the unavailable message.
            Class<?> builderClass = Class.forName("com.google.android.exoplayer2.ExoPlayer$Builder");
            Class<?> playerClass = Class.forName("com.google.android.exoplayer2.Player");
            Class.forName("com.google.android.exoplayer2.ui.StyledPlayerView");
            Class<?> mediaClass = Class.forName("com.google.android.exoplayer2.MediaItem");
            previewPlayer = builderClass.getMethod("build").invoke(builderClass.getConstructor(Context.class).newInstance(this));
            // The layout listener added next fits a 16:9 picture: for a 320 × 240 view the
            // horizontal scale is min(1, 240*16/(9*320)) = 1 and the vertical scale is min(1,
            // 320*9/(16*240)) = 0.75, so the picture fills the width and 75% of the height.
            TextureView preview = new TextureView(this); preview.setFocusable(false); previewFrame.removeAllViews(); previewFrame.addView(preview,new FrameLayout.LayoutParams(-1,-1)); playerClass.getMethod("setVideoTextureView", TextureView.class).invoke(previewPlayer, preview);
            // Fit a 16:9 picture inside the preview frame without stretching it.
            preview.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)->{float w=r-l,h=b-t;if(w>0&&h>0){Matrix fill=new Matrix();float scale=Math.min(1f,h*16f/(9f*w));float vertical=Math.min(1f,w*9f/(16f*h));fill.setScale(scale,vertical,w/2,h/2);preview.setTransform(fill);}});
            Object mediaItem = mediaClass.getMethod("fromUri", String.class).invoke(null, item.url);
            playerClass.getMethod("setMediaItem", mediaClass).invoke(previewPlayer, mediaItem);
            // The listener is a dynamic proxy: it marks the first rendered frame, shows a message
            // on a player error, gives its own hashCode and equals so the player can store and
            // remove it, and returns null for every other method. If attaching fails, the preview
            // still plays.
            try{Class<?> listenerClass=Class.forName("com.google.android.exoplayer2.Player$Listener");Object listener=java.lang.reflect.Proxy.newProxyInstance(listenerClass.getClassLoader(),new Class[]{listenerClass},(o,m,a)->{if(m.getName().equals("onRenderedFirstFrame"))previewRendered=true;if(m.getName().equals("onPlayerError"))previewEpg.setText("Der Sender liefert momentan kein abspielbares Bild.");if(m.getName().equals("hashCode"))return System.identityHashCode(o);if(m.getName().equals("equals"))return o==a[0];return null;});playerClass.getMethod("addListener",listenerClass).invoke(previewPlayer,listener);}catch(Exception ignored){}
            // prepare has to come before play; a successful start is recorded with db.played.
            playerClass.getMethod("prepare").invoke(previewPlayer); playerClass.getMethod("play").invoke(previewPlayer); db.played(item.id);
        } catch (Exception error) { releasePreview(); previewEpg.setText("Vorschau momentan nicht verfügbar. Bitte erneut auswählen."); }
    }
    /**
     * previewPlayer is always set to null, even when release throws, so later code treats the
     * preview as stopped.
     */
    private void releasePreview() { try { if (previewPlayer != null) Class.forName("com.google.android.exoplayer2.Player").getMethod("release").invoke(previewPlayer); } catch (Exception ignored) {} previewPlayer = null; }
    /**
     * The preview player is always released when the screen is left; onResume starts it again if
     * needed.
     */
    @Override protected void onPause() { pausedAt=SystemClock.elapsedRealtime();releasePreview(); super.onPause(); }
    /**
     * After a pause of at least 15 minutes StudioUpdates is told about it; an update check follows
     * 700 ms later, and a live preview that onPause released is started again when access is still
     * allowed and ready.
     */
    @Override protected void onResume() { super.onResume(); if(pausedAt>0&&SystemClock.elapsedRealtime()-pausedAt>=15*60_000L)StudioUpdates.afterLongPause(); handler.postDelayed(()->{if(!closed)StudioUpdates.check(this,false);},700); if (section.equals("live")&&previewItem!=null&&allowed&&ready&&previewPlayer==null) startPreview(previewItem); }
    /**
     * Fills the preview text with now, next and later from up to 8 programmes in the next 24
     * hours; the later branch is only reached once next is set, because the branch before takes
     * the first future programme.
     */
    private void showPreviewGuide(StudioPlaylist.Item item) {
        if (closed || previewEpg == null) return;
        long now=System.currentTimeMillis(); StudioCatalog.Programme current=null,next=null,later=null;
        for(StudioCatalog.Programme p:db.guide(item.epg.isEmpty()?item.epgName:item.epg,now,now+86_400_000L,8)){if(p.start<=now&&p.stop>now)current=p;else if(p.start>now&&next==null)next=p;else if(p.start>now&&later==null)later=p;}
        StringBuilder text=new StringBuilder();text.append("Jetzt: ").append(current==null?"Keine laufende Sendung gemeldet":time(current.start)+" – "+time(current.stop)+"  "+current.title).append("\n\n");text.append("Als Nächstes: ").append(next==null?"Nicht gemeldet":time(next.start)+"  "+next.title).append("\n\n");text.append("Danach: ").append(later==null?"Keine weiteren Programmdaten":time(later.start)+"  "+later.title);
        // On wide screens the current show's description is added, cut to 160 characters with an
        // ellipsis.
        if(!compact&&current!=null&&!current.description.isEmpty())text.append("\n\n").append(current.description.length()>160?current.description.substring(0,160)+"…":current.description);
        previewEpg.setText(text.toString());
    }
    /**
     * Refreshes guide data at most once at a time: the provider EPG is fetched again when forced
     * or when epg_minutes (default 60) have passed, fallback EPG is refreshed for the first 80
     * live channels of the saved group, and an open live view is reloaded afterwards. The finally
     * block always clears epgBusy.
     */
    private void refreshGuides(boolean force) {
        if(!ready||closed||epgBusy)return; epgBusy=true;
        worker.execute(()->{try{long interval=prefs.getInt("epg_minutes",60)*60_000L;if(!epgUrl.isEmpty()&&(force||System.currentTimeMillis()-prefs.getLong("epg_updated",0)>interval)){try{StudioEpg.refresh(this,epgUrl);}catch(Exception ignored){}}StudioCatalog.Filter live=new StudioCatalog.Filter();live.kind="live";live.group=prefs.getString("live_group","");for(StudioPlaylist.Item item:db.query(live,80,0)){StudioFallbackEpg.refresh(this,item,force);cacheGuide(item);}handler.post(()->{if(!closed&&section.equals("live")){load(page);if(previewItem!=null)showPreviewGuide(previewItem);}});}finally{epgBusy=false;}});
    }
    /**
     * Caches up to three programmes from now to 48 hours ahead, keyed by item id; the channel key
     * is item.epg, or epgName when epg is empty.
     */
    private void cacheGuide(StudioPlaylist.Item item) {
        String channel=item.epg.isEmpty()?item.epgName:item.epg;
        ArrayList<StudioCatalog.Programme>entries=db.guide(channel,System.currentTimeMillis(),System.currentTimeMillis()+172_800_000L,3);
        synchronized(guides){guides.put(item.id,entries);}
    }
    private String time(long value){return new SimpleDateFormat("HH:mm",Locale.GERMANY).format(new Date(value));}
    /**
     * The second OK on the item already in preview, with its player running, goes straight on;
     * every other case asks StudioParental to authorise first.
     */
    private void open(StudioPlaylist.Item item){
        if(previewItem!=null&&previewItem.id.equals(item.id)&&previewPlayer!=null&&StudioParental.permitted(this,item))openAllowed(item);else StudioParental.authorize(this,item,()->openAllowed(item));
    }
    /**
     * Nothing happens unless allowed and ready. A live item in the live section needs two presses:
     * the first starts the preview and the second releases it and plays full screen; live items
     * elsewhere play directly, and everything else opens details.
     */
    private void openAllowed(StudioPlaylist.Item item){if(allowed&&ready){if(item.kind.equals("live")){if(section.equals("live")&&previewFrame!=null){if(previewItem==null||!previewItem.id.equals(item.id)||previewPlayer==null){startPreview(item);return;}releasePreview();}play(item);return;}details(item);}}
    /**
     * The permit is checked again here because the preview and the detail dialogs can also call
     * play.
     */
    private void play(StudioPlaylist.Item item) {
        if(!StudioParental.permitted(this,item)){StudioParental.authorize(this,item,()->play(item));return;}
        db.played(item.id);
        // The player activity gets the stream URL, the title, the item id and the kind as extras.
        startActivity(new Intent(this, ManagedPlayerActivity.class).putExtra("url", item.url).putExtra("title", item.name).putExtra("item_id", item.id).putExtra("kind", item.kind));
    }
    /**
     * Non-live items go to movieDetails; live items get a dialog with metadata, a resume hint and
     * up to 40 programmes for the next 24 hours.
     */
    private void details(StudioPlaylist.Item item){
        if(!item.kind.equals("live")){movieDetails(item);return;}
        LinearLayout box=column();box.setPadding(dp(24),dp(12),dp(24),dp(16));box.addView(text(item.group+"  ·  "+item.language+"  ·  "+item.quality+(item.year>0?"  ·  "+item.year:""),12,MUTED));
        if(item.rating>0)box.addView(text("Bewertung des Anbieters: ★ "+item.rating+" / 10",12,INK));
        // progress()[0] is shown in whole minutes, so 1,500,000 shows as "25 Min."; any value
        // above zero also relabels the play button to resume.
        long[]position=db.progress(item.id);if(position[0]>0)box.addView(text("Weiterschauen bei "+(position[0]/60_000L)+" Min.",12,ACCENT));
        if(item.kind.equals("live")){ArrayList<StudioCatalog.Programme>programme=db.guide(item.epg.isEmpty()?item.epgName:item.epg,System.currentTimeMillis(),System.currentTimeMillis()+86_400_000L,40);if(programme.isEmpty())box.addView(text("Der Anbieter liefert für diesen Sender noch keine Programminformationen.",12,MUTED));for(StudioCatalog.Programme show:programme){TextView entry=text(time(show.start)+" – "+time(show.stop)+"  "+show.title+"\n"+show.description,12,INK);entry.setPadding(0,dp(10),0,dp(10));box.addView(entry);}}else box.addView(text("Titel und Metadaten stammen aus deiner Anbieterbibliothek.",12,MUTED));
        ScrollView scroll=new ScrollView(this);scroll.addView(box);new AlertDialog.Builder(this).setTitle(item.name).setView(scroll).setPositiveButton(position[0]>0?"▶ Weiterschauen":"▶ Abspielen",(d,w)->play(item)).setNeutralButton("♡ Zu einer Liste",(d,w)->favorite(item)).setNegativeButton("Schließen",null).show();
    }
    /**
     * The dialog opens at once with placeholder texts and a disabled trailer button;
     * StudioMovieInfo is loaded on the worker and filled in only if the dialog is still showing.
     */
    private void movieDetails(StudioPlaylist.Item item){LinearLayout box=column();box.setPadding(dp(20),dp(10),dp(20),dp(12));LinearLayout top=row();top.setGravity(Gravity.TOP);ImageView cover=new ImageView(this);cover.setContentDescription("Filmcover");cover.setScaleType(ImageView.ScaleType.FIT_CENTER);top.addView(cover,new LinearLayout.LayoutParams(dp(105),dp(160)));StudioImages.load(cover,item.logo);LinearLayout info=column();info.setPadding(dp(18),0,0,0);info.addView(text(item.group+"  ·  "+item.language+"  ·  "+item.quality+(item.year>0?"  ·  "+item.year:""),11,MUTED));TextView plot=text("Kurzbeschreibung wird beim Anbieter geladen …",13,INK);plot.setPadding(0,dp(14),0,dp(10));info.addView(plot);Button trailer=button("Trailer wird geprüft …");trailer.setEnabled(false);info.addView(trailer);top.addView(info,new LinearLayout.LayoutParams(0,-2,1));box.addView(top);ScrollView scroll=new ScrollView(this);scroll.addView(box);long[]position=db.progress(item.id);AlertDialog dialog=new AlertDialog.Builder(this).setTitle(item.name).setView(scroll).setPositiveButton(position[0]>0?"▶ Weiterschauen":"▶ Abspielen",(d,w)->play(item)).setNeutralButton("♡ Zu einer Liste",(d,w)->favorite(item)).setNegativeButton("Schließen",null).create();dialog.show();dialog.getWindow().setBackgroundDrawable(shape(PANEL,18));
    worker.execute(()->{StudioMovieInfo movie=StudioMovieInfo.load(this,item);handler.post(()->{if(closed||!dialog.isShowing())return;StudioImages.load(cover,movie.cover);plot.setText(movie.plot.isEmpty()?"Der Anbieter liefert für diesen Titel keine Kurzbeschreibung.":movie.plot);trailer.setText(movie.trailer.isEmpty()?"Kein Trailer vom Anbieter":"▶ Trailer ansehen");trailer.setEnabled(!movie.trailer.isEmpty());trailer.setOnClickListener(v->StudioMovieInfo.openTrailer(this,movie.trailer));});});}
    /**
     * Toggles membership in list 1 after authorisation and updates the star from the stored state
     * instead of flipping it.
     */
    private void toggleMainFavorite(StudioPlaylist.Item item,Button button){StudioParental.authorize(this,item,()->{db.toggleFavorite(item.id,1);button.setText(db.favorite(item.id,1)?"★":"☆");});}
    /**
     * Asks for a 1-based position. The positive button's listener is set in onShow so bad input
     * keeps the dialog open with an error; input is converted to 0-based, so with count 50 the
     * entry "51" gives 50 and is rejected.
     */
    private void orderTarget(String name,int count,int current,IntConsumer action){EditText target=new EditText(this);target.setSingleLine();target.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);target.setText(String.valueOf(current+1));target.selectAll();AlertDialog dialog=new AlertDialog.Builder(this).setTitle(name+" · Position 1–"+count).setView(target).setPositiveButton("Verschieben",null).setNegativeButton("Abbrechen",null).create();dialog.setOnShowListener(shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{int position=Integer.parseInt(target.getText().toString())-1;if(position<0||position>=count)throw new Exception();dialog.dismiss();action.accept(position);}catch(Exception invalid){target.setError("Position zwischen 1 und "+count+" eingeben");}}));dialog.show();}
    /**
     * Non-live items only get the favourite menu; live items can also be moved within the filter
     * scope captured when the menu opens.
     */
    private void itemActions(StudioPlaylist.Item item){
        if(!item.kind.equals("live")){favorite(item);return;}
        StudioCatalog.Filter scope=filter();
        new AlertDialog.Builder(this).setTitle(item.name).setItems(new String[]{"Favoriten & Informationen","Nach oben verschieben","Nach unten verschieben","An Position verschieben …"},(dialog,which)->{
            if(which==0){favorite(item);return;}
            // Position and count are read on the worker; a move stores live_sort as "default"
            // synchronously, asks moveChannel for the new row and reloads the page holding it with
            // that item selected, so row 237 reloads page 2.
            worker.execute(()->{int current=db.channelPosition(item.id,scope);int count=db.count(scope);handler.post(()->{if(closed)return;IntConsumer action=target->worker.execute(()->{getSharedPreferences("studio",MODE_PRIVATE).edit().putString("live_sort","default").commit();int row=db.moveChannel(item.id,scope,target);handler.post(()->{if(closed)return;orderFocus=item.id;load(Math.max(0,row)/100);});});if(which==3)orderTarget(item.name,count,current,action);else action.accept(current+(which==1?-1:1));});});
        }).setNegativeButton("Zurück",null).show();
    }
    /**
     * Moves or stars a folder within the visible (not hidden) order; the index given to
     * orderTarget and moveFolder counts only visible folders.
     */
    private void folderActions(String sectionValue,String folder,Runnable completed){ArrayList<String>ordered=db.choices("grp",sectionValue);ordered.removeIf(db.hidden(sectionValue)::contains);int current=ordered.indexOf(folder);new AlertDialog.Builder(this).setTitle(folder).setItems(new String[]{db.folderFavorite(sectionValue,folder)?"Ordner aus Favoriten entfernen":"Ordner zu Favoriten","Nach oben verschieben","Nach unten verschieben","An Position verschieben …"},(dialog,which)->{if(which==0){db.toggleFolderFavorite(sectionValue,folder);completed.run();return;}IntConsumer action=target->worker.execute(()->{db.moveFolder(sectionValue,folder,target);handler.post(()->{if(!closed)completed.run();});});if(which==3)orderTarget(folder,ordered.size(),current,action);else action.accept(current+(which==1?-1:1));}).setNegativeButton("Zurück",null).show();}
    /**
     * Lists the visible folders of one section; after each action completed opens this editor
     * again, so several moves can follow each other.
     */
    private void folderOrderEditor(String sectionValue){ArrayList<String>ordered=db.choices("grp",sectionValue);ordered.removeIf(db.hidden(sectionValue)::contains);new AlertDialog.Builder(this).setTitle("Ordner verschieben").setItems(ordered.toArray(new String[0]),(dialog,index)->folderActions(sectionValue,ordered.get(index),()->folderOrderEditor(sectionValue))).setNegativeButton("Schließen",null).show();}
    /**
     * The menu has information first, one entry per list with a tick when the item is in it, and
     * "new list" last, so which-1 is the index into ids.
     */
    private void favorite(StudioPlaylist.Item item) {
        if(!StudioParental.permitted(this,item)){StudioParental.authorize(this,item,()->favorite(item));return;}
        LinkedHashMap<Long,String> lists = db.lists(); ArrayList<Long> ids = new ArrayList<>(lists.keySet()); ArrayList<String> labels=new ArrayList<>();
        labels.add("Information & Programm");for(Long id:ids) labels.add((db.favorite(item.id,id)?"✓  ":"＋  ")+lists.get(id));labels.add("＋ Neue Liste anlegen");
        new AlertDialog.Builder(this).setTitle(item.name).setItems(labels.toArray(new String[0]),(dialog,which)->{
            // After a toggle the toast reads the stored state again; the lists section reloads its
            // current page so a removed item disappears.
            if(which==0)details(item);else if(which==labels.size()-1)newList(item);else{db.toggleFavorite(item.id,ids.get(which-1));Toast.makeText(this,db.favorite(item.id,ids.get(which-1))?"Zur Liste hinzugefügt":"Aus Liste entfernt",Toast.LENGTH_SHORT).show();if(section.equals("lists"))load(page);}
        }).show();
    }
    /**
     * createList throws for names it refuses, which shows the 1–40 character hint; item is null
     * when called from chooseList, so nothing is added then.
     */
    private void newList(StudioPlaylist.Item item) {
        EditText input = new EditText(this); input.setSingleLine(); input.setHint("Zum Beispiel: Familie, Sport, Filmabend");
        new AlertDialog.Builder(this).setTitle("Deine neue Liste").setView(input).setPositiveButton("Erstellen", (d, w) -> {
            try { long id = db.createList(input.getText().toString()); if (item != null) db.toggleFavorite(item.id, id); listId = id; if(section.equals("lists")) load(0); } catch (Exception error) { Toast.makeText(this, "Bitte einen neuen Namen mit 1–40 Zeichen wählen.", Toast.LENGTH_LONG).show(); }
        }).setNegativeButton("Abbrechen",null).show();
    }
    /**
     * Rows up to ids.size()-1 switch list, the next one creates a list, the one after renames the
     * current list, and the last deletes it; the delete row exists only when listId is not 1, and
     * deleting returns to list 1.
     */
    private void chooseList(){LinkedHashMap<Long,String>lists=db.lists();ArrayList<Long>ids=new ArrayList<>(lists.keySet());ArrayList<String>names=new ArrayList<>(lists.values());names.add("＋ Neue Liste");names.add("Aktuelle Liste umbenennen");if(listId!=1)names.add("Aktuelle Liste löschen");new AlertDialog.Builder(this).setTitle("Meine Listen").setItems(names.toArray(new String[0]),(dialog,index)->{if(index<ids.size()){listId=ids.get(index);load(0);}else if(index==ids.size())newList(null);else if(index==ids.size()+1){EditText rename=new EditText(this);rename.setText(lists.get(listId));new AlertDialog.Builder(this).setTitle("Liste umbenennen").setView(rename).setPositiveButton("Speichern",(d,w)->{try{db.renameList(listId,rename.getText().toString());load(0);}catch(Exception error){Toast.makeText(this,"Dieser Name ist nicht verfügbar.",Toast.LENGTH_SHORT).show();}}).setNegativeButton("Abbrechen",null).show();}else new AlertDialog.Builder(this).setTitle("Liste löschen?").setMessage("Die Inhalte bleiben in der Bibliothek.").setPositiveButton("Liste löschen",(d,w)->{db.deleteList(listId);listId=1;load(0);}).setNegativeButton("Abbrechen",null).show();}).show();}
    /**
     * Row 0 "Alle Pakete" stores an empty group; counts come from folderCounts over the whole
     * kind, with "" as the key for the total; the adult package is sent through openFolder so it
     * needs the PIN.
     */
    private void chooseGroup(String kind,Runnable done){ArrayList<String>groups=db.choices("grp",kind);groups.removeIf(db.hidden(kind)::contains);groups.add(0,"Alle Pakete");StudioCatalog.Filter countScope=new StudioCatalog.Filter();countScope.kind=kind;Map<String,Integer>counts=db.folderCounts(countScope);String[]labels=new String[groups.size()];for(int i=0;i<labels.length;i++)labels[i]=groups.get(i)+"   "+String.format(Locale.GERMANY,"%,d",counts.getOrDefault(i==0?"":groups.get(i),0));new AlertDialog.Builder(this).setTitle("Paket auswählen").setItems(labels,(d,w)->{if(w>0&&groups.get(w).equals(StudioCatalog.ADULT_FOLDER)){openFolder(kind,StudioCatalog.ADULT_FOLDER);return;}adultSection="";prefs.edit().putString(kind+"_group",w==0?"":groups.get(w)).apply();done.run();}).setNegativeButton("Zurück",null).show();}
    /**
     * The rating choices store 0 for all, or n+5, so "Ab 6" (n = 1) stores 6 and "Ab 8" (n = 3)
     * stores 8; a chosen year is parsed to an int, and "Alle" stores 0 or "".
     */
    private void filters(String kind, Runnable done){String[]names={"Kategorie / Genre","Sprache","Jahr","Bildqualität","Bewertung","Sortierung","Alle Filter zurücksetzen"};new AlertDialog.Builder(this).setTitle(kind.equals("series")?"Serien filtern":"Filme filtern").setItems(names,(d,w)->{if(w==0)chooseGroup(kind,done);else if(w==6){prefs.edit().remove(kind+"_group").remove(kind+"_lang").remove(kind+"_year").remove(kind+"_quality").remove(kind+"_rating").remove(kind+"_sort").apply();done.run();}else if(w==5){String[]values={"Titel A–Z","Titel Z–A","Neueste Jahrgänge","Beste Bewertung"};String[]keys={"az","za","year","rating"};new AlertDialog.Builder(this).setTitle("Sortierung").setItems(values,(d2,n)->{prefs.edit().putString(kind+"_sort",keys[n]).apply();done.run();}).show();}else if(w==4){new AlertDialog.Builder(this).setTitle("Bewertung des Anbieters").setItems(new String[]{"Alle Bewertungen","Ab 6 / 10","Ab 7 / 10","Ab 8 / 10"},(d2,n)->{prefs.edit().putInt(kind+"_rating",n==0?0:n+5).apply();done.run();}).show();}else{String field=w==1?"lang":w==2?"year":"quality";ArrayList<String>values=db.choices(field,kind);values.add(0,"Alle");new AlertDialog.Builder(this).setTitle(names[w]+" · soweit vom Anbieter gemeldet").setItems(values.toArray(new String[0]),(d2,n)->{SharedPreferences.Editor edit=prefs.edit();if(field.equals("year"))edit.putInt(kind+"_year",n==0?0:Integer.parseInt(values.get(n)));else edit.putString(kind+"_"+field,n==0?"":values.get(n));edit.apply();done.run();}).show();}}).show();}
    /**
     * The hidden set is edited locally while rows are ticked and is written only by "Speichern",
     * which also clears the saved group. Each search change rebuilds the visible rows and ticks
     * them again, because row indices change with the filter.
     */
    private void packages(String kind){ArrayList<String>source=db.choices("grp",kind);Set<String>hidden=db.hidden(kind);boolean[]checked=new boolean[source.size()];for(int i=0;i<checked.length;i++)checked[i]=!hidden.contains(source.get(i));LinearLayout box=column();EditText search=new EditText(this);search.setSingleLine();search.setHint("Pakete suchen …");box.addView(search);ListView packages=new ListView(this);packages.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);ArrayList<String>visible=new ArrayList<>(source);ArrayAdapter<String>adapter=new ArrayAdapter<>(this,android.R.layout.simple_list_item_multiple_choice,visible);packages.setAdapter(adapter);box.addView(packages,new LinearLayout.LayoutParams(-1,dp(270)));Runnable refresh=()->{visible.clear();String term=search.getText().toString().toLowerCase(Locale.GERMANY);for(String group:source)if(group.toLowerCase(Locale.GERMANY).contains(term))visible.add(group);adapter.notifyDataSetChanged();packages.clearChoices();for(int i=0;i<visible.size();i++)packages.setItemChecked(i,!hidden.contains(visible.get(i)));};packages.setOnItemClickListener((p,v,i,id)->{String group=visible.get(i);if(packages.isItemChecked(i))hidden.remove(group);else hidden.add(group);});search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){}public void afterTextChanged(Editable s){refresh.run();}});refresh.run();AlertDialog dialog=new AlertDialog.Builder(this).setTitle("Sichtbare Pakete · "+(kind.equals("live")?"Live-TV":kind.equals("movies")?"Filme":"Serien")).setView(box).setPositiveButton("Speichern",(d,w)->{db.setHidden(kind,hidden);prefs.edit().remove(kind+"_group").apply();Toast.makeText(this,"Paketauswahl gespeichert",Toast.LENGTH_SHORT).show();}).setNeutralButton("Alle einblenden",(d,w)->db.setHidden(kind,new HashSet<String>())).setNegativeButton("Abbrechen",null).create();dialog.show();dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);packages.requestFocus();}

    /**
     * After the history dialog makes changes, the current section is rebuilt so shelves and lists
     * show the new history.
     */
    private Button historyButton() {
        Button button = button("Verlauf verwalten");
        button.setOnClickListener(v -> StudioHistory.show(this, db, () -> navigateAllowed(section)));
        return button;
    }

    /**
     * Lists every setting as a heading, help text and action button; entries with an empty name
     * only add a button under the heading before them.
     */
    private void settings(){content.removeAllViews();ScrollView scroll=new ScrollView(this);LinearLayout box=column();scroll.addView(box);content.addView(scroll);
        setting(box,"Darstellung & Skins","Aktuell: "+StudioSkin.NAMES[StudioSkin.index(this)]+" · vier Designs, gleiche Bedienung.","Skin auswählen",this::skinPicker);
        setting(box,"Speicher","Große Listen platzsparend laden; Bild- und Update-Cache bereinigen.","Speicher verwalten",this::storage);
        setting(box,"Verlauf & Privatsphäre","Einträge einzeln, markiert oder komplett löschen. Als XXX erkannte Inhalte werden nicht gespeichert.","Verlauf verwalten",()->StudioHistory.show(this,db,()->navigateAllowed(section)));
        // Switches back to provider order: it clears the manual channel and folder flags and the
        // saved sorts for all three kinds, using commit so the rebuild right after reads the new
        // values.
        setting(box,"Reihenfolge des Anbieters","M3U-Reihenfolge wiederherstellen. Eigene Verschiebungen bleiben bis zur erneuten Auswahl inaktiv.","M3U-Reihenfolge verwenden",()->{SharedPreferences.Editor edit=prefs.edit().putBoolean("manual_channels",false);for(String group:new String[]{"live","movies","series"})edit.putBoolean("manual_folders_"+group,false).remove(group+"_sort");edit.commit();navigateAllowed(section);});
        // After parental settings close, the preview is stopped and the screen goes home when
        // child mode is now on.
        setting(box,"Jugendschutz & Kindermodus","XXX immer mit PIN · Altersstufen und Kinderfreigaben.","Jugendschutz öffnen",()->StudioParental.settings(this,()->{releasePreview();navigateAllowed(StudioParental.child(this)?"home":section);}));
        setting(box,"Aktualisierungen","Beim Start, stündlich und nach längerer Rückkehr prüfen. Jetzt updaten oder später.","App-Updates prüfen",()->StudioUpdates.check(this,true));
        setting(box,"App","Neustart prüft auch auf neue Updates. Zweimal Zurück auf der Hauptseite beendet die App vollständig.","App neu starten",()->StudioSession.close(this,true));
        setting(box,"Reihenfolge","Ordner oder Sender lange mit OK auswählen. Die eigene Reihenfolge bleibt gespeichert.","Ordner-Reihenfolge ändern",()->new AlertDialog.Builder(this).setTitle("Bereich auswählen").setItems(new String[]{"Live-TV","Filme","Serien"},(dialog,index)->folderOrderEditor(new String[]{"live","movies","series"}[index])).show());
        setting(box,"Deine Bibliothek","Nur sehen, was dich interessiert.","Live-TV · Senderpakete",()->packages("live"));
        setting(box,"Filme & Serien","Filter und Auswahl bleiben gespeichert.","Filmpakete auswählen",()->packages("movies"));
        setting(box,"","","Serienpakete auswählen",()->packages("series"));
        setting(box,"","","Filmfilter & Sortierung",()->filters("movies",()->{}));
        setting(box,"","","Serienfilter & Sortierung",()->filters("series",()->{}));
        // Saving the interval forces a guide refresh straight away instead of waiting for the next
        // poll.
        setting(box,"Programminformationen","Anbieter zuerst · Internet-EPG bei fehlenden Daten · Prüfung beim Umschalten.","EPG-Intervall einstellen",()->new AlertDialog.Builder(this).setTitle("EPG automatisch aktualisieren").setItems(new String[]{"15 Minuten","30 Minuten","60 Minuten","120 Minuten"},(d,w)->{prefs.edit().putInt("epg_minutes",new int[]{15,30,60,120}[w]).apply();refreshGuides(true);}).show());
        setting(box,"Aktuell bleiben","Senderliste und echte Programminformationen neu abrufen.","Bibliothek & EPG aktualisieren",()->check(true));
        setting(box,"Dein Zugang","App-MAC, Bestätigung und beide Ablaufdaten.","Zugang anzeigen",this::profile);
        setting(box,"VPN","Geschützte Verbindung mit eigener Gerätekennung.","VPN verbinden / trennen",this::vpn);
        if(ManagedAccess.allowCustom(this))setting(box,"Eigene Liste","Von deiner Verwaltung für dich freigegeben.","Eigene M3U verwalten",this::custom);
        // sleep_at is an absolute time in ms, or 0 for off; choice w adds w*30 minutes, so "60
        // Minuten" (w = 2) sets now plus 3,600,000 ms.
        setting(box,"Einschlaftimer","Stoppt die Wiedergabe nach der gewählten Zeit.","Timer einstellen",()->new AlertDialog.Builder(this).setTitle("Einschlaftimer").setItems(new String[]{"Aus","30 Minuten","60 Minuten","90 Minuten","120 Minuten"},(d,w)->{prefs.edit().putLong("sleep_at",w==0?0:System.currentTimeMillis()+w*30*60_000L).apply();Toast.makeText(this,w==0?"Timer ausgeschaltet":"Timer läuft",Toast.LENGTH_SHORT).show();}).show());
    }
    /**
     * A setting with an empty name adds only the button; the tag "setting_" plus the action text
     * lets applySkin find the skin button again.
     */
    private void setting(LinearLayout box,String name,String help,String action,Runnable run){if(!name.isEmpty()){TextView heading=text(name,17,INK);heading.setTypeface(null,Typeface.BOLD);heading.setPadding(0,dp(18),0,dp(3));box.addView(heading);TextView label=text(help,11,MUTED);label.setPadding(0,0,0,dp(10));box.addView(label);}Button button=button(action+"  →");button.setTag("setting_"+action);button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);button.setLayoutParams(new LinearLayout.LayoutParams(-1,dp(46)));button.setOnClickListener(v->run.run());box.addView(button);}
    /**
     * The value is in seconds and multiplied by 1000; zero or less returns the fallback text.
     */
    private String date(long value,String fallback){return value>0?new SimpleDateFormat("dd.MM.yyyy HH:mm",Locale.GERMANY).format(new Date(value*1000)):fallback;}
    /**
     * Shows the account dialog; any status other than ok or pending shows as blocked, and a long
     * press on a value copies it to the clipboard.
     */
    private void profile()
    {LinearLayout box=column();box.setPadding(dp(26),dp(12),dp(26),dp(18));
        String[][]rows={{"App-MAC",ManagedAccess.appMac(this).isEmpty()?"Wird zugeordnet …":ManagedAccess.appMac(this)},{"App-Kennung",ManagedAccess.deviceId(this)},{"Status",account.optString("status").equals("ok")?"Freigeschaltet":account.optString("status").equals("pending")?"Freigabe ausstehend":"Gesperrt"},{"App gültig bis",account.optBoolean("app_lifetime")?"Lebenslang":date(account.optLong("app_expires"),"Nicht gemeldet")},{"Playlist gültig bis",date(account.optLong("m3u_expires"),account.optString("m3u_provider_status").equals("unlimited")?"Unbefristet":"Nicht gemeldet")}};
        for(String[]row:rows){LinearLayout line=row();line.setPadding(0,dp(12),0,dp(12));TextView label=text(row[0],13,0xFFDED0E4);TextView value=text(row[1],13,INK);value.setOnLongClickListener(v->{((android.content.ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(android.content.ClipData.newPlainText(row[0],row[1]));Toast.makeText(this,"Kopiert",Toast.LENGTH_SHORT).show();return true;});if(row[0].equals("App-Kennung"))value.setTextSize(10);line.addView(label,new LinearLayout.LayoutParams(0,-2,1));line.addView(value,new LinearLayout.LayoutParams(0,-2,1));box.addView(line);}
        // Device confirmation runs on a new thread; on success the account is replaced and the
        // dialog is built again. The dialog window is at most 680 dp wide and leaves 40 dp of the
        // screen width free.
        TextView title=text("Konto"+(account.optString("name").isEmpty()?"":" · "+account.optString("name")),16,INK);title.setGravity(Gravity.CENTER);title.setPadding(dp(18),dp(16),dp(18),dp(16));title.setBackgroundColor(StudioSkin.of(this).classic() ? 0xFF24102F : PANEL);AlertDialog dialog=new AlertDialog.Builder(this).setCustomTitle(title).setView(box).setPositiveButton("Schließen",null).setNeutralButton(account.optLong("device_confirmed_at")>0?"Erneut bestätigen":"Mein Gerät bestätigen",(d,w)->new Thread(()->{try{JSONObject confirmed=ManagedAccess.confirmDevice(this);handler.post(()->{account=confirmed;profile();});}catch(Exception error){handler.post(()->Toast.makeText(this,"Bestätigung momentan nicht möglich.",Toast.LENGTH_LONG).show());}}).start()).create();dialog.setOnShowListener(d->{if(dialog.getWindow()!=null){GradientDrawable background=shape(StudioSkin.of(this).classic() ? 0xFF291335 : PANEL,7);background.setStroke(dp(1),StudioSkin.of(this).classic() ? 0xFFB9A8C3 : EDGE);dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(INK);dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(INK);dialog.getWindow().setBackgroundDrawable(background);dialog.getWindow().setLayout(Math.min(getResources().getDisplayMetrics().widthPixels-dp(40),dp(680)),-2);}});dialog.show();}
    /**
     * Runs every 30 seconds: an update check, a non-manual access check, a non-forced guide
     * refresh and the clock. It stops rescheduling once closed, and stopWork also removes it from
     * the handler.
     */
    private final Runnable poll = new Runnable() { @Override public void run() { StudioUpdates.check(ManagedHomeActivity.this, false); check(false); refreshGuides(false); clock.setText(new SimpleDateFormat("EEE, dd. MMM  ·  HH:mm", Locale.GERMANY).format(new Date())); if (!closed) handler.postDelayed(this, 30_000); } };

    /**
     * Checks access on its own thread and imports the selected playlist when needed; busy ensures
     * only one check runs, and the finally block clears it and queues a guide refresh.
     */
    private void check(boolean manual) {
        if (busy || closed) return; busy = true;
        accessThread = new Thread(() -> {
            boolean importing = false;
            try {
                JSONObject response = ManagedAccess.check(this); boolean ok = "ok".equals(response.optString("status"));
                // ready is set from libraryReady below, so it is true only when access is ok, a
                // URL is selected and db.matches(url) holds.
                String url = ManagedAccess.selectedUrl(this); boolean libraryReady = ok && !url.isEmpty() && db.matches(url);
                handler.post(() -> {
                    account = response;
                    if (!ok) startupError = "";
                    refreshExpiry();
                    // When access flips to ok the current section is rebuilt; when it is not ok,
                    // playback stops and every section but settings shows the waiting panel.
                    boolean changed = allowed != ok;
                    allowed = ok; ready = libraryReady; status.setText(!startupError.isEmpty() ? startupError : response.optString("message", ok ? "Verbunden" : "Bitte auf die Freigabe warten."));
                    if (!ok) {
                        releasePreview(); previewItem=null; ManagedPlayerActivity.stopCurrent();
                        if (!section.equals("settings")) waiting();
                    } else if (changed) navigate(section);
                });
                // The import is skipped when access is refused, no URL is selected, or, for
                // automatic checks, the URL was already loaded or failed recently and its retry
                // time has not passed; a manual check always goes on.
                if (!ok || url.isEmpty() || (!manual && url.equals(loaded)) || (!manual && url.equals(failedImportUrl) && SystemClock.elapsedRealtime() < importRetryAfter)) {
                    if (ok && url.isEmpty()) handler.post(() -> {
                        status.setVisibility(View.VISIBLE);
                        status.setText(ManagedAccess.allowCustom(this) ? "Freigeschaltet · Bitte unter Playlist wechseln eine M3U eingeben." : "Freigeschaltet · Deine Verwaltung muss noch eine M3U zuweisen.");
                        if (section.equals("home")) home();
                    });
                    return;
                }
                handler.post(() -> { startupError = ""; status.setVisibility(View.VISIBLE); status.setText("Deine Bibliothek wird vorbereitet …"); });
                // The list is imported again when the check is manual or db.matches(url) is false;
                // the progress callback shows the running entry count on the main thread.
                boolean mustRebuild = !db.matches(url);
                importing = true;
                String channelEpg = (manual || mustRebuild) ? db.refresh(url, count -> handler.post(() -> { if (!closed){status.setVisibility(View.VISIBLE); status.setText("Senderliste wird geladen: "+String.format(Locale.GERMANY,"%,d",count)+" Einträge");} })) : "";
                importing = false;
                importRetryAfter = 0;
                failedImportUrl = ""; loaded = url;
                // The assigned URL takes its guide URL from the access response; an own list uses
                // the guide URL returned by the import, then falls back to the saved epg_url when
                // no rebuild happened.
                epgUrl = url.equals(ManagedAccess.prefs(this).getString("assigned_url","")) ? response.optString("epg_url","") : channelEpg;
                if(epgUrl.isEmpty())epgUrl=channelEpg; if(epgUrl.isEmpty()&&!mustRebuild)epgUrl=prefs.getString("epg_url","");
                // After a rebuild the old programmes table, the guide cache and epg_updated are
                // cleared, so guide data from the previous list never matches the new channels.
                if(mustRebuild){db.getWritableDatabase().delete("programmes",null,null);guides.clear();prefs.edit().remove("epg_updated").apply();}
                prefs.edit().putString("epg_url",epgUrl).apply(); handler.post(() -> { ready = true; startupError = ""; if (!closed) navigate(section); });
                // The provider guide is fetched when the check is manual or the last update is
                // more than 14,400,000 ms (4 hours) old; otherwise the status shows the library
                // inventory.
                if (!epgUrl.isEmpty() && (manual || System.currentTimeMillis() - prefs.getLong("epg_updated",0) > 14_400_000L)) {
                    try {
                        int programmes = StudioEpg.refresh(this, epgUrl);
                        handler.post(() -> { status.setText(programmes > 0 ? "Bibliothek aktuell · " + programmes + " EPG-Sendungen geladen" : "Bibliothek aktuell · Kein passendes EPG vom Anbieter"); if(!closed&&section.equals("live")) load(page); });
                    } catch (Exception epgError) { handler.post(() -> status.setText("Bibliothek bereit · EPG vom Anbieter momentan nicht verfügbar")); }
                } else handler.post(() -> status.setText(db.inventory()));
            } catch (Exception error) {
                // Only a failed playlist import delays the next automatic retry.
                if (importing) { failedImportUrl = ManagedAccess.selectedUrl(this);importRetryAfter=SystemClock.elapsedRealtime()+300_000L; }
                // StudioStorage turns the exception into the text shown in the status line; the
                // waiting panel replaces the content only if the library is not ready yet.
                handler.post(() -> { startupError=StudioStorage.error(this,error);status.setVisibility(View.VISIBLE);status.setText(startupError); if(!ready&&!section.equals("settings")) waiting(); });
            } finally {
                // busy is cleared whatever happened, and the guide refresh is forced when the
                // check was manual.
                busy = false; if(!closed) handler.post(() -> refreshGuides(manual));
            }
        }); accessThread.start();
    }

    /**
     * setCustom throws for addresses it refuses, which shows a toast; "Zugewiesene Liste" removes
     * custom_url and forces a check so the assigned list is imported again.
     */
    private void custom() {
        EditText value = new EditText(this); value.setSingleLine(); value.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_URI); value.setHint("M3U-Adresse");
        new AlertDialog.Builder(this).setTitle("Eigene M3U").setView(value).setPositiveButton("Laden", (dialog, which) -> {
            try { ManagedAccess.setCustom(this, value.getText().toString().trim()); check(true); } catch (Exception error) { Toast.makeText(this, "Bitte eine gültige M3U-Adresse eingeben.", Toast.LENGTH_LONG).show(); }
        }).setNeutralButton("Zugewiesene Liste", (dialog, which) -> { ManagedAccess.prefs(this).edit().remove("custom_url").apply(); check(true); }).setNegativeButton("Abbrechen", null).show();
    }
    /**
     * Connecting and disconnecting run on new threads; a connection fetches the configuration
     * first and only then starts the VPN activity with it.
     */
    private void vpn(){if(VpnConnectActivity.isConnected())new Thread(()->{boolean disconnected=VpnConnectActivity.disconnect();handler.post(()->Toast.makeText(this,disconnected?"VPN getrennt":"VPN konnte nicht getrennt werden",Toast.LENGTH_LONG).show());}).start();else new Thread(()->{try{String config=ManagedAccess.vpn(this);handler.post(()->startActivity(new Intent(this,VpnConnectActivity.class).putExtra("config",config)));}catch(Exception error){handler.post(()->Toast.makeText(this,"VPN momentan nicht verfügbar. Zugang und Verbindung prüfen.",Toast.LENGTH_LONG).show());}}).start();}

    /**
     * The Menu key opens settings, going through the PIN prompt when child mode is on.
     */
    @Override public boolean onKeyDown(int code, android.view.KeyEvent event) { if (code == android.view.KeyEvent.KEYCODE_MENU) { navigate("settings"); return true; } return super.onKeyDown(code, event); }
    /**
     * Back first ends an adult unlock and clears permits, then returns to home from any other
     * section, and on home it exits only when pressed twice within 2.2 seconds.
     */
    @Override public void onBackPressed() {
        if(adultSection.equals(section)){adultSection="";StudioParental.clearPermits();navigate(section);return;}
        if(!section.equals("home")){lastExitBack=0;navigate("home");focusHome();return;}
        long now=SystemClock.elapsedRealtime();
        if(lastExitBack>0&&now-lastExitBack<=2_200L){StudioSession.close(this,false);return;}
        lastExitBack=now;Toast.makeText(this,"Zum Beenden nochmals Zurück drücken",Toast.LENGTH_SHORT).show();
    }
    /**
     * Public so StudioSession can stop the screen: closed is set first so posted callbacks return
     * early, then the preview, handler callbacks, worker and access thread are stopped.
     */
    public void stopWork(){closed=true;allowed=false;ready=false;releasePreview();previewItem=null;handler.removeCallbacksAndMessages(null);worker.shutdownNow();if(accessThread!=null)accessThread.interrupt();}
    @Override protected void onDestroy(){stopWork();super.onDestroy();}
    /**
     * The system bars come back after dialogs or other windows, so immersive mode is applied again
     * whenever the window regains focus.
     */
    @Override public void onWindowFocusChanged(boolean focused){super.onWindowFocusChanged(focused);if(focused){getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);if(Build.VERSION.SDK_INT>=30){WindowInsetsController controller=getWindow().getInsetsController();if(controller!=null){controller.hide(WindowInsets.Type.systemBars());controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);}}}}
}
