// Stand-in for ExoPlayer (com.google.android.exoplayer2), a media renderer that is not rebuilt here: it
// decodes and shows no picture. prepare reads the media item's URL (plain java.net.URL, so the routing
// applies); an unreadable URL goes to the listeners' onPlayerError. An HLS playlist gives the audio and
// subtitle tracks of its #EXT-X-MEDIA lines (LANGUAGE, NAME, DEFAULT) and, for a VOD list
// (#EXT-X-ENDLIST, also behind the first #EXT-X-STREAM-INF variant), the duration as the sum of its
// #EXTINF segments; other media have no known duration. Once the media is read the first frame is
// reported. The position runs with SystemClock.elapsedRealtime while playing, seekTo moves it within
// the duration; track overrides and disabled types choose the selected tracks; release stops all.
// Listeners are called on the main looper, as ExoPlayer does; one that equals a registered one is not added again.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ExoPlayer implements Player {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private final List<TrackGroup> groups = new ArrayList<>();
    private final List<Integer> defaults = new ArrayList<>();
    private TrackSelectionParameters parameters = new TrackSelectionParameters.Builder().build();
    private MediaItem item;
    private boolean ready, playWhenReady, released;
    private long duration = TIME_UNSET, base, since;

    public static final class Builder {
        public Builder(Context context) {}

        public ExoPlayer build() { return new ExoPlayer(); }
    }

    private ExoPlayer() {}

    @Override public void addListener(Listener listener) { if (!listeners.contains(listener)) listeners.add(listener); }

    @Override public void setMediaItem(MediaItem mediaItem) {
        item = mediaItem; ready = false; duration = TIME_UNSET; base = 0; groups.clear(); defaults.clear();
    }

    @Override public void setVideoTextureView(TextureView textureView) {}

    @Override public void prepare() {
        final MediaItem loading = item;
        if (loading == null || released) return;
        new Thread(() -> {
            Map<Integer, List<Format>> tracks = new LinkedHashMap<>();
            Map<Integer, Integer> chosen = new LinkedHashMap<>();
            long[] length = {TIME_UNSET};
            Exception failure = null;
            try { read(new URL(loading.uri), tracks, chosen, length, true); } catch (Exception e) { failure = e; }
            final Exception error = failure;
            main.post(() -> {
                if (released || item != loading || ready) return;
                if (error != null) { for (Listener l : new ArrayList<>(listeners)) l.onPlayerError(error); return; }
                for (Map.Entry<Integer, List<Format>> type : tracks.entrySet()) {
                    groups.add(new TrackGroup(type.getKey(), type.getValue().toArray(new Format[0])));
                    defaults.add(chosen.getOrDefault(type.getKey(), type.getKey() == 1 ? 0 : -1));
                }
                duration = length[0]; ready = true; since = SystemClock.elapsedRealtime();
                if (duration > 0) base = Math.min(base, duration);
                for (Listener l : new ArrayList<>(listeners)) l.onRenderedFirstFrame();
            });
        }, "ExoPlayer stand-in").start();
    }

    /** Reads a playlist's tracks and VOD duration; for a master list, the duration of its first variant. */
    private static void read(URL url, Map<Integer, List<Format>> tracks, Map<Integer, Integer> chosen, long[] duration, boolean master) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(10_000); connection.setReadTimeout(10_000);
        String text;
        try (InputStream in = connection.getInputStream()) { text = new String(in.readNBytes(1 << 20), StandardCharsets.UTF_8); }
        if (!text.startsWith("#EXTM3U")) return;
        double seconds = 0; boolean variant = false;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> a = new LinkedHashMap<>();
                Matcher m = ATTRIBUTE.matcher(line.substring(13));
                while (m.find()) a.put(m.group(1), m.group(2).replace("\"", ""));
                int type = "AUDIO".equals(a.get("TYPE")) ? 1 : "SUBTITLES".equals(a.get("TYPE")) ? 3 : 0;
                if (type == 0) continue;
                List<Format> formats = tracks.computeIfAbsent(type, t -> new ArrayList<>());
                if ("YES".equals(a.get("DEFAULT"))) chosen.putIfAbsent(type, formats.size());
                formats.add(new Format(a.get("LANGUAGE"), a.get("NAME")));
            } else if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
            } else if (line.equals("#EXT-X-ENDLIST")) {
                duration[0] = Math.round(seconds * 1000);
            } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                variant = master;
            } else if (variant && !line.isEmpty() && !line.startsWith("#")) {
                read(new URL(url, line), new LinkedHashMap<>(), new LinkedHashMap<>(), duration, false);
                return;
            }
        }
    }

    private boolean running() { return ready && playWhenReady && !released; }

    @Override public void play() { if (!playWhenReady) { since = SystemClock.elapsedRealtime(); playWhenReady = true; } }

    @Override public void pause() { base = getCurrentPosition(); playWhenReady = false; }

    @Override public boolean isPlaying() { return running() && (duration <= 0 || getCurrentPosition() < duration); }

    @Override public void seekTo(long positionMs) {
        base = Math.max(0, duration > 0 ? Math.min(positionMs, duration) : positionMs); since = SystemClock.elapsedRealtime();
    }

    @Override public long getCurrentPosition() {
        long position = base + (running() ? SystemClock.elapsedRealtime() - since : 0);
        return duration > 0 ? Math.min(position, duration) : position;
    }

    @Override public long getDuration() { return duration; }

    @Override public Tracks getCurrentTracks() {
        List<Tracks.Group> current = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            TrackGroup group = groups.get(i);
            TrackSelectionOverride override = parameters.overrides.get(group.type);
            current.add(new Tracks.Group(group, parameters.disabledTrackTypes.contains(group.type) ? -1
                    : override != null && override.mediaTrackGroup == group ? override.trackIndex : defaults.get(i)));
        }
        return new Tracks(current);
    }

    @Override public TrackSelectionParameters getTrackSelectionParameters() { return parameters; }

    @Override public void setTrackSelectionParameters(TrackSelectionParameters parameters) { this.parameters = parameters; }

    @Override public void release() { base = getCurrentPosition(); released = true; playWhenReady = false; listeners.clear(); }
}
