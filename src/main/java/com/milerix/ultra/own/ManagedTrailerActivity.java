/*
 * Shows a trailer from the "url" extra by extracting either a YouTube "v" id or a numeric Vimeo id
 * and loading a fixed server page with only that id. The WebView is locked down: JavaScript and
 * storage are on, file and content access are off, and main-frame navigation away from that page
 * is cancelled. The on-screen button, the API 33+ back callback and `onBackPressed` all just
 * finish the activity. Lifecycle callbacks forward pause and resume to the WebView and dismantle
 * it on destroy.
 */
package com.milerix.ultra.own;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * YouTube- und Vimeo-Trailer werden ueber die Trailer-Seite des Servers in der WebView angezeigt.
 */
public final class ManagedTrailerActivity extends Activity {
    public static final String HOST = "https://media.example/os/App-IPTV-2026/trailer.html";
    private WebView web;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::finish);
        }
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(StudioSkin.of(this).classic() ? Color.rgb(9,14,25) : StudioSkin.of(this).base);
        Button back=new Button(this); back.setText("‹ Zurück zum Film"); back.setOnClickListener(v -> finish());
        // 48 dp converted to pixels with the display density.
        root.addView(back, new LinearLayout.LayoutParams(-1,(int)(48*getResources().getDisplayMetrics().density))); setContentView(root);
        String raw = getIntent().getStringExtra("url") == null ? "" : getIntent().getStringExtra("url");
        Uri source = Uri.parse(StudioMovieInfo.trailerUrl(raw));
        // Any URL with a "v" parameter counts as YouTube. Vimeo is recognised only when the host
        // is exactly "vimeo.com", taking the last path segment.
        String yt = source.getQueryParameter("v"), vm = source.getHost()!=null && source.getHost().equals("vimeo.com") ? source.getLastPathSegment() : null;
        // Both ids are checked against fixed patterns (11 characters from letters, digits, "_" and
        // "-", or 1 to 15 digits), so only those characters reach the page query.
        if((yt==null || !yt.matches("[A-Za-z0-9_-]{11}")) && (vm==null || !vm.matches("[0-9]{1,15}"))) {
            message(root, "Dieser Trailer kann nicht eingebettet werden."); return;
        }
        // If both ids are present, the YouTube id wins.
        String page=HOST + (yt!=null ? "?v="+yt : "?vimeo="+vm);
        // `Throwable` is caught because creating a WebView can fail on devices without a WebView
        // provider.
        try { web = new WebView(this); root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1f));
            WebSettings s=web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true);
            s.setMediaPlaybackRequiresUserGesture(false); s.setAllowFileAccess(false);
            s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            s.setSupportMultipleWindows(false);
            web.setWebViewClient(new WebViewClient() {
                // Returning true cancels the load; only main-frame loads of other URLs are
                // stopped, while subframes such as an embedded player still load.
                @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return r.isForMainFrame() && !r.getUrl().toString().equals(page); }
                // The older callback has no frame information, so every URL other than the page is
                // cancelled.
                @SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(WebView v,String u){ return !u.equals(page); }
            });
            web.setWebChromeClient(new WebChromeClient()); web.setBackgroundColor(Color.BLACK); web.loadUrl(page);
        } catch (Throwable t) {
            // Removes and destroys a half-configured WebView before showing the fallback text.
            if(web!=null) { root.removeView(web); web.destroy(); web=null; }
            message(root, "Die WebView-Komponente fehlt auf diesem Gerät. Mit Zurück gelangst du wieder zum Film.");
        }
        // The back button gets initial focus, so key navigation starts there.
        back.requestFocus();
    }

    private void message(LinearLayout root,String text) { TextView t=new TextView(this); t.setTextColor(Color.WHITE); t.setText(text); t.setPadding(24,24,24,24); root.addView(t); }
    @Override @SuppressWarnings("MissingSuperCall")
    public void onBackPressed(){ finish(); }
    @Override protected void onPause(){ if(web!=null) web.onPause(); super.onPause(); }
    @Override protected void onResume(){ super.onResume(); if(web!=null) web.onResume(); }
    /**
     * Stops loading and swaps in a blank page before destroying, so the trailer page is torn down
     * along with the view.
     */
    @Override protected void onDestroy(){ if(web!=null){ web.stopLoading(); web.loadUrl("about:blank"); web.removeAllViews(); web.destroy(); web=null;} super.onDestroy(); }
}
