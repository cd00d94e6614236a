// Stand-in for ExoPlayer's Format (a media renderer that is not rebuilt here): a track's language and
// label, as an HLS playlist's #EXT-X-MEDIA names them.
package com.google.android.exoplayer2;

public final class Format {
    public final String language, label;

    public Format(String language, String label) { this.language = language; this.label = label; }
}
