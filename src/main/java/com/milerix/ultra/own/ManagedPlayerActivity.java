/*
 * Plays one catalogue item full screen and drives ExoPlayer entirely through reflection, with its
 * own bottom info bar in place of the library's controller. onCreate reads the item id, kind, url
 * and title from the intent, then builds the player, the bar and an error overlay. start() checks
 * parental access, loads and plays the media and resumes saved progress; for live channels it also
 * asks a single background worker for the current and next guide entries. Three runnables share
 * the main-thread timer: tick redraws progress every second, checkpoint saves progress, refreshes
 * the guide and enforces a sleep time every 15 seconds, and hideChrome hides the bar 7 seconds
 * after the last showChrome. Key handling zaps channels, seeks in 10-second steps and opens the
 * track, menu and info dialogs.
 */
package com.milerix.ultra.own;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ManagedPlayerActivity extends Activity {

    /**
     * Holds the newest instance weakly, so stopCurrent can reach it without keeping a finished
     * activity in memory. onCreate overwrites it, so only the most recently created player can be
     * stopped this way.
     */
    private static WeakReference<ManagedPlayerActivity> current = new WeakReference<>(null);

    /**
     * The player object and the Player interface class are used as a pair: every playback call is
     * playerType.getMethod(...).invoke(player, ...). Both stay null when the library classes
     * cannot be loaded, which is why dispatchKeyEvent, save, onStop and onDestroy check player.
     */
    private Object player;
    private Class<?> playerType;
    private View playerView;

    private TextView title;
    private TextView liveProgramme;
    private TextView error;
    private TextView timing;
    private TextView moviePlot;
    private SeekBar progressBar;
    private LinearLayout top;
    private Button firstAction;
    private Button favorite;

    /**
     * Fallbacks for missing intent extras. A kind of "live" switches the whole screen to channel
     * mode, "movies" also loads film information, and any other kind gets the on-demand controls
     * without it.
     */
    private String itemId = "";
    private String kind = "live";
    /**
     * True while a finger drags the seek bar. updateProgress skips its work during that time so
     * the timer does not pull the thumb away from the user.
     */
    private boolean seeking;
    /**
     * tick, checkpoint and hideChrome all run on this main-looper handler; onDestroy drops every
     * pending callback at once with removeCallbacksAndMessages(null).
     */
    private final Handler timer = new Handler(Looper.getMainLooper());

    private boolean controlsVisible = true;
    /**
     * Elapsed-realtime deadline that showChrome sets 7 seconds ahead. A guide result for a zap
     * that arrives before it may show the bar again.
     */
    private long zapUntil;

    /**
     * One thread, so guide lookups run one at a time in the order they were submitted. Once
     * onDestroy shuts it down, refreshProgramme returns without submitting.
     */
    private final ExecutorService guideWorker = Executors.newSingleThreadExecutor();
    private ImageView moviePoster;
    /**
     * For movies this starts as the base info from the catalogue item and is later replaced by the
     * enriched copy. It stays null for other kinds, which makes showMovieInfo return at once.
     */
    private StudioMovieInfo movieInfo;
    /**
     * Written only on the main thread after a guide lookup and cleared by start(), so the progress
     * bar never shows a programme from the previous channel.
     */
    private StudioCatalog.Programme currentProgramme;
    private StudioCatalog.Programme nextProgramme;

    /**
     * Converts dp to whole pixels, rounding to the nearest value. At density 2.0, dp(8) = (int)(16
     * + 0.5) = 16; at density 1.5, dp(5) = (int)(7.5 + 0.5) = 8.
     */
    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
    /**
     * Builds a new state list for each caller, with entries added in the order focused, pressed,
     * default. StateListDrawable uses the first entry that matches, so the empty default set must
     * come last or it would shadow the other two. Only the focused shape gets a stroke. In the
     * classic skin each state has its own fixed colour; otherwise focused and pressed use the
     * skin's selected colour and the default uses its tile colour.
     */
    private Drawable actionBackground() {
        StateListDrawable states = new StateListDrawable();
        for (int i = 0; i < 3; i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(StudioSkin.of(this).classic()
                    ? (i == 0 ? 0xFF355279 : i == 1 ? 0xFF405F80 : 0xFF1E3048)
                    : (i < 2 ? StudioSkin.of(this).selected : StudioSkin.of(this).tile));
            shape.setCornerRadius(dp(8));
            if (i == 0) {
                // In the classic skin the focus stroke colour is chosen from the package name;
                // otherwise it is the skin accent.
                shape.setStroke(dp(2), StudioSkin.of(this).classic()
                        ? (getPackageName().contains("bob") ? 0xFF509EFF : 0xFFFF536E)
                        : StudioSkin.of(this).accent);
            }
            states.addState(i == 0 ? new int[]{android.R.attr.state_focused}
                    : i == 1 ? new int[]{android.R.attr.state_pressed}
                    : new int[0], shape);
        }
        return states;
    }

    /**
     * Posts finish() to the UI thread, so any thread may call this. It does nothing when no
     * instance is alive.
     */
    public static void stopCurrent() {
        final ManagedPlayerActivity activity = current.get();
        if (activity != null) {
            activity.runOnUiThread(() -> activity.finish());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before anything that can fail, so stopCurrent also reaches an instance that
        // fell back to the plain error text.
        current = new WeakReference<>(this);
        // Keeps the display awake only while this window is shown; no wake lock is needed.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
        itemId = getIntent().getStringExtra("item_id");
        if (itemId == null) {
            itemId = "";
        }
        kind = getIntent().getStringExtra("kind");
        if (kind == null) {
            kind = "live";
        }

        // Everything from player creation to the first focus request is inside one try. Any
        // Throwable, including a missing library class, replaces the layout with a single fallback
        // text, and fields that had not been created yet stay null.
        try {
            // ExoPlayer.Builder(Context).build() is reached by reflection, so this code has no
            // compile-time reference to the library classes.
            Class<?> builderType = Class.forName("com.google.android.exoplayer2.ExoPlayer$Builder");
            Object builder = builderType.getConstructor(Context.class).newInstance(this);
            player = builderType.getMethod("build").invoke(builder);
            playerType = Class.forName("com.google.android.exoplayer2.Player");

            Class<?> viewType = Class.forName("com.google.android.exoplayer2.ui.StyledPlayerView");
            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(Color.BLACK);
            playerView = (View) viewType.getConstructor(Context.class).newInstance(this);
            viewType.getMethod("setPlayer", playerType).invoke(playerView, player);
            // -1 is MATCH_PARENT. The video fills the root; the bar and the error overlay are
            // added later and therefore draw above it.
            root.addView(playerView, new FrameLayout.LayoutParams(-1, -1));

            top = new LinearLayout(this);
            top.setOrientation(LinearLayout.HORIZONTAL);
            top.setGravity(Gravity.BOTTOM);
            top.setPadding(dp(20), dp(12), dp(20), dp(12));
            GradientDrawable chrome = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xEE101B29, 0xFC07101B});
            chrome.setStroke(dp(1), 0x663E6275);
            top.setBackground(chrome);
        
            moviePoster = new ImageView(this);
        // The image slot depends on kind: live shows a 68 × 68 dp channel logo, every other kind a
        // 64 × 94 dp portrait cover.
        moviePoster.setContentDescription(kind.equals("live") ? "Senderlogo" : "Filmcover");
        moviePoster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        top.addView(moviePoster, new LinearLayout.LayoutParams(
                dp(kind.equals("live") ? 68 : 64), dp(kind.equals("live") ? 68 : 94)));

            LinearLayout textColumn = new LinearLayout(this);
            textColumn.setOrientation(LinearLayout.VERTICAL);
            textColumn.setPadding(dp(14), 0, 0, 0);
            title = new TextView(this);
            title.setTextColor(Color.WHITE);
            title.setTextSize(18);
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            textColumn.addView(title);
        liveProgramme = new TextView(this);
        liveProgramme.setTextColor(0xFFEDF3FF);
        liveProgramme.setTextSize(13);
        liveProgramme.setPadding(0, dp(4), 0, dp(3));
        liveProgramme.setMaxLines(2);
        liveProgramme.setEllipsize(TextUtils.TruncateAt.END);
        // Only one of the two text rows is visible: the programme lines for live channels, the
        // plot for everything else.
        liveProgramme.setVisibility(kind.equals("live") ? View.VISIBLE : View.GONE);
        textColumn.addView(liveProgramme);
        moviePlot = new TextView(this);
        moviePlot.setTextColor(0xFFC8D8E4);
        moviePlot.setTextSize(12);
        moviePlot.setMaxLines(2);
        moviePlot.setEllipsize(TextUtils.TruncateAt.END);
        moviePlot.setVisibility(kind.equals("live") ? View.GONE : View.VISIBLE);
        textColumn.addView(moviePlot);

            progressBar = new SeekBar(this);
        // Progress is kept in per-mille. A value of 250 means a quarter of the film's duration or
        // of the current programme.
        progressBar.setMax(1000);
        progressBar.setProgressTintList(ColorStateList.valueOf(StudioSkin.of(this).classic() ? 0xFFFF4869 : StudioSkin.of(this).accent));
        // For live channels the bar is display only. It cannot take focus, a touch listener that
        // returns true consumes every touch, and the thumb is removed.
        progressBar.setFocusable(!kind.equals("live"));
        progressBar.setEnabled(true);
        if (kind.equals("live")) {
            progressBar.setOnTouchListener((v, event) -> true);
        }
        progressBar.setThumb(kind.equals("live") ? null : progressBar.getThumb());
        progressBar.setPadding(0, 0, 0, 0);
        textColumn.addView(progressBar, new LinearLayout.LayoutParams(-1, dp(18)));
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // A user change that is not part of a drag, such as D-pad steps on the focused
                // bar, seeks at once by reusing onStopTrackingTouch. During a drag, seeking is
                // true, so the seek waits for the release.
                if (fromUser && !seeking) {
                    onStopTrackingTouch(seekBar);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    // Maps per-mille progress back to milliseconds. With duration 5,400,000 and
                    // progress 250, the seek target is 5,400,000 × 250 / 1000 = 1,350,000 ms,
                    // which is 22.5 minutes. No seek happens while the source reports no positive
                    // duration.
                    long duration = (Long) playerType.getMethod("getDuration").invoke(player);
                    if (duration > 0L) {
                        playerType.getMethod("seekTo", long.class)
                                .invoke(player, duration * seekBar.getProgress() / 1000L);
                    }
                } catch (Exception ignored) {}
                // Cleared even when the seek fails, so timer updates always resume after a drag.
                seeking = false;
                showChrome();
            }
        });

            timing = new TextView(this);
        timing.setTextSize(11);
        timing.setTextColor(0xFFB8D8DF);
        textColumn.addView(timing);

            LinearLayout actions = new LinearLayout(this);
            Button audio = new Button(this);
            Button subtitles = new Button(this);
            favorite = new Button(this);
        // The button that OK/Enter and a tap on the video move focus to.
        firstAction = audio;
        audio.setText("Ton / Sprache");
        subtitles.setText("Untertitel");
        // Must follow the creation of favorite, because it writes that button's text.
        showFavorite();
        // 1 = audio tracks, 3 = text tracks (ExoPlayer track types)
        audio.setOnClickListener(v -> showTracks(1));
        subtitles.setOnClickListener(v -> showTracks(3));
        favorite.setOnClickListener(v -> {
            // Without an item id there is nothing to toggle, so the click is ignored.
            if (!itemId.isEmpty()) {
                StudioCatalog.get(this).toggleFavorite(itemId, 1L);
                showFavorite();
            }
        });
        // List order is the left-to-right order in the bar and the D-pad focus order. Play/pause
        // is appended only for non-live items.
        ArrayList<Button> buttons = new ArrayList<>(Arrays.asList(audio, subtitles, favorite));
        if (!kind.equals("live")) {
            Button playPause = new Button(this);
            playPause.setText("▶ / Ⅱ");
            playPause.setOnClickListener(v -> {
                try {
                    // Chooses pause or play from the current isPlaying state, then restarts the
                    // hide countdown.
                    boolean playing = (boolean) playerType.getMethod("isPlaying").invoke(player);
                    playerType.getMethod(playing ? "pause" : "play").invoke(player);
                } catch (Exception ignored) {}
                showChrome();
            });
            buttons.add(playPause);
        }
        for (Button button : buttons) {
            button.setTextColor(Color.WHITE);
            button.setTextSize(12);
            button.setAllCaps(false);
            button.setSingleLine(true);
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setPadding(dp(10), 0, dp(10), 0);
            button.setIncludeFontPadding(false);
            // Removes the theme's background tint so the state-list colours from actionBackground
            // show unaltered.
            button.setBackgroundTintList(null);
            button.setBackground(actionBackground());
            // The button's own label doubles as its accessibility description.
            button.setContentDescription(button.getText());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36));
            lp.setMargins(0, dp(6), dp(8), 0);
            actions.addView(button, lp);
        }
        textColumn.addView(actions);
        TextView hints = new TextView(this);
        hints.setTextSize(10);
        hints.setTextColor(0xFFADBDCF);
        hints.setPadding(0, dp(4), 0, 0);
        // Describes the keys that dispatchKeyEvent handles for each kind; keep both in step when
        // changing key handling.
        hints.setText(kind.equals("live")
                ? "↑ / ↓ Zappen  ·  OK: Ton, Untertitel & Favorit  ·  Zurück: Senderliste"
                : "← / → 10 Sekunden  ·  OK: Steuerung  ·  Menü: Informationen  ·  Zurück: Bibliothek");
        textColumn.addView(hints);
        // Zero width with weight 1 gives the text column all the width left beside the poster.
        top.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

            // Full-screen overlay above the video and the bar. It is hidden until a player error
            // or a parental block, and each successful start() hides it again.
            error = new TextView(this);
            error.setTextColor(Color.WHITE);
            error.setTextSize(18);
            error.setGravity(Gravity.CENTER);
            error.setPadding(30, 30, 30, 30);
            error.setBackgroundColor(0xDD090E19);
            error.setVisibility(View.GONE);
            root.addView(error, new FrameLayout.LayoutParams(-1, -1));

            setContentView(root);

        // Listener registration has its own try, so a failure here only loses the error overlay,
        // not playback.
        try {
            Class<?> listenerType = Class.forName("com.google.android.exoplayer2.Player$Listener");
            // Player$Listener is implemented with a dynamic proxy. Only onPlayerError is acted on;
            // equals and hashCode answer by identity for the player's listener set, and returning
            // null suits the interface's void callbacks.
            Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(),
                    new Class[]{listenerType}, (proxy, method, args) -> {
                if (method.getName().equals("onPlayerError")) {
                    // The view is changed only on the UI thread, whatever thread delivers the
                    // callback.
                    runOnUiThread(() -> {
                        error.setText("Der Anbieter liefert diesen Stream momentan nicht abspielbar.\n"
                                + "Bitte einen anderen Titel oder Sender versuchen.\n"
                                + "Zurück führt zur Bibliothek.");
                        error.setVisibility(View.VISIBLE);
                    });
                }
                if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                if (method.getName().equals("equals")) return proxy == args[0];
                return null;
            });
            playerType.getMethod("addListener", listenerType).invoke(player, listener);
        } catch (Exception ignored) {}

        try {
            // Optional library setting in its own try; a failure is ignored and the rest of setup
            // continues.
            viewType.getMethod("setShowSubtitleButton", boolean.class).invoke(playerView, true);
        } catch (Exception ignored) {}
        // Any exception from start() falls through to the outer catch and shows the fallback text.
        start(getIntent().getStringExtra("url"), getIntent().getStringExtra("title"));
        // For movies, the base cover is shown at once, then a plain thread loads enriched
        // information. The result is applied on the UI thread only if the activity is still alive,
        // so a late result cannot touch destroyed views. The plot text appears only after this
        // enrichment.
        if (kind.equals("movies")) {
                StudioPlaylist.Item movie = StudioCatalog.get(this).item(itemId);
                if (movie != null) {
                    movieInfo = StudioMovieInfo.base(movie);
                    StudioImages.load(moviePoster, movieInfo.cover);
                    new Thread(() -> {
                        final StudioMovieInfo enriched = StudioMovieInfo.load(this, movie);
                        runOnUiThread(() -> {
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }
                            movieInfo = enriched;
                            StudioImages.load(moviePoster, enriched.cover);
                            moviePlot.setText(enriched.plot);
                        });
                    }).start();
                }
            }
        try {
            // Turns off the library's built-in controller, leaving the custom bar and
            // dispatchKeyEvent as the only controls.
            viewType.getMethod("setUseController", boolean.class).invoke(playerView, false);
        } catch (Exception ignored) {}
        playerView.setFocusable(true);
        playerView.setFocusableInTouchMode(true);
        // A tap on the video opens the bar and puts focus on its first button.
        playerView.setOnClickListener(v -> {
            showChrome();
            firstAction.requestFocus();
        });
            // tick starts immediately, while checkpoint first runs after 15 seconds.
            timer.post(tick);
            // The video view starts with focus, so dispatchKeyEvent sees no overlay focus and
            // handles zapping and seeking directly.
            playerView.requestFocus();
            showChrome();
            timer.postDelayed(checkpoint, 15000L);
        } catch (Throwable plain) {
            TextView fallback = new TextView(this);
            fallback.setTextColor(Color.WHITE);
            fallback.setText("Dieser Stream konnte nicht gestartet werden. Bitte zurückgehen und einen anderen Eintrag versuchen.");
            fallback.setPadding(32, 32, 32, 32);
            setContentView(fallback);
        }
    }

    /**
     * Called by onCreate and by zap, and reads itemId, so callers must set it first. A parental
     * block shows the message and returns before anything is loaded, so title, poster and guide
     * are left unchanged.
     */
    private void start(String url, String name) throws Exception {
        StudioPlaylist.Item access = StudioCatalog.get(this).item(itemId);
        if (access != null && !StudioParental.permitted(this, access)) {
            error.setText("Inhalt durch Jugendschutz gesperrt.");
            error.setVisibility(View.VISIBLE);
            return;
        }
        Class<?> itemType = Class.forName("com.google.android.exoplayer2.MediaItem");
        Object item = itemType.getMethod("fromUri", String.class).invoke(null, url);
        playerType.getMethod("setMediaItem", itemType).invoke(player, item);
        playerType.getMethod("prepare").invoke(player);
        // Resumes non-live items from the first element of the saved progress, but only when it is
        // positive. The seek comes after prepare and before play.
        if (!kind.equals("live") && !itemId.isEmpty()) {
            long position = StudioCatalog.get(this).progress(itemId)[0];
            if (position > 0L) {
                playerType.getMethod("seekTo", long.class).invoke(player, position);
            }
        }
        playerType.getMethod("play").invoke(player);
        title.setText(name);
        // The logo is applied only for live channels; movies get their cover in onCreate instead.
        StudioPlaylist.Item logoItem = StudioCatalog.get(this).item(itemId);
        if (logoItem != null && kind.equals("live")) {
            StudioImages.load(moviePoster, logoItem.logo);
        }
        // Clears the old guide entries so updateProgress shows the no-data text until the new
        // channel's lookup returns.
        currentProgramme = null;
        nextProgramme = null;
        updateProgress();
        error.setVisibility(View.GONE);
        if (kind.equals("live")) {
            // Placeholder lines that remain in place if the guide lookup fails.
            liveProgramme.setText("Jetzt: Programmdaten werden geladen …\nAls Nächstes: Programmdaten werden geladen …");
            // Passing true lets the result show the bar again if it arrives within the 7-second
            // zap window.
            refreshProgramme(true);
            showChrome();
        }
    }
    /**
     * Reschedules itself every second until onDestroy clears the handler.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            updateProgress();
            timer.postDelayed(this, 1000L);
        }
    };
    /**
     * Every 15 seconds: saves progress, refreshes the guide for live channels, and checks the
     * sleep time stored as wall-clock milliseconds under "sleep_at" in the "studio" preferences.
     * Once that time has passed, the key is removed and the activity finishes without
     * rescheduling. Because of the 15-second interval, it can end up to 15 seconds after the set
     * time.
     */
    private final Runnable checkpoint = new Runnable() {
        @Override public void run() {
            save();
            if (kind.equals("live")) {
                refreshProgramme(false);
            }
            long sleepAt = getSharedPreferences("studio", Context.MODE_PRIVATE).getLong("sleep_at", 0L);
            if (sleepAt > 0L && System.currentTimeMillis() >= sleepAt) {
                getSharedPreferences("studio", Context.MODE_PRIVATE).edit().remove("sleep_at").apply();
                finish();
                return;
            }
            timer.postDelayed(this, 15000L);
        }
    };
    /**
     * Does nothing while a Button has focus, so the bar stays while the user is in it. It is not
     * retried, so the bar remains until Back hides it or a later showChrome restarts the
     * countdown.
     */
    private final Runnable hideChrome = () -> {
        if (top != null && !(getCurrentFocus() instanceof Button)) {
            controlsVisible = false;
            top.setVisibility(View.GONE);
        }
    };

    /**
     * Each call removes any pending hide before posting a new one, so the 7-second countdown
     * restarts instead of piling up. It also opens the same 7-second zap window.
     */
    private void showChrome() {
        controlsVisible = true;
        zapUntil = SystemClock.elapsedRealtime() + 7000L;
        top.setVisibility(View.VISIBLE);
        timer.removeCallbacks(hideChrome);
        timer.postDelayed(hideChrome, 7000L);
    }

    /**
     * Formats epoch milliseconds as 24-hour HH:mm in the default time zone. A new formatter is
     * made on each call, so the guide worker and the main thread share no formatter state.
     */
    private String guideTime(long time) {
        return new SimpleDateFormat("HH:mm", Locale.GERMANY).format(new Date(time));
    }

    /**
     * Captures itemId at request time and returns when the item is missing, not a live channel, or
     * the worker is shut down. On the worker it refreshes the fallback guide, then queries the
     * next 24 hours by the channel's epg id, or by epgName when the id is empty. In list order,
     * current becomes the last entry that covers now and next the first entry starting later.
     * Example at 20:30 with 20:00–21:00 and 21:00–22:00: current is the first entry and next the
     * second.
     */
    private void refreshProgramme(boolean visibleAfterZap) {
        final String requestedId = itemId;
        final StudioPlaylist.Item channel = StudioCatalog.get(this).item(requestedId);
        if (channel == null || !channel.kind.equals("live") || guideWorker.isShutdown()) {
            return;
        }
        guideWorker.execute(() -> {
            try {
                StudioFallbackEpg.refresh(this, channel, false);
                long now = System.currentTimeMillis();
                StudioCatalog.Programme current = null;
                StudioCatalog.Programme next = null;
                for (StudioCatalog.Programme programme : StudioCatalog.get(this)
                        .guide(channel.epg.isEmpty() ? channel.epgName : channel.epg,
                                now, now + 24L * 60L * 60L * 1000L, 6)) {
                    if (programme.start <= now && programme.stop > now) {
                        current = programme;
                    } else if (programme.start > now && next == null) {
                        next = programme;
                    }
                }
                // Builds the two display lines; the current programme shows start–end and title,
                // the next programme shows start and title.
                final String text = "Jetzt: " + (current == null
                        ? "Keine aktuellen Programmdaten gemeldet"
                        : guideTime(current.start) + " – " + guideTime(current.stop)
                        + "  ·  " + current.title)
                        + "\nAls Nächstes: " + (next == null
                        ? "Keine weiteren Programmdaten gemeldet"
                        : guideTime(next.start) + "  ·  " + next.title);
                final StudioCatalog.Programme finalCurrent = current;
                final StudioCatalog.Programme finalNext = next;
                runOnUiThread(() -> {
                    // Drops the result if the activity is closing or the channel changed after the
                    // request, so during fast zapping an older lookup cannot overwrite the newer
                    // channel's guide.
                    if (isFinishing() || isDestroyed() || !requestedId.equals(itemId)) {
                        return;
                    }
                    currentProgramme = finalCurrent;
                    nextProgramme = finalNext;
                    liveProgramme.setText(text);
                    updateProgress();
                    // Shows the bar again only for zap requests that finish before the window
                    // opened by showChrome closes.
                    if (visibleAfterZap && SystemClock.elapsedRealtime() < zapUntil) {
                        top.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Floors to whole minutes and treats negative input as zero. For example, 5,400,000 ms gives
     * 90 minutes, shown as "1 Std. 30 Min.", and 2,700,000 ms gives "45 Min.".
     */
    private String duration(long milliseconds) {
        long minutes = Math.max(0L, milliseconds) / 60000L;
        return (minutes >= 60L ? (minutes / 60L) + " Std. " + (minutes % 60L) : String.valueOf(minutes))
                + " Min.";
    }

    /**
     * Live channels measure progress against the current programme's clock times; other kinds use
     * the player's position and duration.
     */
    private void updateProgress() {
        if (progressBar == null || seeking) return;
        if (kind.equals("live")) {
            long now = System.currentTimeMillis();
            StudioCatalog.Programme current = currentProgramme;
            // Shows no progress when there is no programme, when its length is zero or negative,
            // or when now lies outside it. This also keeps the later division from dividing by
            // zero.
            if (current == null || current.stop <= current.start || now < current.start || now >= current.stop) {
                progressBar.setProgress(0);
                timing.setText("Keine verlässlichen Laufzeitangaben im EPG");
                return;
            }
            // Example for a 20:00–21:00 programme at 20:15: elapsed is 900,000 of 3,600,000 ms, so
            // progress = 900,000 × 1000 / 3,600,000 = 250.
            long elapsed = Math.max(0L, Math.min(current.stop - current.start, now - current.start));
            progressBar.setProgress((int) (elapsed * 1000L / (current.stop - current.start)));
            timing.setText(
                    guideTime(current.start)
                            + "  ·  Seit " + duration(now - current.start)
                            + "  ·  Noch " + duration(current.stop - now)
                            + "  ·  Ende " + guideTime(current.stop));
        } else {
            try {
                long position = (Long) playerType.getMethod("getCurrentPosition").invoke(player);
                long duration = (Long) playerType.getMethod("getDuration").invoke(player);
                if (duration > 0L) {
                    // Capped at 1000 in case the reported position runs past the duration.
                    progressBar.setProgress((int) Math.min(1000L, position * 1000L / duration));
                    boolean playing = (boolean) playerType.getMethod("isPlaying").invoke(player);
                    long remaining = duration - position;
                    timing.setText(duration(position) + " / " + duration(duration)
                            + "  ·  Noch " + duration(remaining)
                            + (playing
                            ? "  ·  Ende ca. " + guideTime(System.currentTimeMillis() + Math.max(0L, remaining))
                            : "  ·  Pausiert"));
                } else {
                    timing.setText("Die Quelle meldet keine Gesamtlaufzeit.");
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds three parallel lists whose entry k describes one choice. Entry 0 is the "off" choice
     * for text or "automatic" for audio, with a null group and index -1. Only supported tracks of
     * the requested type are listed. selected ends on the last listed track the player reports as
     * selected, or stays 0.
     */
    private void showTracks(int trackType) {
        try {
            Class<?> tracks = Class.forName("com.google.android.exoplayer2.Tracks");
            Class<?> group = Class.forName("com.google.android.exoplayer2.Tracks$Group");
            Object current = playerType.getMethod("getCurrentTracks").invoke(player);
            @SuppressWarnings("unchecked")
            List<Object> groups = (List<Object>) tracks.getMethod("getGroups").invoke(current);
            ArrayList<String> labels = new ArrayList<>();
            ArrayList<Object> mediaGroups = new ArrayList<>();
            ArrayList<Integer> indexes = new ArrayList<>();
            labels.add(trackType == 3 ? "Aus" : "Automatisch");
            mediaGroups.add(null);
            indexes.add(-1);
            int selected = 0;
            for (Object g : groups) {
                int type = (int) group.getMethod("getType").invoke(g);
                if (type != trackType) {
                    continue;
                }
                int length = group.getField("length").getInt(g);
                for (int i = 0; i < length; i++) {
                    if (!(boolean) group.getMethod("isTrackSupported", int.class).invoke(g, i)) {
                        continue;
                    }
                    Object format = group.getMethod("getTrackFormat", int.class).invoke(g, i);
                    String language = (String) format.getClass().getField("language").get(format);
                    String label = (String) format.getClass().getField("label").get(format);
                    if (label == null || label.isEmpty()) {
                        // Label fallback order: the format's label, then the language's name in
                        // German, then "Spur n", where n is the current list size, so the first
                        // unnamed track becomes "Spur 1".
                        label = language == null || language.isEmpty()
                                ? "Spur " + labels.size()
                                : new Locale(language).getDisplayLanguage(Locale.GERMAN);
                    }
                    labels.add(label);
                    mediaGroups.add(group.getMethod("getMediaTrackGroup").invoke(g));
                    indexes.add(i);
                    if ((boolean) group.getMethod("isTrackSelected", int.class).invoke(g, i)) {
                        selected = labels.size() - 1;
                    }
                }
            }
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(trackType == 1 ? "Ton / Sprache auswählen" : "Untertitel auswählen")
                    .setSingleChoiceItems(labels.toArray(new String[0]), selected, (d, which) -> {
                        try {
                            Class<?> params = Class.forName("com.google.android.exoplayer2.trackselection.TrackSelectionParameters");
                            Class<?> parameterBuilder = Class.forName("com.google.android.exoplayer2.trackselection.TrackSelectionParameters$Builder");
                            Object parameters = playerType.getMethod("getTrackSelectionParameters").invoke(player);
                            Object builder = params.getMethod("buildUpon").invoke(parameters);
                            // First removes all overrides for this type. The type is disabled only
                            // when entry 0 is chosen for text tracks, so "automatic" for audio
                            // leaves selection to the player's own rules.
                            parameterBuilder.getMethod("clearOverridesOfType", int.class).invoke(builder, trackType);
                            parameterBuilder.getMethod("setTrackTypeDisabled", int.class, boolean.class)
                                    .invoke(builder, trackType, trackType == 3 && which == 0);
                            // Any real track pins that exact group and index as the only override
                            // for its type.
                            if (which > 0) {
                                Class<?> overrideType = Class.forName("com.google.android.exoplayer2.trackselection.TrackSelectionOverride");
                                Object override = overrideType.getConstructor(
                                        Class.forName("com.google.android.exoplayer2.source.TrackGroup"), int.class)
                                        .newInstance(mediaGroups.get(which), indexes.get(which));
                                parameterBuilder.getMethod("setOverrideForType", overrideType).invoke(builder, override);
                            }
                            playerType.getMethod("setTrackSelectionParameters", params)
                                    .invoke(player, parameterBuilder.getMethod("build").invoke(builder));
                            d.dismiss();
                        } catch (Exception exception) {
                            Toast.makeText(this, "Diese Spur konnte nicht gewählt werden.", Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("Schließen", null)
                    .create();
            // When the dialog closes, focus returns to the video so zapping and seeking keys work
            // again, and the bar reappears.
            dialog.setOnDismissListener(d -> {
                playerView.requestFocus();
                showChrome();
            });
            dialog.show();
            // The window exists only after show(), so the dialog is moved to the bottom
            // afterwards.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setGravity(Gravity.BOTTOM);
            }
        } catch (Exception exception) {
            // Any failure while reading the tracks ends here and shows a short message instead of
            // the list.
            new AlertDialog.Builder(this)
                    .setTitle(trackType == 1 ? "Tonspur" : "Untertitel")
                    .setMessage("Die Quelle meldet momentan keine auswählbaren Spuren.")
                    .setPositiveButton("Schließen", null)
                    .show();
        }
    }

    /** The bar's favourite button shows whether the item is in list 1. */
    private void showFavorite() {
        favorite.setText(StudioCatalog.get(this).favorite(itemId, 1L) ? "★ Favorit" : "☆ Favorit");
    }

    private void playbackMenu() {
        // Opened by the MENU key; items are handled by index. The last branch opens the movie
        // information, which does nothing when movieInfo is null, as for live channels.
        new AlertDialog.Builder(this)
                .setTitle("Wiedergabe")
                .setItems(new String[]{"Tonspur auswählen", "Untertitel auswählen",
                        "Favorit hinzufügen / entfernen", "Film-Informationen"}, (dialog, which) -> {
                    if (which == 0) {
                        showTracks(1);
                    } else if (which == 1) {
                        showTracks(3);
                    } else if (which == 2 && !itemId.isEmpty()) {
                        StudioCatalog.get(this).toggleFavorite(itemId, 1L);
                        showFavorite();
                        Toast.makeText(this, "Favoriten aktualisiert.", Toast.LENGTH_SHORT).show();
                    } else {
                        showMovieInfo();
                    }
                })
                .setNegativeButton("Schließen", null)
                .show();
    }

    private void save() {
        // Only non-live items with an id are saved, and only when the duration is known, so
        // start() later resumes from a valid position.
        if (player == null || itemId.isEmpty() || kind.equals("live")) {
            return;
        }
        try {
            long position = (Long) playerType.getMethod("getCurrentPosition").invoke(player);
            long duration = (Long) playerType.getMethod("getDuration").invoke(player);
            if (duration > 0L) {
                StudioCatalog.get(this).progress(itemId, position, duration);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves delta steps through the catalogue within the saved "live_group" filter; down,
     * channel-down and next give +1, the others give -1. Playback switches only from the parental
     * authorisation callback. itemId is set before start() because start() reads it, and the item
     * is recorded as played. Failures there are swallowed.
     */
    private void zap(int delta) {
        StudioCatalog catalog = StudioCatalog.get(this);
        StudioPlaylist.Item next = catalog.neighbor(itemId, delta,
                getSharedPreferences("studio", MODE_PRIVATE).getString("live_group", ""));
        if (next == null) {
            return;
        }
        StudioParental.authorize(this, next, () -> {
            try {
                itemId = next.id;
                catalog.played(itemId);
                start(next.url, next.name);
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are handled here. Key-up events, and all keys while no player
        // exists, go to the default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN || player == null) {
            return super.dispatchKeyEvent(event);
        }
        int key = event.getKeyCode();
        // "overlay" means focus is inside the bar. In that case arrows and OK fall through to
        // normal focus navigation instead of zapping or seeking.
        boolean overlay = getCurrentFocus() instanceof Button || getCurrentFocus() == progressBar;
        if (key == KeyEvent.KEYCODE_MENU) {
            playbackMenu();
            return true;
        }
        if (key == KeyEvent.KEYCODE_INFO) {
            showChrome();
            if (!kind.equals("live")) {
                showMovieInfo();
            }
            return true;
        }
        // Back pressed inside the bar hides it and returns focus to the video instead of leaving
        // the activity.
        if (key == KeyEvent.KEYCODE_BACK && overlay) {
            playerView.requestFocus();
            controlsVisible = false;
            top.setVisibility(View.GONE);
            return true;
        }
        if (!overlay && kind.equals("live")
                && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                || key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_CHANNEL_DOWN
                || key == KeyEvent.KEYCODE_MEDIA_NEXT || key == KeyEvent.KEYCODE_MEDIA_PREVIOUS)) {
            // Only the first event of a held key zaps, so holding a key switches one channel, not
            // many. Repeats are still consumed.
            if (event.getRepeatCount() == 0) {
                zap(key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_CHANNEL_DOWN
                        || key == KeyEvent.KEYCODE_MEDIA_NEXT ? 1 : -1);
            }
            return true;
        }
        // OK on the video opens the bar and focuses its first button.
        if (!overlay && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER)) {
            showChrome();
            firstAction.requestFocus();
            return true;
        }
        if (!overlay && !kind.equals("live")
                && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            try {
                long position = (Long) playerType.getMethod("getCurrentPosition").invoke(player);
                long duration = (Long) playerType.getMethod("getDuration").invoke(player);
                // Skips 10 seconds with clamping: at 5,000 ms a left press goes to 0, and a right
                // press near the end stops at the duration when it is known.
                position = Math.max(0L, position + (key == KeyEvent.KEYCODE_DPAD_RIGHT ? 10000L : -10000L));
                if (duration > 0L) {
                    position = Math.min(position, duration);
                }
                playerType.getMethod("seekTo", long.class).invoke(player, position);
            } catch (Exception ignored) {
            }
            showChrome();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * Builds a scrollable dialog with cover and plot. The trailer button is added only when a
     * trailer is present, and the neutral button toggles the favourite in list 1.
     */
    private void showMovieInfo() {
        if (movieInfo == null) return;
        LinearLayout body = new LinearLayout(this);
        body.setPadding(30, 20, 30, 20);
        ImageView cover = new ImageView(this);
        cover.setContentDescription("Filmcover");
        cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        body.addView(cover, new LinearLayout.LayoutParams(120, 180));
        StudioImages.load(cover, movieInfo.cover);
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(22, 0, 0, 0);
        TextView plot = new TextView(this);
        plot.setTextColor(Color.WHITE);
        plot.setText(movieInfo.plot.isEmpty() ? "Der Anbieter liefert keine Kurzbeschreibung." : movieInfo.plot);
        text.addView(plot);
        body.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        ScrollView scroller = new ScrollView(this);
        scroller.addView(body);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(movieInfo.title)
                .setView(scroller)
                .setNegativeButton("Schließen", null)
                .setNeutralButton("♡ Favorit", (d, which) -> StudioCatalog.get(this).toggleFavorite(itemId, 1L));
        if (!movieInfo.trailer.isEmpty()) {
            builder.setPositiveButton("▶ Trailer ansehen", (d, which) ->
                    StudioMovieInfo.openTrailer(this, movieInfo.trailer));
        }
        builder.show();
    }

    @Override protected void onStop() {
        // Progress is saved before pausing, so the stored position matches where playback stopped
        // when the activity left the screen.
        save();
        try {
            if (player != null) playerType.getMethod("pause").invoke(player);
        } catch (Exception ignored) {}
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Order matters: save while the player still exists, stop the guide worker, drop pending
        // timer callbacks so none touch a released player, and release last.
        save();
        guideWorker.shutdownNow();
        timer.removeCallbacksAndMessages(null);
        try {
            if (player != null) playerType.getMethod("release").invoke(player);
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    /**
     * Reapplies immersive mode each time the window regains focus, since dialogs and system bars
     * can undo it. The legacy flags are always set; from API 30 the insets controller also hides
     * the bars, and a swipe shows them only briefly.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.view.WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.systemBars());
                    controller.setSystemBarsBehavior(
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }
        }
    }
}
